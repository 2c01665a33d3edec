/*
 * Decides whether a calling package may read recordings. Its name must be in a fixed set, and the
 * SHA-256 of one of its current signing certificates must equal one expected digest.
 */
package com.zalsarex.plugin

import android.content.pm.PackageManager
import java.security.MessageDigest

/** The apps that may take the recordings: their packages, and the SHA-256 of their signing certificate. */
class AllowedCallers(private val packages: Set<String>, private val sha256: ByteArray) {

    /** Whether [pkg] is in the list and one of its signing certificates has the digest. */
    fun allows(pm: PackageManager, pkg: String?): Boolean {
        if (pkg == null || pkg !in packages) return false
        // A failed lookup, such as for a package that is not installed, or missing signing info
        // means refusal.
        val signers = runCatching {
            pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
        }.getOrNull() ?: return false
        return signers.any {
            // Each certificate's encoded bytes are hashed and compared in full against the
            // expected digest.
            MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()), sha256)
        }
    }

    /**
     * parse trims each package name; each two-character hex chunk becomes one byte, so "a1ff"
     * gives 0xA1 and 0xFF.
     */
    companion object {
        /** [packagesCsv] is a comma-separated list of packages; [sha256Hex] a digest in hex. */
        fun parse(packagesCsv: String, sha256Hex: String) = AllowedCallers(
            packagesCsv.split(',').map { it.trim() }.toSet(),
            sha256Hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
        )
    }
}
