/*
 * Captures stereo 16 kHz 16-bit PCM from the microphone and copies each buffer to standard output,
 * which the service reads through the ADB shell stream. The loop ends when the reader has gone or
 * the recorder reports an error. In both cases the recorder is stopped and released.
 */
package com.zalsarex.call.shell

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/**
 * The capture program: app_process runs its main on the phone as the shell user, with the
 * plugin's APK on CLASSPATH. It writes 16 kHz, 16-bit stereo PCM from the microphone, which hears
 * both sides of a speakerphone call, to standard output until that closes.
 */
object CallCapture {

    @JvmStatic
    fun main(args: Array<String>) {
        val rate = 16_000
        val channels = AudioFormat.CHANNEL_IN_STEREO
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        // The buffer is at least 4096 bytes and at least the platform minimum for this format; a
        // negative error code from getMinBufferSize also yields 4096.
        val size = maxOf(AudioRecord.getMinBufferSize(rate, channels, encoding), 4096)
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, rate, channels, encoding, size)
        val out = System.out
        val bytes = ByteArray(size)
        record.startRecording()
        try {
            // checkError turns true once the reader has closed standard output.
            while (!out.checkError()) {
                val n = record.read(bytes, 0, bytes.size)
                // A negative read is an error code and ends capture; a zero read writes nothing
                // and loops again.
                if (n < 0) break
                out.write(bytes, 0, n)
                // Flushing after every buffer means the reader gets audio without waiting for the
                // output buffer to fill.
                out.flush()
            }
        } finally {
            record.stop()
            record.release()
        }
    }
}
