package com.zalsarex.call

import android.content.Context
import com.zalsarex.plugin.AllowedCallers
import com.zalsarex.plugin.RecordingsProvider
import java.io.File

/**
 * Serves call recordings to the allowed caller apps. See [RecordingsProvider] for the shared
 * behavior.
 */
class CallProvider : RecordingsProvider() {

    override fun spoolDir(context: Context): File = CallStorage.spoolDir(context)

    /**
     * The first argument is a comma-separated list of caller packages. The second is a hex string
     * read by AllowedCallers.parse.
     */
    override fun getCallers(): AllowedCallers =
        AllowedCallers.parse(
            "com.zalsarex,com.zalsarex.dbg",
            "895e22285320b5ccbc3f287083e285b3ec86ead138fa69fed96f40640e3c69d3",
        )
}
