/*
 * Starts and cancels a single periodic WorkManager job that runs OrderAutoPrintWorker, with the
 * base URL, tenant id and bridge key as input. The job runs only while a network is connected.
 * Both start and stop use UNIQUE_WORK_NAME, so stop cancels the job that start enqueued.
 */
package com.zennetor.print

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object OrderAutoPrintScheduler {
    private const val UNIQUE_WORK_NAME = "zennetor_auto_print_done_orders"

    fun start(
        context: Context,
        baseUrl: String,
        tenantId: Int,
        bridgeKey: String,
        repeatMinutes: Long = 15L
    ) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val input = Data.Builder()
            .putString(OrderAutoPrintWorker.KEY_BASE_URL, baseUrl)
            .putInt(OrderAutoPrintWorker.KEY_TENANT_ID, tenantId)
            .putString(OrderAutoPrintWorker.KEY_BRIDGE_KEY, bridgeKey)
            .build()

        // The interval is raised to at least 15 minutes, so a value of 5 becomes 15.
        val request = PeriodicWorkRequestBuilder<OrderAutoPrintWorker>(repeatMinutes.coerceAtLeast(15L), TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setInputData(input)
            .build()

        // The UPDATE policy keeps one job under this name and updates the existing job's interval,
        // constraints and input instead of adding a second job.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    fun stop(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK_NAME)
    }
}
