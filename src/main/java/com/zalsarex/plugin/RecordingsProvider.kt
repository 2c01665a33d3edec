/*
 * Serves a spool folder to the host app through a content provider. Every entry point first
 * resolves the spool through a caller check, which throws SecurityException for any caller that is
 * not allowed. A query lists the sealed recordings with their sidecar text, openFile returns one
 * read-only, and delete removes it together with its sidecar. Subclasses choose the folder and the
 * allowed callers.
 */
package com.zalsarex.plugin

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import us.eivie.pocketbridge.Spool

/**
 * Hands the waiting recordings of a plugin's spool to the allowed callers only: content://<authority>
 * lists them (name, sidecar), content://<authority>/<name> opens one read-only or deletes it with
 * its sidecar once taken.
 */
abstract class RecordingsProvider : ContentProvider() {

    /**
     * Called on every request, not once at creation.
     */
    abstract fun spoolDir(context: Context): File

    abstract fun getCallers(): AllowedCallers

    override fun onCreate() = true

    /** The spool, once the caller is found allowed. */
    private fun spool(): Spool {
        val context = context!!
        // callingPackage is the app making the current call, or null when it is unknown, and
        // allows() refuses null.
        val caller = callingPackage
        if (!getCallers().allows(context.packageManager, caller)) {
            throw SecurityException("$caller may not take recordings")
        }
        return Spool(spoolDir(context))
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor {
        val spool = spool()
        return MatrixCursor(arrayOf("name", "sidecar")).apply {
            // Only sealed recordings appear, so a chunk that is still being written is never
            // offered.
            spool.all().forEach { addRow(arrayOf(it.name, spool.sidecar(it).readText())) }
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // The name is looked up among the sealed recordings only, so a segment naming anything
        // else, or a file still being written, is not found.
        val file = spool().find(uri.lastPathSegment.orEmpty()) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Reports 1 only when both the audio file and its sidecar were deleted.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        if (spool().delete(uri.lastPathSegment.orEmpty())) 1 else 0

    /**
     * Every URI, including the listing, reports the AAC type.
     */
    override fun getType(uri: Uri): String = "audio/aac"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException()
}
