/*
 * Checks the recordings provider's caller gate and its list, read and delete paths. A test
 * subclass serves the real spool to the host package when that package is signed with a made-up
 * certificate, whose SHA-256 is computed in the companion. Packages are installed into
 * Robolectric's package manager with that signature. Before each query through the content
 * resolver, the calling package is set on the provider's shadow.
 */
package com.zalsarex.call

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import com.zalsarex.plugin.AllowedCallers
import com.zalsarex.plugin.RecordingsProvider
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContentProvider
import org.robolectric.shadows.ShadowSigningInfo
import us.eivie.pocketbridge.Spool

@RunWith(RobolectricTestRunner::class)
class CallProviderTest {

    private val app = RuntimeEnvironment.getApplication()
    /** Serves the same spool as CallProvider, to Zalsarex signed with [certificate]. */
    class TestProvider : RecordingsProvider() {
        override fun spoolDir(context: Context): File = CallStorage.spoolDir(context)
        // hex is computed from certificate in the companion, so the allowed digest always matches
        // it.
        override fun getCallers() = AllowedCallers.parse("com.zalsarex", hex)
    }

    private fun install(pkg: String, signature: Signature) {
        val signing = SigningInfo()
        Shadow.extract<ShadowSigningInfo>(signing).setSignatures(arrayOf(signature))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            signingInfo = signing
        })
    }

    /**
     * Sets the calling package on the locally registered provider, so later resolver calls on that
     * authority are checked as coming from pkg.
     */
    private fun callAs(authority: String, pkg: String) {
        app.contentResolver.acquireContentProviderClient(authority)!!.use {
            Shadow.extract<ShadowContentProvider>(it.localContentProvider).setCallingPackage(pkg)
        }
    }

    @Test
    fun allowedCallerListsReadsAndDeletes() {
        Robolectric.buildContentProvider(TestProvider::class.java)
            .create(ProviderInfo().apply { authority = "test.recordings" })
        // The sidecar starts with start 5 and continues false; seal then adds samples 10 and final
        // true, which makes a.aac listed.
        val chunk = Spool(CallStorage.spoolDir(app)).begin("a.aac", CallSidecar.json(5, false))
        chunk.audio.writeText("audio")
        chunk.seal(10, true)
        install("com.zalsarex", certificate)
        callAs("test.recordings", "com.zalsarex")

        val resolver = app.contentResolver
        resolver.query(Uri.parse("content://test.recordings"), null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("a.aac", it.getString(0))
            // The sidecar column holds the sealed JSON text, so final reflects the seal.
            assertEquals(true, JSONObject(it.getString(1)).getBoolean("final"))
        }
        val one = Uri.parse("content://test.recordings/a.aac")
        assertEquals("audio", resolver.openInputStream(one)!!.use { it.reader().readText() })
        // Delete reports one row, after which neither the recording nor its sidecar is listed.
        assertEquals(1, resolver.delete(one, null, null))
        assertTrue(Spool(CallStorage.spoolDir(app)).all().isEmpty())
    }

    @Test
    fun callProviderRefusesOthers() {
        // The test expects the app's own provider on this authority to refuse both packages, even
        // though both are signed with the test certificate.
        val all = Uri.parse("content://com.zalsarex.call.recordings")
        install("com.zalsarex", certificate)
        install("com.example", certificate)
        listOf("com.zalsarex", "com.example").forEach {
            callAs("com.zalsarex.call.recordings", it)
            assertThrows(SecurityException::class.java) {
                app.contentResolver.query(all, null, null, null, null)
            }
        }
    }

    companion object {
        /**
         * An arbitrary byte string used as a signature; only its digest matters to AllowedCallers.
         */
        val certificate = Signature("test certificate".toByteArray())
        val hex = MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
