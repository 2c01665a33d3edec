/*
 * Speaks a short phrase in each announcement language, one after another, through text-to-speech
 * on the alarm stream, while holding the alarm volume raised. The engine initialises
 * asynchronously; only on success does it get alarm audio attributes and a progress listener, and
 * `ready` is set. start() builds the language queue and raises the volume, then schedules a 30 s
 * fallback restore and calls next(). next() speaks one phrase and returns, and each finished or
 * failed utterance posts next() again until the queue is empty. Queue and volume state change only
 * in blocks posted to the main looper.
 */
package com.zalsarex.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * Tells the other party that a call is being recorded by speaking a short phrase in each of the
 * announcement languages, one after the other.
 *
 * Text-to-speech goes to the alarm stream, and the volume is raised through [AlarmVolume] while
 * the phrases play.
 */
class CallAnnouncer(
    private val context: Context,
    private val volume: AlarmVolume,
) : CallNotice {

    /**
     * Every change to queue and raised runs through posts to this main-looper handler, so those
     * changes never overlap.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Kept as one instance so removeCallbacks can cancel the pending fallback before a new one is
     * scheduled or when the queue finishes.
     */
    private val restoreLater = Runnable { restoreVolume() }
    private var tts: TextToSpeech? = null
    /**
     * Set only after a successful engine init; start() logs and does nothing until then, and
     * shutdown() clears it.
     */
    @Volatile private var ready = false
    private var queue = ArrayDeque<String>()
    /**
     * True while this announcer holds one acquire on AlarmVolume, so acquire and release stay
     * paired.
     */
    private var raised = false

    init {
        // The lambda runs later, after tts has been assigned, which is why it can reach the engine
        // through tts.
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String?) {}
                    override fun onDone(id: String?) {
                        // An error advances the queue exactly as completion does, so one failed
                        // phrase does not stall the rest.
                        main.post { next() }
                    }
                    @Deprecated("Deprecated in Java")
                    override fun onError(id: String?) {
                        main.post { next() }
                    }
                })
                ready = true
            } else {
                CallState.log(context, "Call announcement: no text-to-speech engine ($status); the other party is not told")
            }
        }
    }

    override fun start() {
        main.post {
            val engine = tts
            if (!ready || engine == null) {
                CallState.log(context, "Call announcement: text-to-speech is not ready; the other party is not told")
                return@post
            }
            // While an announcement still holds the volume, a second start is ignored rather than
            // restarted.
            if (raised) return@post

            val langs = CallPolicy.announcementLanguages(
                selected = CallState.languages(context),
                deviceTag = Locale.getDefault().toLanguageTag(),
            )
            // With no stored selection and device tag "fr-FR", the queue becomes ["fr", "en"].
            queue = ArrayDeque(langs)

            // Restore the volume even if the engine never reports the last phrase as done.
            raiseVolume()
            main.removeCallbacks(restoreLater)
            // Replacing any earlier fallback means the volume is restored at most 30 s after this
            // start.
            main.postDelayed(restoreLater, GIVE_UP_MS)

            next()
        }
    }

    /**
     * Skips tags with no phrase, no voice or a failed speak inside the loop; once the queue is
     * empty it cancels the fallback and restores the volume.
     */
    private fun next() {
        val engine = tts ?: return
        while (queue.isNotEmpty()) {
            val tag = queue.removeFirst()
            val phrase = CallPolicy.PHRASES[tag] ?: continue
            val available = try {
                // An exception from setLanguage is treated as an unsupported language.
                engine.setLanguage(Locale.forLanguageTag(tag))
            } catch (_: Throwable) {
                TextToSpeech.LANG_NOT_SUPPORTED
            }
            // LANG_AVAILABLE is 0, so missing data (-1) and not supported (-2) are skipped, while
            // country or variant matches (1, 2) are spoken.
            if (available < TextToSpeech.LANG_AVAILABLE) {
                CallState.log(context, "Call announcement: no voice for '$tag'; skipped")
                continue
            }
            val params = Bundle().apply {
                putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_ALARM)
            }
            // QUEUE_FLUSH drops anything the engine still holds, and the id, e.g. "announce-fr",
            // comes back in the listener callbacks.
            if (engine.speak(phrase, TextToSpeech.QUEUE_FLUSH, params, "announce-$tag") ==
                TextToSpeech.SUCCESS
            ) {
                CallState.log(context, "Call announcement: spoken in '$tag'")
                // Waits for onDone or onError to post the next language.
                return
            }
            CallState.log(context, "Call announcement: '$tag' could not be spoken")
        }
        // Every language has been spoken or skipped.
        main.removeCallbacks(restoreLater)
        restoreVolume()
    }

    private fun raiseVolume() {
        if (raised) return
        raised = true
        volume.acquire()
    }

    private fun restoreVolume() {
        if (!raised) return
        raised = false
        volume.release()
    }

    /**
     * Clearing the queue first means a late completion callback finds nothing to speak and
     * restores nothing twice.
     */
    override fun stop() {
        main.post {
            main.removeCallbacks(restoreLater)
            queue.clear()
            // The engine is interrupted only while an announcement holds the volume.
            if (raised) tts?.stop()
            restoreVolume()
        }
    }

    /**
     * stop() is only posted, so the engine is stopped and released here first, and the posted
     * block later finds tts null.
     */
    override fun shutdown() {
        stop()
        tts?.stop()
        tts?.shutdown()
        tts = null
        ready = false
    }

    private companion object {
        // Longest time the volume stays raised for one announcement.
        const val GIVE_UP_MS = 30_000L
    }
}
