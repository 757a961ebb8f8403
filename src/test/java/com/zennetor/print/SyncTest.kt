/*
 * Covers the automatic printing paths that share PrintedOrdersStore: the sync button,
 * AutoPrintForegroundService, the periodic OrderAutoPrintWorker set up by OrderAutoPrintScheduler
 * and AutoPrintBootstrap, and BootReceiver. bootstrapped() first syncs once against a backend that
 * lists only order 1, which marks it as printed, so later runs print only the orders added
 * afterwards. The fixtures cover both ways an order prints. Order 2 carries receipt_text. Order 3
 * has items in sectors 1 and 2, and with sector 2 saved it prints only Pudim.
 */
package com.zennetor.print

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import androidx.work.workDataOf
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

class SyncTest : AppTest() {
    private val old = """{"id":1,"status":"done","receipt_text":"OLD"}"""
    private val withReceipt = """{"id":2,"status":"pending","receipt_text":"RECIBO 2"}"""
    private val twoSectors = """{"id":3,"status":"confirmed","items":[{"item_name":"Galeto","sector_code":1},{"item_name":"Pudim","sector_code":2}]}"""

    private fun PrintExampleActivity.sync(): String {
        // Counts toasts before the click and waits for a new one, since the sync result can arrive
        // after the click's single idle.
        val shown = ShadowToast.shownToastCount()
        click(R.id.btnSyncDoneOrders)
        idleUntil { ShadowToast.shownToastCount() > shown }
        return toast()!!
    }

    /** The screen, synced once against the backend, so that the orders it lists count as printed. */
    private fun bootstrapped(): PrintExampleActivity {
        settings.savePrinterMac(printer.endpoint)
        settings.saveBackendBaseUrl(backend.url)
        settings.savePrinterSectorCode(2)
        backend.body = orders(old)
        // The first sync on an empty store prints nothing and marks order 1 as already printed.
        return launch().also { assertEquals("Impresso: 0 | já impresso: 1", it.sync()) }
    }

    @Test
    fun syncButtonMarksOldOrdersThenPrintsEachNewOrderOnce() {
        val activity = bootstrapped()
        backend.body = orders(old, withReceipt, twoSectors)
        // Orders 2 and 3 print once. The next sync finds all three already printed.
        assertEquals("Impresso: 2 | já impresso: 1", activity.sync())
        assertEquals("Impresso: 0 | já impresso: 3", activity.sync())

        idleUntil { printer.jobs.size == 2 }
        assertTrue(printer.text(0).contains("RECIBO 2"))
        assertTrue(printer.text(1).contains("Pudim") && !printer.text(1).contains("Galeto"))
        // With no tenant or key saved, the defaults 1 and YOUR_BRIDGE_KEY go into the query.
        assertTrue(backend.requests.last().endsWith("?tenant_id=1&bridge_key=YOUR_BRIDGE_KEY"))

        backend.status = 401
        // An HTTP error reaches the toast with its status code.
        assertEquals("Erro no sync: Erro ao listar pedidos: HTTP 401", activity.sync())
    }

    @Test
    fun foregroundServicePrintsNewOrdersAndReportsErrors() {
        bootstrapped()
        backend.body = orders(old, withReceipt)
        AutoPrintForegroundService.start(app)
        val intent = shadowOf(app).nextStartedService
        // start only sends the intent. The test builds the service from that intent, and the
        // service reports through notification 1101.
        val service = Robolectric.buildService(AutoPrintForegroundService::class.java, intent).create()
        idleUntil { notificationText() == "1 pedido(s) impresso(s)" }
        assertTrue(printer.text().contains("RECIBO 2"))
        service.destroy()

        backend.status = 500
        val failing = Robolectric.buildService(AutoPrintForegroundService::class.java, intent).create()
        // An HTTP 500 is reported in the same notification.
        idleUntil { notificationText() == "Erro Bluetooth: Erro ao listar pedidos: HTTP 500" }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // onTaskRemoved schedules an alarm only after the auto-service flag has been saved as
        // enabled.
        failing.get().onTaskRemoved(null)
        assertNull(alarms.peekNextScheduledAlarm())
        settings.saveAutoServiceEnabled(true)
        failing.get().onTaskRemoved(null)
        assertNotNull(alarms.peekNextScheduledAlarm())
        failing.destroy()
    }

