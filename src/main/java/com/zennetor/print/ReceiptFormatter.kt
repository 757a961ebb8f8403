/*
 * Turns a ReceiptData into fixed-width plain text for a receipt printer. build writes its sections
 * in a fixed order and passes all order text through sanitize so only printable ASCII is printed.
 * Prices are pushed to the right edge by padBetween, and amounts use the shared pt-BR currency
 * formatter.
 */
package com.zennetor.print

import java.text.Normalizer
import java.text.NumberFormat
import java.util.Locale

object ReceiptFormatter {
    private val currencyFormatter: NumberFormat = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))

    fun build(data: ReceiptData, lineWidth: Int): String {
        // Keeps the width within 24–64 columns, so a request of 80 gives 64-character dividers and
        // padding.
        val width = lineWidth.coerceIn(24, 64)
        val divider = "-".repeat(width)

        return buildString {
            // Any address mentioning "retirada", in any letter case, marks the order as pickup; a
            // blank address counts as DELIVERY.
            val isRetirada = data.addressText.lowercase().contains("retirada")
            val modeLine = if (isRetirada) "RETIRADA" else "DELIVERY"
            // Summed from each item's Double total; an empty item list gives 0.0.
            val total = data.items.sumOf { it.total }

            appendLine("******** PEDIDO ********")
            appendLine()
            appendLine(centerText(sanitize(data.title), width))
            appendLine("Pedido #${sanitize(data.orderNumber)}")
            if (data.orderDate.isNotBlank() || data.orderTime.isNotBlank()) {
                appendLine("Data: ${sanitize(data.orderDate)}  Hora: ${sanitize(data.orderTime)}")
            }
            appendLine()
            appendLine(divider)
            appendLine("CLIENTE:")
            appendLine(sanitize(data.customerName))
            if (data.customerPhone.isNotBlank()) {
                appendLine("Tel: ${sanitize(data.customerPhone)}")
            }
            appendLine()
            appendLine(divider)
            appendLine("ENTREGA:")
            appendLine(modeLine)
            appendLine()
            appendLine("ENDERECO:")
            appendLine(sanitize(data.addressText.ifBlank { "Nao informado" }))
            appendLine()
            appendLine(divider)
            appendLine("ITENS:")
            appendLine()

            data.items.forEach { item ->
                val left = "${item.quantity}x ${sanitize(item.name)}"
                // Formatted amounts are sanitized too, dropping any non-ASCII separator the locale
                // output may contain.
                val right = sanitize(currencyFormatter.format(item.total))
                appendLine(padBetween(left, right, width))
            }

            appendLine()
            appendLine(divider)
            appendLine(padBetween("TOTAL:", sanitize(currencyFormatter.format(total)), width))
            appendLine()
            appendLine("PAGAMENTO:")
            appendLine(sanitize(data.paymentMethod.ifBlank { "Nao informado" }))
            appendLine()
            appendLine(divider)
            appendLine("OBSERVACOES:")
            appendLine(sanitize(data.checkoutNotes.ifBlank { "Nenhuma" }))
            appendLine()
            appendLine(divider)
            appendLine(sanitize(data.actionLine))
            appendLine()
            appendLine()
            appendLine()
        }
    }

    private fun padBetween(left: String, right: String, width: Int): String {
        // With width 32, left "2x Pizza Grande" (15 chars) and right "R$50,00" (7), maxLeft is 24,
        // so nothing is cut and 10 spaces fill the gap.
        val maxLeft = (width - right.length - 1).coerceAtLeast(1)
        val safeLeft = if (left.length > maxLeft) left.take(maxLeft) else left
        // When right nearly fills the width, left shrinks to one character and the line runs past
        // width.
        val spaces = (width - safeLeft.length - right.length).coerceAtLeast(1)
        return safeLeft + " ".repeat(spaces) + right
    }

    private fun centerText(text: String, width: Int): String {
        if (text.length >= width) return text.take(width)
        val padding = (width - text.length)
        // Only left padding is added; width 32 and "ZENNETOR" give 12 leading spaces and no
        // trailing ones.
        val left = padding / 2
        return " ".repeat(left) + text
    }

    // Strips accents and anything outside printable ASCII so the printer can render it.
    private fun sanitize(value: String): String {
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
        val noAccent = normalized.replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
        // Newlines and tabs are removed as well, so multi-line notes print as one line.
        return noAccent.replace(Regex("[^\\x20-\\x7E]"), "")
    }
}
