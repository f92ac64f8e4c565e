package net.sybetec.choptorch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Starts detection again after the phone boots, when start on boot and the service are both on. */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Other broadcasts delivered here do nothing.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val preferencesManager = PreferencesManager(context)
        // The service flag defaults to true, so only start on boot, which defaults to false, has
        // to be turned on.
        if (preferencesManager.getStartOnBoot() && preferencesManager.isServiceEnabled()) {
            ChopTorchService.startService(context)
        }
    }
}
