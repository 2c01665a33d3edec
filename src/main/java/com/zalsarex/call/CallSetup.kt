/*
 * Reports whether each setup step holds and performs the action behind each step's button. Most
 * checks read Settings.Global flags or the stored pairing flag; the Wi-Fi check asks whether the
 * active network uses Wi-Fi transport. Most actions open a settings screen and report completion
 * at once. The self-start step instead grants this app WRITE_SECURE_SETTINGS through an ADB shell
 * on a worker thread, then reports back on the main thread.
 */
package com.zalsarex.call

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.zalsarex.call.shell.AdbLink
import com.zalsarex.call.shell.AdbPairing
import kotlin.concurrent.thread

/**
 * The set-up steps on the screen: whether each is met, and what its button does.
 */
object CallSetup {

    enum class Step { DEVELOPER_OPTIONS, WIFI, WIRELESS_DEBUGGING, PAIRED, SELF_START }

    /** Settings.Global's name for wireless debugging, which the SDK hides. */
    const val ADB_WIFI_ENABLED = "adb_wifi_enabled"

    fun met(context: Context, step: Step): Boolean = when (step) {
        Step.DEVELOPER_OPTIONS -> global(context, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED)
        Step.WIFI -> context.getSystemService(ConnectivityManager::class.java).let {
            // With no active network the capabilities are null, which counts as not met.
            it.getNetworkCapabilities(it.activeNetwork)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
        Step.WIRELESS_DEBUGGING -> global(context, ADB_WIFI_ENABLED)
        Step.PAIRED -> CallState.paired(context)
        Step.SELF_START -> context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * A missing setting reads as 0, so only an explicit 1 counts as on.
     */
    private fun global(context: Context, name: String) =
        Settings.Global.getInt(context.contentResolver, name, 0) == 1

    /** Starts the step's action, then calls [done] on the main thread. */
    fun toggle(context: Context, step: Step, done: () -> Unit) {
        when (step) {
            Step.DEVELOPER_OPTIONS -> open(context, Settings.ACTION_DEVICE_INFO_SETTINGS)
            Step.WIFI -> open(context, Settings.ACTION_WIFI_SETTINGS)
            Step.WIRELESS_DEBUGGING -> open(context, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
            Step.PAIRED -> AdbPairing.begin(context)
            Step.SELF_START -> {
                // The shell waits on the network, so it runs off the main thread.
                thread(name = "self-start") {
                    AdbLink.shell(context,
                        "pm grant ${context.packageName} ${Manifest.permission.WRITE_SECURE_SETTINGS}")
                    // done is posted whether or not the grant succeeded, so callers learn the
                    // outcome only by checking met again.
                    Handler(Looper.getMainLooper()).post(done)
                }
                // Returns early so that done is not also called synchronously below.
                return
            }
        }
        // For the other steps done runs at once, before the user has acted in the screen that was
        // opened.
        done()
    }

    /**
     * NEW_TASK lets a context that is not an Activity start the settings screen.
     */
    private fun open(context: Context, action: String) =
        context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
