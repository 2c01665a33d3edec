/*
 * Keeps the plugin's persistent settings and a rolling log in one private SharedPreferences file.
 * Each getter reads its key with a default of false, null or 0, and each setter writes it
 * asynchronously with apply. The log is stored as a single newline-joined string. log and lines
 * are synchronized on the object, so a read-append-write cannot lose lines to a concurrent append.
 */
package com.zalsarex.call

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The plugin's stored state: consent, pairing, notice, languages, the last call and a short log.
 */
object CallState {

    private const val MAX_LINES = 100

    private fun prefs(context: Context) =
        context.getSharedPreferences("call_state", Context.MODE_PRIVATE)

    fun consented(context: Context): Boolean = prefs(context).getBoolean("consented", false)

    fun setConsented(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("consented", on).apply()

    fun paired(context: Context): Boolean = prefs(context).getBoolean("paired", false)

    fun setPaired(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("paired", on).apply()

    /**
     * Hands the stored name, or null when none is set, to CallPolicy.notice to be mapped to a
     * notice.
     */
    fun notice(context: Context): CallPolicy.Notice =
        CallPolicy.notice(prefs(context).getString("notice", null))

    fun setNotice(context: Context, notice: CallPolicy.Notice) =
        prefs(context).edit().putString("notice", notice.name).apply()

    /** The chosen language tags, or null when none are stored. */
    fun languages(context: Context): List<String>? =
        prefs(context).getString("languages", null)?.split(',')

    /**
     * Null tags store a null string, which SharedPreferences treats as removing the key, so
     * languages() returns null again.
     */
    fun setLanguages(context: Context, tags: List<String>?) =
        prefs(context).edit().putString("languages", tags?.joinToString(",")).apply()

    /** When the last recorded call started, or 0 when none was. */
    fun lastCall(context: Context): Long = prefs(context).getLong("last_call", 0L)

    fun setLastCall(context: Context, ms: Long) =
        prefs(context).edit().putLong("last_call", ms).apply()

    /** Adds a timestamped line, keeping the newest [MAX_LINES]. */
    @Synchronized
    fun log(context: Context, line: String) {
        // The stamp carries month and day but no year.
        val stamp = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date())
        // Appending to a full log of 100 lines gives 101, and takeLast drops the oldest one.
        val kept = (lines(context) + "$stamp $line").takeLast(MAX_LINES)
        prefs(context).edit().putString("log", kept.joinToString("\n")).apply()
    }

    @Synchronized
    fun lines(context: Context): List<String> =
        prefs(context).getString("log", null)?.split('\n') ?: emptyList()
}
