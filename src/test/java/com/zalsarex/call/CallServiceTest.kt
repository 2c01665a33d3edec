/*
 * Exercises the recorder end to end, plus the boot and announcement paths, under Robolectric. A
 * simulated phone with wireless debugging lets the app's ADB client pair and run the capture
 * program, and a fake microphone feeds it a known byte pattern. The test switches call mode and
 * speakerphone, waits for a sealed recording, reads back each ADTS frame's payload, and checks the
 * bytes, the sidecar and the notice. The after hook closes the simulated phone and waits for the
 * app's ADB client to disconnect, so no live link carries over into the next test.
 */
package com.zalsarex.call

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.zalsarex.call.shell.AppAdb
import java.io.ByteArrayOutputStream
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator
import phone.WirelessDebugging
import us.eivie.pocketbridge.Spool

@RunWith(RobolectricTestRunner::class)
class CallServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(AudioManager::class.java)
    private val phone = WirelessDebugging()

    @After
    fun phoneOff() {
        phone.close()
        waitFor { !AppAdb.get(app).isConnected }
    }

    private fun alarm() = audio.getStreamVolume(AudioManager.STREAM_ALARM)

    @Test
    fun recordsASpeakerphoneCall() {
        val code = phone.openPairing()
        // Pairs using the code the simulated phone shows, which lets begin() open its link later.
        AppAdb.get(app).pair(AppAdb.HOST, phone.pairingPort!!, code)
        // Alarm volume 3 is the baseline: the notice raises it while recording and must restore
        // exactly 3.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0)
        // The microphone hears bytes 0, 1, ..., 250, 0, 1, ... at about real-time pace.
        var next = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                // The pattern is i mod 251, a prime, so buffers of power-of-two size do not line
                // up with it, and a lost or repeated buffer shifts the pattern and fails the byte
                // check below.
                for (i in offset until offset + size) data[i] = (next++ % 251).toByte()
                return size
            }
        })
        audio.mode = AudioManager.MODE_IN_CALL
        audio.isSpeakerphoneOn = true
        // The watch loop sees call mode with speakerphone on and begins recording.
        Robolectric.buildService(CallService::class.java).create().startCommand(0, 1)
        val spool = CallStorage.spoolDir(app)
        // Waits until some spool file passes 50,000 bytes, which shows that audio is flowing,
        // before switching off.
        waitFor { spool.listFiles()!!.any { it.length() > 50_000 } }
        // While recording, the beep notice holds the alarm stream above 3.
        assertTrue(alarm() > 3)
        audio.isSpeakerphoneOn = false
        // Turning speakerphone off ends the recording; the test then waits until it is sealed and
        // listed and the volume is back to 3.
        waitFor { Spool(spool).all().isNotEmpty() && alarm() == 3 }

        val file = Spool(spool).all().single()
        val data = file.readBytes()
        val pcm = ByteArrayOutputStream()
        var at = 0
        while (at < data.size) {
            assertEquals(0xFFF1, (data[at].toInt() and 0xFF shl 8) or (data[at + 1].toInt() and 0xFF))
            // Rebuilds the 13-bit length from bytes 3, 4 and 5 as Adts.header packs it; the length
            // includes the 7-byte header.
            val length = (data[at + 3].toInt() and 3 shl 11) or (data[at + 4].toInt() and 0xFF shl 3) or
                (data[at + 5].toInt() and 0xFF shr 5)
            pcm.write(data, at + 7, length - 7)
            at += length
        }
        val bytes = pcm.toByteArray()
        assertTrue(bytes.size > 50_000)
        // The joined payloads must be the microphone stream from its very first byte, with nothing
        // lost or repeated.
        bytes.forEachIndexed { i, b -> assertEquals((i % 251).toByte(), b) }
        val sidecar = JSONObject(Spool(spool).sidecar(file).readText())
        assertEquals(CallState.lastCall(app), sidecar.getLong("start"))
        assertFalse(sidecar.getBoolean("continues"))
        // Stereo 16-bit audio has 4 bytes per sample frame, so samples equals bytes divided by 4.
        assertEquals(bytes.size / 4L, sidecar.getLong("samples"))
        assertTrue(sidecar.getBoolean("final"))
        // With no notice stored, the beep ran, and tones were played.
        assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())
    }

    @Test
    fun bootArmsOnceConsentedAndPaired() {
        CallState.setConsented(app, true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // Consent alone is not enough, so no service is started.
        assertNull(shadowOf(app).nextStartedService)
        CallState.setPaired(app, true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CallService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun announcesInEachLanguageWithAVoice() {
        CallState.setLanguages(app, listOf("fr", "de", "en"))
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0)
        val announcer = CallAnnouncer(app, AlarmVolume(app))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Completes the engine's start-up by calling its listener with SUCCESS.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        announcer.start()
        // Only fr and en have voices, so two phrases are spoken, and the alarm volume must then
        // return to 3.
        waitFor { tts.spokenTextList.size == 2 && alarm() == 3 }
        assertEquals(listOf(CallPolicy.PHRASES["fr"], CallPolicy.PHRASES["en"]), tts.spokenTextList)
        // de has no voice, so it is skipped and logged rather than spoken.
        assertTrue(CallState.lines(app).any { it.endsWith("no voice for 'de'; skipped") })
    }
}
