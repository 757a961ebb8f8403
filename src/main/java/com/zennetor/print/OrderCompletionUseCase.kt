/*
 * Forwards a completed order to OrderCompletionPrinter and returns its print success flag.
 */
package com.zennetor.print

class OrderCompletionUseCase(
    private val orderCompletionPrinter: OrderCompletionPrinter
) {
    fun onOrderCompleted(receiptData: ReceiptData): Boolean {
        return orderCompletionPrinter.printOnOrderCompleted(receiptData)
    }
}
