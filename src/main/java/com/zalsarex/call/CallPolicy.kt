package com.zalsarex.call

/**
 * The pure decisions behind call recording, kept free of Android.
 */
object CallPolicy {

    /** How the other end is told that a call is being recorded. */
    enum class Notice { BEEP, SPEAK }

    /** The stored notice, or BEEP when nothing valid is stored. */
    fun notice(stored: String?): Notice =
        Notice.values().firstOrNull { it.name == stored } ?: Notice.BEEP

    /** Whether a call is recorded: only while in a call with the speaker on. */
    fun shouldRecord(inCall: Boolean, speaker: Boolean): Boolean = inCall && speaker

    /**
     * Reduce a locale tag to its lower-case language code, mapping the old ISO 639 codes that
     * Android still reports onto the current ones.
     */
    fun language(tag: String): String {
        // For example, "en-US" gives "en" and "iw_IL" gives "he".
        val code = tag.substringBefore('-').substringBefore('_').lowercase()
        return CURRENT[code] ?: code
    }

    /**
     * The languages to announce in, given what the user selected and what the device speaks.
     *
     * Only codes with a phrase are returned; when none is left, English is used.
     */
    fun announcementLanguages(selected: List<String>?, deviceTag: String): List<String> {
        // With no selection, the device language is used, then English. For example, device
        // "fr-CA" gives ["fr", "en"], and "en-GB" gives ["en"] after distinct. An empty selection
        // falls through to English below.
        val langs = (selected ?: listOf(deviceTag, "en"))
            .map(::language)
            .distinct()
            .filter { it in PHRASES }
        return langs.ifEmpty { listOf("en") }
    }

    /**
     * linkedMapOf keeps this order, which is the order of the language lists.
     */
    val PHRASES: Map<String, String> = linkedMapOf(
        "en" to "This call is being recorded.",
        "es" to "Esta llamada está siendo grabada.",
        "fr" to "Cet appel est enregistré.",
        "de" to "Dieses Gespräch wird aufgezeichnet.",
        "it" to "Questa chiamata è registrata.",
        "pt" to "Esta chamada está sendo gravada.",
        "ru" to "Этот разговор записывается.",
        "he" to "שיחה זו מוקלטת.",
        "ar" to "يتم تسجيل هذه المكالمة.",
        "zh" to "本通话正在录音。",
        "ja" to "この通話は録音されています。",
    )

    /** Each language's name, written in that language. */
    val NAMES: Map<String, String> = linkedMapOf(
        "en" to "English",
        "es" to "Español", "fr" to "Français", "de" to "Deutsch",
        "it" to "Italiano", "pt" to "Português", "ru" to "Русский",
        "he" to "עברית", "ar" to "العربية", "zh" to "中文", "ja" to "日本語",
    )

    /** Seconds between reminder beeps. */
    const val BEEP_INTERVAL_S = 15L

    /**
     * "id" and "yi" have no phrase, so those tags are filtered out of the announcement.
     */
    private val CURRENT = mapOf("iw" to "he", "in" to "id", "ji" to "yi")
}
