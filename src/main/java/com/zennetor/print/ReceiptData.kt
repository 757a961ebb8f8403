/*
 * Holds one order's receipt fields; optional text defaults to empty, and the formatter prints
 * placeholders for blank address, payment and notes.
 */
package com.zennetor.print

data class ReceiptData(
    val orderNumber: String,
    val customerName: String,
    val customerPhone: String = "",
    val addressText: String = "",
    val paymentMethod: String = "",
    val checkoutNotes: String = "",
    val orderDate: String = "",
    val orderTime: String = "",
    val items: List<ReceiptItem>,
    val title: String = "ZENNETOR",
    val actionLine: String = "PREPARAR AGORA"
)
