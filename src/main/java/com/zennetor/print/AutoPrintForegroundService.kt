/*
 * Runs a foreground service that polls for orders and prints them every 10 seconds on an IO
 * coroutine, reporting status in its ongoing notification. onCreate creates the settings store,
 * channel and foreground notification before launching the loop, so settingsStore is ready for
 * syncAndPrint and onTaskRemoved. Each pass rebuilds the API client, printer and sync object from
 * the stored settings, so changed settings apply on the next pass. onDestroy cancels the scope,
 * ending the loop. When the task is removed and the auto service setting is on, an alarm restarts
 * the service 1.5 s later.
 */
package com.zennetor.print

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.pm.PackageInfoCompat

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AutoPrintForegroundService : Service() {
    private lateinit var settingsStore: PrinterSettingsStore
    /**
     * The scope has its own Job, so cancelling it in onDestroy stops the loop and any in-flight
     * sync together.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + Job())

    override fun onCreate() {
        super.onCreate()
        settingsStore = PrinterSettingsStore(this)
        createNotificationChannel()
        // startForeground runs here because the service is launched with startForegroundService,
        // which requires the service to enter the foreground promptly.
        startForeground(NOTIFICATION_ID, buildNotification("Auto impressão ativa"))

        serviceScope.launch {
            while (isActive) {
                try {
                    syncAndPrint()
                } catch (exception: CancellationException) {
                    // Cancellation is rethrown so that serviceScope.cancel() ends the loop instead
                    // of being shown as a Bluetooth error.
                    throw exception
                } catch (exception: Throwable) {
                    // A long message is cut to 90 characters to fit the notification text. A null
                    // message becomes the fixed fallback text.
                    val message = exception.message?.take(90) ?: "falha ao imprimir"
                    updateNotification("Erro Bluetooth: $message")
                }
                // The delay follows both success and failure, so a failed pass is retried after 10
                // s. It is also where cancellation takes effect between passes.
                delay(SYNC_INTERVAL_MS)
            }
        }
    }

    /**
     * START_STICKY lets the system recreate the service after killing it. The loop then restarts
     * from onCreate.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        if (settingsStore.isAutoServiceEnabled()) {
            val restartIntent = Intent().setComponent(
                ComponentName(this, AutoPrintForegroundService::class.java)
            )
            // FLAG_ONE_SHOT makes the restart intent usable once. Request code 1001 keeps it apart
            // from other service PendingIntents of this app.
            val pendingIntent = PendingIntent.getService(
                this,
                1001,
                restartIntent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )

            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 1500,
                pendingIntent
            )
        }

        super.onTaskRemoved(rootIntent)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private suspend fun syncAndPrint() {
        val printerMac = settingsStore.getPrinterMac()
        // With no printer MAC saved, the pass does nothing and leaves the notification text
        // unchanged.
        if (printerMac.isNullOrBlank()) return

        val printedOrdersStore = PrintedOrdersStore(this)
        // The marker joins version name, long version code and last update time, for example
        // "1.2-12-<time>". If the package lookup throws, the package name is used instead.
        val appMarker = runCatching {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            "${packageInfo.versionName}-${PackageInfoCompat.getLongVersionCode(packageInfo)}-${packageInfo.lastUpdateTime}"
        }.getOrDefault(packageName)
        printedOrdersStore.ensureAppMarker(appMarker)

        val api = HttpOrdersApi(
            baseUrl = settingsStore.getBackendBaseUrl(),
            tenantId = settingsStore.getTenantId(),
            bridgeKey = settingsStore.getBridgeKey()
        )
        val printer = OrderCompletionPrinter(this, settingsStore)
        val sync = OrderAutoPrintSync(
            ordersApi = api,
            orderPrinter = printer,
            printedOrdersStore = printedOrdersStore,
            tenantId = settingsStore.getTenantId(),
            printerSectorCode = settingsStore.getPrinterSectorCode()
        )
        val result = sync.syncAndPrintDoneOrders()
        // A pass that prints nothing resets the text, so a previous error or count does not
        // linger.
        if (result.printedCount > 0) {
            updateNotification("${result.printedCount} pedido(s) impresso(s)")
        } else {
            updateNotification("Auto impressão ativa")
        }
    }

    private fun createNotificationChannel() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Zennetor Print",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Serviço de auto impressão de pedidos"
        }
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Zennetor")
            .setContentText(text)
            .setOngoing(true)
            .build()
    }

    private fun updateNotification(text: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, buildNotification(text))
    }

    companion object {
        private const val CHANNEL_ID = "zennetor_print_service"
        private const val NOTIFICATION_ID = 1101
        private const val SYNC_INTERVAL_MS = 10_000L

        fun start(context: Context) {
            val intent = Intent(context, AutoPrintForegroundService::class.java)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            // Stopping the service leads to onDestroy, which cancels the polling loop.
            context.stopService(Intent(context, AutoPrintForegroundService::class.java))
        }
    }
}
