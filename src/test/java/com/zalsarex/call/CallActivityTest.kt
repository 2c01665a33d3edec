/*
 * Drives the setup screen under Robolectric and checks what it shows and what it stores. Each test
 * finds views by their visible text, clicks them, and then asserts on CallState or on the intents
 * and toasts that Robolectric records. The notification permission is granted before each test, so
 * no permission request interrupts the screen.
 */
package com.zalsarex.call

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built once per test instance; setup() takes the activity through creation to the resumed
     * state.
     */
    private val controller = Robolectric.buildActivity(CallActivity::class.java)

    @Before
    fun noPermissionRequest() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Returns the first shown text view whose text starts with start, and fails with
     * NoSuchElementException when there is none.
     */
    private fun view(start: String): TextView =
        shown(controller.get().window.decorView).first { it.text.startsWith(start) }

    private fun texts() = shown(controller.get().window.decorView).map { it.text.toString() }

    @Test
    fun consentStoresAndShowsTheNoticeChoice() {
        controller.setup()
        // The notice choice stays hidden until consent is given.
        assertTrue("Recording notice" !in texts())
        view("I want").performClick()
        assertTrue(CallState.consented(app))
        assertTrue("Beep every 15 seconds (default)" in texts())
    }

    @Test
    fun spokenNoticeShowsLanguagesAndStoresATick() {
        CallState.setConsented(app, true)
        controller.setup()
        // The language list appears only after the spoken notice is chosen.
        assertTrue("English" !in texts())
        view("Spoken announcement").performClick()
        assertEquals(CallPolicy.Notice.SPEAK, CallState.notice(app))
        view("Deutsch").performClick()
        // English stays ticked from the device locale.
        assertEquals(listOf("en", "de"), CallState.languages(app))
    }

    @Test
    fun stepMarkFollowsMet() {
        CallState.setConsented(app, true)
        controller.setup()
        assertTrue("•  Developer options on" in texts())
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        // Pausing and resuming makes the screen show each step's met state again, now with
        // developer options on.
        controller.pause().resume()
        assertTrue("✓  Developer options on" in texts())
    }

    @Test
    fun stepButtonOpensItsSettings() {
        CallState.setConsented(app, true)
        controller.setup()
        mapOf(
            "•  Developer options on" to Settings.ACTION_DEVICE_INFO_SETTINGS,
            "•  Wi-Fi connected" to Settings.ACTION_WIFI_SETTINGS,
            "•  Wireless debugging on" to Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
        ).forEach { (button, action) ->
            view(button).performClick()
            // Each click must start exactly the settings screen that CallSetup.toggle opens for
            // that step.
            assertEquals(action, shadowOf(app).nextStartedActivity.action)
        }
    }

    @Test
    fun doneOpensZalsarexOrSaysToInstallIt() {
        CallState.setConsented(app, true)
        controller.setup()
        view("Done").performClick()
        // With no launchable host app installed, Done shows a toast instead of navigating.
        assertEquals("Install the Zalsarex app first", ShadowToast.getTextOfLatestToast())

        val main = ComponentName("com.zalsarex", "com.zalsarex.Main")
        // Registering a launcher activity for com.zalsarex gives getLaunchIntentForPackage a
        // result, so the second click starts that activity.
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
        view("Done").performClick()
        assertEquals("com.zalsarex", shadowOf(app).nextStartedActivity.component?.packageName)
    }
}
