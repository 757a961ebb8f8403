/*
 * Immutable snapshot of one order: customer, address, payment and notes text plus its item lines;
 * receiptText defaults to empty.
 */
package com.zennetor.print

data class RemoteOrder(
    val id: Long,
    val status: String,
    val tenantName: String,
    val customerName: String,
    val customerPhone: String,
    val addressText: String,
    val paymentMethod: String,
    val checkoutNotes: String,
    val createdAt: String,
    val receiptText: String = "",
    val items: List<RemoteOrderItem>,
)
