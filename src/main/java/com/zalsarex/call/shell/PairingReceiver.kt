/*
 * Takes the code typed into the pairing notification and runs the pairing on a background thread.
 * An empty reply is ignored.
 */
package com.zalsarex.call.shell

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput

/** Hands the typed code over to the pairing, off the notification. */
class PairingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val code = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(AdbPairing.CODE)?.toString()?.trim().orEmpty()
        if (code.isEmpty()) return
        // goAsync keeps the broadcast alive while the blocking pairing runs off the main thread.
        // The finally block releases it even when pair throws.
        val pending = goAsync()
        Thread({
            try {
                AdbPairing.pair(context.applicationContext, code)
            } finally {
                pending.finish()
            }
        }, "adb-pairing").start()
    }
}
