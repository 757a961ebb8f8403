package com.zennetor.print

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlin.ranges.coerceAtLeast

object OrderAutoPrintScheduler {
    private const val UNIQUE_WORK_NAME = "zennetor_auto_print_done_orders"

    fun start(
        context: Context,
        baseUrl: String,
        tenantId: Int,
        bridgeKey: String,
        repeatMinutes: Long = 15L
    ) {
        // Runs only while a network connection is available.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val input = Data.Builder()
            .putString("base_url", baseUrl)
            .putInt("tenant_id", tenantId)
            .putString("bridge_key", bridgeKey)
            .build()

        // WorkManager rejects periodic intervals under 15 minutes, so smaller values such as 5 are
        // raised to 15.
        val request = PeriodicWorkRequestBuilder<OrderAutoPrintWorker>(repeatMinutes.coerceAtLeast(15L), TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setInputData(input)
            .build()

        // The fixed unique name keeps one periodic job. UPDATE applies new input to an existing
        // job instead of adding a duplicate.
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
