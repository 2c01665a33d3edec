/*
 * Runs a foreground service that polls the audio mode and the speakerphone state every second on
 * the main thread, and starts or ends a recording whenever the policy's answer changes. Starting
 * picks the stored notice (beep or speech), stamps the last-call time and hands capture to a
 * worker thread. That worker opens an ADB shell running the capture program and feeds its output
 * to the recorder. Ending stops the recorder, closes the stream and silences the notice. The
 * recorder reference also acts as the token the worker compares against to tell whether its
 * recording is still the current one.
 */
package com.zalsarex.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.zalsarex.call.shell.AdbLink
import com.zalsarex.call.shell.CallCapture
import io.github.muntashirakon.adb.AdbStream
import kotlin.concurrent.thread

/**
 * The armed recorder: watches the call and the speaker, and records while [CallPolicy.shouldRecord]
 * holds.
 */
class CallService : Service() {

    private val main = Handler(Looper.getMainLooper())
    private lateinit var audio: AudioManager
    private lateinit var notices: Map<CallPolicy.Notice, CallNotice>

    /** The running recording's parts: the worker sets the stream, the main thread all the rest. */
    @Volatile private var recorder: CallRecorder? = null
    @Volatile private var stream: AdbStream? = null
    private var notice: CallNotice? = null

    private val watch = object : Runnable {
        override fun run() {
            val on = CallPolicy.shouldRecord(audio.mode == AudioManager.MODE_IN_CALL, audio.isSpeakerphoneOn)
            // Only transitions act: a recording begins when the policy turns true and none is
            // running, and ends when it turns false and one is running, so repeated ticks in the
            // same state do nothing.
            if (on && recorder == null) begin() else if (!on && recorder != null) end()
            // Reschedules itself, so the poll keeps running every WATCH_MS until onDestroy removes
            // it.
            main.postDelayed(this, WATCH_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        audio = getSystemService(AudioManager::class.java)
        val volume = AlarmVolume(this)
        notices = mapOf(
            CallPolicy.Notice.BEEP to CallBeeper(this, volume),
            CallPolicy.Notice.SPEAK to CallAnnouncer(this, volume),
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Call recorder", NotificationManager.IMPORTANCE_LOW),
        )
        val armed = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_status_mark)
            .setContentTitle("Call recorder armed")
            .setContentText("Calls on speakerphone are recorded.")
            .setOngoing(true)
            .build()
        // Android stops a service started with startForegroundService unless it calls
        // startForeground soon after, so this happens in onCreate before anything else can delay
        // it.
        startForeground(NOTIFICATION, armed, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        main.post(watch)
    }

    /**
     * START_STICKY asks the system to recreate the service if it is killed; the new onCreate then
     * restarts the poll.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    private fun begin() {
        // The audible notice starts before any audio is captured.
        notice = notices.getValue(CallState.notice(this)).also { it.start() }
        val r = CallRecorder(CallStorage.spoolDir(this))
        recorder = r
        val startMs = System.currentTimeMillis()
        CallState.setLastCall(this, startMs)
        thread(name = "call-recorder") {
            // With the self-start grant, wireless debugging is turned on for the link.
            if (CallSetup.met(this, CallSetup.Step.SELF_START)) {
                Settings.Global.putInt(contentResolver, CallSetup.ADB_WIFI_ENABLED, 1)
            }
            // Runs the capture program's main through app_process with this APK on the classpath;
            // when no link can be opened, the worker returns without recording.
            val s = AdbLink.open(this, "CLASSPATH=$packageCodePath app_process / ${CallCapture::class.java.name}")
                ?: return@thread
            stream = s
            // end() may have run while connecting; it closes the stream set above from then on.
            try {
                // The identity check skips recording when end() already ran, or a newer begin()
                // replaced the recorder, while the link was still opening.
                if (recorder === r) r.record(s.openInputStream(), startMs)
            } catch (e: Exception) {
                // Errors are logged only for the current recording, so the read failure caused by
                // end() closing the stream stays out of the log.
                if (recorder === r) CallState.log(this, "Call recording: stopped (${e.javaClass.simpleName} ${e.message})")
            } finally {
                // The stream is closed on every path, including when the recording was skipped.
                s.close()
            }
        }
    }

    /**
     * Runs on the main thread; it clears the recorder before closing the stream, so the worker
     * already sees its recording as no longer current when the closed stream makes its read fail.
     */
    private fun end() {
        recorder?.stop()
        recorder = null
        stream?.close()
        stream = null
        notice?.stop()
        notice = null
    }

    override fun onDestroy() {
        main.removeCallbacks(watch)
        end()
        // The notice objects are shared by every recording and are released only here.
        notices.values.forEach { it.shutdown() }
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "call_recorder"
        private const val NOTIFICATION = 22
        private const val WATCH_MS = 1000L

        fun arm(context: Context) {
            context.startForegroundService(Intent(context, CallService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CallService::class.java))
        }
    }
}
