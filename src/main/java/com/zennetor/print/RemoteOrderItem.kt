/*
 * One order line with quantity, unit price and an optional sectorCode that defaults to null.
 */
package com.zennetor.print

data class RemoteOrderItem(
    val itemName: String,
    val quantity: Int,
    val unitPrice: Double,
    val sectorCode: Int? = null,
)
