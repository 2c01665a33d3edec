/*
 * Tests the plugin's ADB pairing and connection against WirelessDebugging, a phone played inside
 * this JVM on loopback sockets. Each test gets a new phone, and the After step turns it off and
 * waits until the shared AppAdb drops its connection.
 */
package com.zalsarex.call.shell

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import com.zalsarex.call.CallSetup
import com.zalsarex.call.CallState
import com.zalsarex.call.waitFor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import phone.WirelessDebugging

@RunWith(RobolectricTestRunner::class)
class AdbTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Creating the phone sets WirelessDebugging.current, which ShadowPhoneNsd reads to publish its
     * ports.
     */
    private val phone = WirelessDebugging()
    private val nm = app.getSystemService(NotificationManager::class.java)

    @After
    fun phoneOff() {
        phone.close()
        waitFor { !AppAdb.get(app).isConnected }
    }

    private fun title() = nm.activeNotifications.single().notification.extras.getString("android.title")

    @Test
    fun pairsWithTheTypedCode() {
        // Until this call the phone has no pairing port, so ShadowPhoneNsd reports no pairing
        // service.
        val code = phone.openPairing()
        AdbPairing.begin(app)
        val action = nm.activeNotifications.single().notification.actions.single()
        val typed = Intent()
        // addResultsToIntent keeps only results whose key belongs to the action's remote inputs,
        // so this test assumes the reply field is keyed AdbPairing.CODE.
        RemoteInput.addResultsToIntent(action.remoteInputs, typed, Bundle().apply { putString(AdbPairing.CODE, code) })
        action.actionIntent.send(app, 0, typed)
        waitFor { title() == "Paired" }
        assertTrue(CallState.paired(app))
        assertTrue(AppAdb.get(app).isConnected)
        assertEquals("The plugin is connected to the phone's debugging.",
            nm.activeNotifications.single().notification.extras.getString("android.text"))
    }

    @Test
    fun wrongCodeFails() {
        val code = phone.openPairing()
        AdbPairing.begin(app)
        // Picks a code that cannot match: 654321 is used only when the shown code happens to be
        // 123456.
        AdbPairing.pair(app, if (code == "123456") "654321" else "123456")
        assertEquals("Pairing failed", title())
        assertFalse(CallState.paired(app))
    }

    @Test
    fun unknownCertificateClearsPaired() {
        CallState.setPaired(app, true)
        // A fresh phone has paired nothing, so it answers UNPAIRED to any connect it receives.
        assertFalse(AdbLink.connect(app))
        assertFalse(CallState.paired(app))
        assertTrue(CallState.lines(app).last().endsWith("pair again"))
    }

    @Test
    fun savedKeyAndCertificateReadBack() {
        val instance = AppAdb::class.java.getDeclaredField("instance").apply { isAccessible = true }
        // Clearing the cached singleton makes the next get build a new AppAdb. Equal DER bytes
        // show that both instances hold the same key and certificate.
        instance.set(null, null)
        val made = AppAdb.get(app)
        instance.set(null, null)
        val loaded = AppAdb.get(app)
        assertArrayEquals(made.getCertificate().encoded, loaded.getCertificate().encoded)
        assertArrayEquals(made.getPrivateKey().encoded, loaded.getPrivateKey().encoded)
    }

    @Test
    fun selfStartGetsTheGrant() {
        val code = phone.openPairing()
        AppAdb.get(app).pair(AppAdb.HOST, phone.pairingPort!!, code)
        assertFalse(CallSetup.met(app, CallSetup.Step.SELF_START))
        var done = false
        // The phone's shell grants a permission when it receives `pm grant <this package>
        // <permission>`. The callback sets done once toggle finishes.
        CallSetup.toggle(app, CallSetup.Step.SELF_START) { done = true }
        waitFor { done }
        assertTrue(CallSetup.met(app, CallSetup.Step.SELF_START))
    }
}
