/*
 * Keeps printed-order flags per tenant, a one-time bootstrapped flag and an app marker in the
 * printed_orders preferences. A change of marker wipes all of them.
 */
package com.zennetor.print

import android.content.Context
import android.content.SharedPreferences

class PrintedOrdersStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("printed_orders", Context.MODE_PRIVATE)

    private val KEY_BOOTSTRAPPED = "bootstrapped_once"
    private val KEY_APP_MARKER = "app_marker"

    fun wasPrinted(orderId: Long, tenantId: Int): Boolean {
        return prefs.getBoolean(orderIdKey(orderId, tenantId), false)
    }

    fun markPrinted(orderId: Long, tenantId: Int) {
        prefs.edit().putBoolean(orderIdKey(orderId, tenantId), true).apply()
    }

    fun isBootstrapped(): Boolean {
        return prefs.getBoolean(KEY_BOOTSTRAPPED, false)
    }

    fun markBootstrapped() {
        prefs.edit().putBoolean(KEY_BOOTSTRAPPED, true).apply()
    }

    // Se o marcador mudou, apaga o histórico e grava o novo marcador.
    fun ensureAppMarker(marker: String) {
        // A missing marker reads as null, so the first call with any marker also clears the store.
        // clear() removes the printed orders and the bootstrapped flag as well.
        val current = prefs.getString(KEY_APP_MARKER, null)
        if (current == marker) return

        prefs.edit()
            .clear()
            .putString(KEY_APP_MARKER, marker)
            .apply()
    }

    /**
     * Order 42 for tenant 1 becomes printed_order_1_42, so the same id under tenant 2 is tracked
     * separately.
     */
    private fun orderIdKey(orderId: Long, tenantId: Int): String {
        return "printed_order_${tenantId}_${orderId}"
    }
}
