/*
 * Restarts automatic printing after boot, an app update or unlock. Other actions are ignored, and
 * nothing starts unless auto service is enabled and a non-blank printer MAC is stored. Otherwise
 * it starts the foreground service, then the scheduler with the stored URL, tenant and bridge key.
 */
package com.zennetor.print

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (
            action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED &&
            action != Intent.ACTION_USER_PRESENT
        ) {
            return
        }

        val store = PrinterSettingsStore(context)
        if (!store.isAutoServiceEnabled() || store.getPrinterMac().isNullOrBlank()) {
            return
        }

        AutoPrintForegroundService.start(context)
        OrderAutoPrintScheduler.start(
            context = context,
            baseUrl = store.getBackendBaseUrl(),
            tenantId = store.getTenantId(),
            bridgeKey = store.getBridgeKey()
        )
    }
}
