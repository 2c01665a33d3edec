/*
 * Unit-checks self-contained rules: the ADTS header bytes, how announcement languages are chosen
 * from stored tags and the device locale, and that AlarmVolume holds nest, raising the alarm
 * stream once and restoring it after the last release.
 */
package com.zalsarex.call

import android.media.AudioManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import us.eivie.pocketbridge.Adts

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun adtsHeaderOfAStereo16kFrame() {
        // AAC-LC, 16 kHz (index 8), 2 channels, 100 + 7 bytes.
        val expected = intArrayOf(0xFF, 0xF1, 0x60, 0x80, 0x0D, 0x7F, 0xFC).map { it.toByte() }
        assertArrayEquals(expected.toByteArray(), Adts.header(100, 16_000, 2))
    }

    @Test
    fun announcementLanguages() {
        // With no stored choice, the device language comes first and English is added after it,
        // while an English locale yields English only once.
        assertEquals(listOf("fr", "en"), CallPolicy.announcementLanguages(null, "fr-CA"))
        assertEquals(listOf("en"), CallPolicy.announcementLanguages(null, "en-GB"))
        // Stored tags are cut to their language, the legacy iw is expected back as he, in is
        // expected to be dropped, and the device locale is not added.
        assertEquals(listOf("he", "de"), CallPolicy.announcementLanguages(listOf("iw_IL", "in", "de-AT"), "fr"))
        // An empty stored list falls back to English alone.
        assertEquals(listOf("en"), CallPolicy.announcementLanguages(emptyList(), "fr"))
    }

    @Test
    fun alarmVolumeNestedHolds() {
        val app = RuntimeEnvironment.getApplication()
        val audio = app.getSystemService(AudioManager::class.java)
        val stream = AudioManager.STREAM_ALARM
        audio.setStreamVolume(stream, 1, 0)
        // The raised volume is 90 percent of the maximum, rounded down.
        val loud = (audio.getStreamMaxVolume(stream) * 0.9).toInt()
        val volume = AlarmVolume(app)
        volume.acquire()
        volume.acquire()
        assertEquals(loud, audio.getStreamVolume(stream))
        volume.release()
        assertEquals(loud, audio.getStreamVolume(stream))
        volume.release()
        // Only the last release restores the original volume of 1.
        assertEquals(1, audio.getStreamVolume(stream))
        // An extra release changes nothing, and the next hold raises the volume again.
        volume.release()
        volume.acquire()
        assertEquals(loud, audio.getStreamVolume(stream))
    }
}