    /**
     * Null until the service has posted notification 1101.
     */
    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1101)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun periodicWorkerSyncsAndPrintsWithTheSchedulersInput() {
        bootstrapped()
        backend.body = orders(old, withReceipt)
        // WorkManager runs it on a validated network.
        val network = app.getSystemService(ConnectivityManager::class.java)
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Without the validated capability the work would stay enqueued and the printer would get
        // no job.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, validated)
        OrderAutoPrintScheduler.start(app, backend.url, 1, "YOUR_BRIDGE_KEY")
        idleUntil { printer.jobs.isNotEmpty() }
        assertTrue(printer.text().contains("RECIBO 2"))

        OrderAutoPrintScheduler.stop(app)
        // Stopping cancels every entry under the unique name, which WorkManager reports
        // asynchronously.
        idleUntil { uniqueWork().all { it.state == WorkInfo.State.CANCELLED } }
    }

    @Test
    fun workerFailsOnMissingInputOrTenantAndRetriesOnErrors() {
        val workManager = WorkManager.getInstance(app)
        fun run(vararg input: Pair<String, Any>): WorkInfo {
            val request = OneTimeWorkRequestBuilder<OrderAutoPrintWorker>().setInputData(workDataOf(*input)).build()
            workManager.enqueue(request)
            lateinit var info: WorkInfo
            // Waits until the run finishes, or until it is back in ENQUEUED after at least one
            // attempt, which is how a retry shows.
            idleUntil { workManager.getWorkInfoById(request.id).get().also { info = it }.let { it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 } }
            return info
        }
        // Missing base_url fails outright, and so does tenant 0.
        assertEquals(WorkInfo.State.FAILED, run("tenant_id" to 1, "bridge_key" to "k").state)
        assertEquals(WorkInfo.State.FAILED, run("base_url" to backend.url, "tenant_id" to 0, "bridge_key" to "k").state)
        backend.status = 500
        // An HTTP 500 makes the worker retry rather than fail, so the state is ENQUEUED with one
        // attempt counted.
        assertEquals(1, run("base_url" to backend.url, "tenant_id" to 1, "bridge_key" to "k").runAttemptCount)
    }

    @Test
    fun bootReceiverStartsBackgroundPrintingOnlyWhenConfigured() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // With no printer or flag saved, boot starts no service.
        assertNull(shadowOf(app).nextStartedService)

        settings.savePrinterMac(printer.endpoint)
        settings.saveAutoServiceEnabled(true)
        // Each of the three actions starts the service.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_USER_PRESENT)) {
            BootReceiver().onReceive(app, Intent(action))
            assertEquals(AutoPrintForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        }
        // Repeated calls leave a single unique work entry.
        assertEquals(1, uniqueWork().size)
    }

    @Test
    fun bootstrapSchedulesTheJobWithTheGivenSettings() {
        AutoPrintBootstrap.init(app, "http://127.0.0.1:1", 9, "chave", repeatMinutes = 5)
        // The second init replaces the first's input while keeping one unique entry.
        AutoPrintBootstrap.init(app, "http://127.0.0.1:2", 9, "chave")
        val work = uniqueWork().single()
        lateinit var spec: WorkSpec
        // The spec is read from WorkManager's database on a separate thread, which the test joins
        // before asserting.
        thread { spec = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(work.id.toString())!! }.join()
        assertEquals("http://127.0.0.1:2", spec.input.getString("base_url"))
        assertEquals(9, spec.input.getInt("tenant_id", 0))
        assertEquals("chave", spec.input.getString("bridge_key"))
        // After both calls the stored interval is 15 minutes.
        assertEquals(15 * 60_000L, spec.intervalDuration)
    }
}
