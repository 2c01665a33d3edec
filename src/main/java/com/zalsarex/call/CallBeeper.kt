/*
 * Plays a 400 ms beep on the alarm stream every 15 s while a call is being recorded. start()
 * creates the tone generator on the main thread, acquires the alarm volume and posts a
 * self-rescheduling runnable. stop() cancels that runnable, releases the generator and then the
 * volume. The running flag keeps repeated start or stop calls from acquiring or releasing the
 * volume twice.
 */
package com.zalsarex.call

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/**
 * Reminds the other party that a call is being recorded with a short beep on the alarm stream
 * every [CallPolicy.BEEP_INTERVAL_S] seconds.
 */
class CallBeeper(private val context: Context, private val volume: AlarmVolume) : CallNotice {

    private val main = Handler(Looper.getMainLooper())
    private var tone: ToneGenerator? = null
    private var running = false

    /**
     * Checks running first, so a run already queued when stop() cancels callbacks plays nothing
     * and does not reschedule.
     */
    private val beep = object : Runnable {
        override fun run() {
            if (!running) return
            tone?.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS)
            // BEEP_INTERVAL_S of 15 gives 15,000 ms between beeps.
            main.postDelayed(this, CallPolicy.BEEP_INTERVAL_S * 1000)
        }
    }

    override fun start() {
        main.post {
            // A second start while beeping is ignored, keeping one acquire on the volume.
            if (running) return@post
            val gen = try {
                // The constructor throws if no generator can be created.
                ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
            } catch (_: Throwable) {
                null
            }
            if (gen == null) {
                CallState.log(context, "Call notice: no tone generator; the other party is not told")
                return@post
            }
            tone = gen
            running = true
            // Paired with the release in stop().
            volume.acquire()
            CallState.log(context, "Call notice: beep every ${CallPolicy.BEEP_INTERVAL_S} s")
            main.post(beep)
        }
    }

    override fun stop() {
        main.post {
            if (!running) return@post
            running = false
            main.removeCallbacks(beep)
            // A failing release is ignored, so the volume is still released.
            try {
                tone?.release()
            } catch (_: Throwable) {
            }
            tone = null
            volume.release()
        }
    }

    override fun shutdown() = stop()

    private companion object {
        const val BEEP_MS = 400
    }
}
