/*
 * Runs the pairing flow. begin starts discovery of the pairing service, posts an ongoing
 * notification with a reply field, and opens developer settings. The code typed into that field
 * reaches pair through PairingReceiver. pair uses the last port that discovery stored. On success
 * it marks the plugin paired, stops discovery, tries to connect, and posts a plain notification.
 * On failure it posts the reply field again. If begin has not been called, or no port was found,
 * pair only asks the user to open the dialog.
 */
package com.zalsarex.call.shell

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.zalsarex.call.CallState
import com.zalsarex.call.R

/**
 * Pairs with the phone itself, from the phone itself.
 *
 * The pairing port is looked for while the pairing dialog is open, and the code
 * is typed from a notification and sent over that found port.
 */
object AdbPairing {

    const val CODE = "code"
    private const val CHANNEL = "adb_pairing"
    private const val NOTIFICATION = 21

    /**
     * Written by the discovery callback and read by pair on the receiver's background thread.
     */
    @Volatile
    private var port: Int? = null
    private var discovery: AdbDiscovery? = null

    /** Starts looking for the pairing port, then opens the settings where it lives. */
    fun begin(context: Context) {
        // Clears any earlier search and its port, so a port from a closed dialog is never used.
        discovery?.stop()
        port = null
        // Each resolved pairing service overwrites the port, so the last one found wins.
        val d = AdbDiscovery(context, AdbDiscovery.PAIRING) { p -> port = p }
        d.start()
        discovery = d
        post(
            context, "Pair with this phone's wireless debugging",
            "In the settings that opened: Wireless debugging, then “Pair device with pairing code”. " +
                "Type the 6-digit code here.",
            withField = true,
        )
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Posts the code-entry notification (or a plain one). */
    private fun post(context: Context, title: String, text: String, withField: Boolean) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // This runs on every post. Creating a channel that already exists with the same id leaves
        // the user's settings for it unchanged.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Pairing with the phone's debugging",
                NotificationManager.IMPORTANCE_HIGH)
        )
        // A notification with a field is ongoing and not auto-cancelled, so it stays up while a
        // code is awaited. A plain notification clears when tapped.
        val b = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_status_mark)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setOnlyAlertOnce(true)
            .setAutoCancel(!withField)
            .setOngoing(withField)
        if (withField) {
            val remoteInput = RemoteInput.Builder(CODE).setLabel("6-digit pairing code").build()
            // FLAG_MUTABLE lets the system add the typed RemoteInput text to the intent. Request
            // code 0 together with FLAG_UPDATE_CURRENT reuses one PendingIntent for every post.
            val reply = PendingIntent.getBroadcast(
                context, 0,
                Intent(context, PairingReceiver::class.java)
                    .setPackage(context.packageName),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            b.addAction(
                NotificationCompat.Action.Builder(R.drawable.ic_status_mark, "Enter code", reply)
                    .addRemoteInput(remoteInput)
                    .build()
            )
        }
        // The fixed id makes each post replace the previous notification, so a result replaces the
        // entry field.
        nm.notify(NOTIFICATION, b.build())
    }

    /** Pairs using the code and the port that was found. */
    fun pair(context: Context, code: String) {
        // Reads the volatile field once, so the null check and the pairing use the same value.
        val p = port
        if (p == null) {
            post(context, "Pairing: the pairing dialog is not open",
                "Open “Pair device with pairing code” in Wireless debugging, then type the code again.",
                withField = true)
            return
        }
        try {
            AppAdb.get(context).pair(AppAdb.HOST, p, code)
            CallState.setPaired(context, true)
            // Discovery stops only after success. After a failure it keeps running, so a reopened
            // dialog's new port can still be picked up.
            discovery?.stop()
            // This runs on the caller's thread. It can block through AdbLink's discovery wait and
            // the connection timeout.
            val connected = AdbLink.connect(context)
            CallState.log(context,
                "Call recording: paired with this phone's wireless debugging" +
                    if (connected) ", connected" else "")
            post(context, "Paired",
                if (connected) "The plugin is connected to the phone's debugging."
                else "Paired. It will connect when a call needs it.",
                withField = false)
        } catch (e: Exception) {
            CallState.log(context,
                "Call recording: pairing failed (${e.javaClass.simpleName} ${e.message})")
            // Offers the field again so the user can retry without calling begin.
            post(context, "Pairing failed",
                "Check the code and keep the pairing dialog open, then try again. " +
                    "(${e.message ?: e.javaClass.simpleName})",
                withField = true)
        }
    }
}
