/*
 * Restarts the armed recorder service when the boot broadcast arrives, but only if the stored
 * consent and pairing flags are both set.
 */
package com.zalsarex.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Arms the recorder again after a reboot, when consent and pairing stand. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED &&
            CallState.consented(context) && CallState.paired(context)
        ) {
            CallService.arm(context)
        }
    }
}
