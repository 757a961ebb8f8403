/*
 * Runs as a WorkManager job that reads the base URL, tenant id and bridge key from its input data,
 * builds the HTTP orders client, the printer and the printed-orders store, and runs one print
 * sync. Missing or invalid input ends the job with a permanent failure, while any exception thrown
 * during setup or the sync makes WorkManager retry the job later.
 */
package com.zennetor.print

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class OrderAutoPrintWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val baseUrl = inputData.getString(KEY_BASE_URL) ?: return Result.failure()
        val tenantId = inputData.getInt(KEY_TENANT_ID, -1)
        val bridgeKey = inputData.getString(KEY_BRIDGE_KEY) ?: return Result.failure()

        // A missing tenant id reads as -1, so it fails here along with zero and negative ids.
        if (tenantId <= 0) return Result.failure()

        return try {
            val printedOrdersStore = PrintedOrdersStore(applicationContext)
            // The marker joins the version name, long version code and last update time, so it
            // changes after an app update; if the package lookup throws, the package name is used
            // instead.
            val appMarker = runCatching {
                val pi = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
                val code = PackageInfoCompat.getLongVersionCode(pi)
                "${pi.versionName}-$code-${pi.lastUpdateTime}"
            }.getOrElse { applicationContext.packageName }
            printedOrdersStore.ensureAppMarker(appMarker)

            val ordersApi = HttpOrdersApi(baseUrl = baseUrl, tenantId = tenantId, bridgeKey = bridgeKey)
            val printerStore = PrinterSettingsStore(applicationContext)
            val printer = OrderCompletionPrinter(applicationContext, printerStore)

            OrderAutoPrintSync(
                ordersApi = ordersApi,
                orderPrinter = printer,
                printedOrdersStore = printedOrdersStore,
                tenantId = tenantId,
                printerSectorCode = printerStore.getPrinterSectorCode()
            ).syncAndPrintDoneOrders()

            // The counts returned by the sync are not inspected, so success is reported even when
            // nothing was printed.
            Result.success()
        } catch (_: Throwable) {
            // Qualquer falha: tentar novamente depois.
            Result.retry()
        }
    }

    companion object {
        const val KEY_BASE_URL = "base_url"
        const val KEY_TENANT_ID = "tenant_id"
        const val KEY_BRIDGE_KEY = "bridge_key"
    }
}
