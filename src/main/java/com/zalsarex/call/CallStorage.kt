package com.zalsarex.call

import android.content.Context
import java.io.File

/** Where the recordings wait for Zalsarex to take them. */
object CallStorage {

    /** The spool folder in the app's private storage, created when it is missing. */
    fun spoolDir(context: Context): File = File(context.filesDir, "spool").apply { mkdirs() }
}
