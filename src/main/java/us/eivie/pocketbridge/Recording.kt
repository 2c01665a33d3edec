/*
 * Builds recording file names from a start time, so that sorting the names by text also sorts them
 * by time.
 */
package us.eivie.pocketbridge

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Names of recordings. */
object Recording {

    /** A name that sorts by its start time (UTC), with [n] and the extension [ext]. */
    fun startingAt(startMs: Long, n: Int, ext: String): String {
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe; UTC
        // keeps the names independent of the device's time zone.
        val time = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(startMs))
        return "$time-$n.$ext"
    }
}
