/*
 * One ordered product; total is recomputed as quantity times unitPrice.
 */
package com.zennetor.print

data class ReceiptItem(
    val name: String,
    val quantity: Int,
    val unitPrice: Double
) {
    val total: Double
        get() = quantity * unitPrice
}
