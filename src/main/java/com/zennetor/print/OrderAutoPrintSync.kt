/*
 * Fetches the tenant's orders, picks those with a printable status or non-blank receipt text, and
 * prints each one not yet recorded in the printed-orders store, marking it only after the printer
 * reports success. The first call against a store that is not yet bootstrapped prints nothing and
 * only records the current printable orders. Orders that carry receipt text from the API are
 * printed raw; the others are rebuilt into receipt data holding just the items for this printer's
 * sector. The returned result counts printed, already-printed and not-printable orders.
 */
package com.zennetor.print

import android.util.Log
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OrderAutoPrintSync(
    private val ordersApi: OrdersApi,
    private val orderPrinter: OrderCompletionPrinter,
    private val printedOrdersStore: PrintedOrdersStore,
    private val tenantId: Int = 1,
    private val printerSectorCode: Int = 1,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    private val tag = "OrderAutoPrintSync"

    /**
     * Status matching is case-insensitive because each status is lowercased before the lookup; an
     * order outside this set still prints when it carries non-blank receipt text.
     */
    private val printableStatuses = setOf("pending", "confirmed", "preparing", "ready_for_pickup", "out_for_delivery", "done")

    suspend fun syncAndPrintDoneOrders(): SyncResult = withContext(dispatcher) {
        val orders = ordersApi.listOrders()
        Log.i(tag, "sync start tenant=$tenantId sector=$printerSectorCode orders=${orders.size}")

        // Primeira execução: marca as ordens imprimíveis atuais como impressas (por tenant), sem imprimir.
        if (!printedOrdersStore.isBootstrapped()) {
            // On the first run, existing printable orders (a printable status or receipt text) are
            // recorded as printed without printing, so old orders are not reprinted.
            orders.forEach { o ->
                if (o.status.lowercase() in printableStatuses || o.receiptText.isNotBlank()) {
                    printedOrdersStore.markPrinted(o.id, tenantId)
                }
            }
            printedOrdersStore.markBootstrapped()

            Log.w(tag, "bootstrap ativo: histórico marcado como impresso")
            // On this run the second count holds every fetched order, printable or not, so a
            // bootstrap run always reports zero printed.
            return@withContext SyncResult(0, orders.size, 0)
        }

        var printedCount = 0
        var skippedAlreadyPrinted = 0
        var skippedNotPrintable = 0

        for (order in orders) {
            Log.d(tag, "order id=${order.id} status=${order.status} hasReceiptText=${order.receiptText.isNotBlank()} items=${order.items.size}")
            if (order.status.lowercase() !in printableStatuses && order.receiptText.isBlank()) {
                skippedNotPrintable++
                continue
            }

            if (printedOrdersStore.wasPrinted(order.id, tenantId)) {
                skippedAlreadyPrinted++
                continue
            }

            // Preferência: imprimir o receiptText recebido da API
            if (order.receiptText.isNotBlank()) {
                val printedRaw = orderPrinter.printRawReceiptText(order.receiptText)
                // A failed print leaves the order unmarked, so the next sync tries it again; such
                // an order is counted in none of the three totals.
                if (printedRaw) {
                    printedOrdersStore.markPrinted(order.id, tenantId)
                    printedCount++
                }
            } else {
                val receipt = toReceiptData(order, printerSectorCode)
                // A null here means no item was left for this printer's sector, so the order is
                // counted as not printable instead of being printed.
                if (receipt == null) {
                    skippedNotPrintable++
                    continue
                }
                val printed = orderPrinter.printOnOrderCompleted(receipt)
                if (printed) {
                    printedOrdersStore.markPrinted(order.id, tenantId)
                    printedCount++
                }
            }
        }

        Log.i(tag, "sync end printed=$printedCount skippedPrinted=$skippedAlreadyPrinted skippedNotPrintable=$skippedNotPrintable")
        SyncResult(printedCount, skippedAlreadyPrinted, skippedNotPrintable)
    }

    /**
     * Filters by sector only when at least one item has a sector code: codes [1, null, 2] with
     * sector 1 keep just the first item, while [null, null] keep both. Returns null when no item
     * is left.
     */
    private fun toReceiptData(order: RemoteOrder, sectorCode: Int): ReceiptData? {
        val filteredItems = if (order.items.any { it.sectorCode != null }) {
            order.items.filter { it.sectorCode == sectorCode }
        } else {
            // Se não veio sectorCode na API, segue imprimindo todos os itens do pedido.
            order.items
        }

        if (filteredItems.isEmpty()) return null

        val (orderDate, orderTime) = parseDateTime(order.createdAt)
        return ReceiptData(
            orderNumber = order.id.toString(),
            customerName = order.customerName,
            customerPhone = order.customerPhone,
            addressText = order.addressText,
            paymentMethod = order.paymentMethod,
            checkoutNotes = order.checkoutNotes,
            orderDate = orderDate,
            orderTime = orderTime,
            title = order.tenantName.ifBlank { "ZENNETOR" },
            items = filteredItems.map {
                ReceiptItem(
                    name = it.itemName,
                    quantity = it.quantity,
                    unitPrice = it.unitPrice
                )
            }
        )
    }

    /**
     * Expects an ISO timestamp with an offset, converts it to the device's default zone and
     * formats it as day/month/year and a 24-hour time; a blank or unparseable value yields two
     * empty strings instead of throwing.
     */
    private fun parseDateTime(raw: String): Pair<String, String> {
        if (raw.isBlank()) return "" to ""
        return runCatching {
            val dt = OffsetDateTime.parse(raw).atZoneSameInstant(ZoneId.systemDefault())
            val date = dt.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
            val time = dt.format(DateTimeFormatter.ofPattern("HH:mm:ss"))
            date to time
        }.getOrDefault("" to "")
    }
}
