/*
 * Forwards its arguments unchanged to OrderAutoPrintScheduler.start, with repeatMinutes defaulting
 * to 15 when the caller omits it.
 */
package com.zennetor.print

import android.content.Context

object AutoPrintBootstrap {
    fun init(
        context: Context,
        baseUrl: String,
        tenantId: Int,
        bridgeKey: String,
        repeatMinutes: Long = 15
    ) {
        OrderAutoPrintScheduler.start(
            context = context,
            baseUrl = baseUrl,
            tenantId = tenantId,
            bridgeKey = bridgeKey,
            repeatMinutes = repeatMinutes
        )
    }
}
