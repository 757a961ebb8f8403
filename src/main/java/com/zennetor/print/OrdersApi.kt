/*
 * Declares a suspending call that fetches the current list of remote orders.
 */
package com.zennetor.print

interface OrdersApi {
    suspend fun listOrders(): List<RemoteOrder>
}
