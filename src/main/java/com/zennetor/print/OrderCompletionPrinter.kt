/*
 * Sends order receipts and test pages to the printer endpoint and paper width saved in
 * PrinterSettingsStore. Each public method reads the endpoint first and returns false when none is
 * saved. printByEndpoint then picks the TCP, USB or Bluetooth bridge from the endpoint prefix. A
 * completed order is printed with the ReceiptFormatter layout first. If formatting or sending
 * throws, a plain text version is sent instead and retried once after a short pause.
 */
package com.zennetor.print

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.util.Log
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The bridges default to instances built from the context and the default Bluetooth adapter, and
 * callers can pass other ones for any transport.
 */
class OrderCompletionPrinter(
    private val context: Context,
    private val printerSettingsStore: PrinterSettingsStore = PrinterSettingsStore(context),
    private val bridge: BluetoothPrinterBridge = BluetoothPrinterBridge(
        context,
        BluetoothAdapter.getDefaultAdapter()
    ),
    private val tcpBridge: TcpPrinterBridge = TcpPrinterBridge(),
    private val usbBridge: UsbPrinterBridge = UsbPrinterBridge(context)
) {
    private val tag = "OrderCompletionPrinter"

    /**
     * Returns true as soon as one of up to three attempts succeeds: the formatted layout, then
     * plain text, then plain text again after a 250 ms pause. It returns false only when all three
     * throw.
     */
    fun printOnOrderCompleted(order: ReceiptData): Boolean {
        val endpoint = printerSettingsStore.getPrinterMac() ?: return false
        val paperWidth = printerSettingsStore.getPaperWidth()
        Log.i(tag, "printOnOrderCompleted endpoint=$endpoint order=${order.orderNumber}")
        // Formatting and sending share one runCatching, so an exception from
        // ReceiptFormatter.build also leads to the plain text fallback.
        val result = runCatching {
            val payload = ReceiptFormatter.build(order, paperWidth.columns)
            printByEndpoint(endpoint, payload)
        }
            .fold(
                onSuccess = { true },
                onFailure = {
                    Log.w(tag, "Falha no layout ESC/POS, fallback raw: ${it.message}")
                    runCatching { printByEndpoint(endpoint, buildSimpleOrderText(order, paperWidth)) }
                        .fold(onSuccess = { true }, onFailure = {
                        Log.e(tag, "Falha na impressão após retry: ${it.message}", it)
                        Thread.sleep(250)
                        runCatching {
                            // This is the last attempt, and getOrDefault turns any exception here
                            // into a false result.
                            printByEndpoint(endpoint, buildSimpleOrderText(order, paperWidth))
                            true
                        }
                            .getOrDefault(false)
                    })
                }
            )

        return result
    }

    fun printRawReceiptText(receiptText: String): Boolean {
        val endpoint = printerSettingsStore.getPrinterMac() ?: return false
        // Blank text is rejected before any bridge is touched, so an empty receipt_text sends
        // nothing.
        if (receiptText.isBlank()) return false
        Log.i(tag, "printRawReceiptText endpoint=$endpoint chars=${receiptText.length}")
        // Any exception from the bridge is logged and turned into false.
        return runCatching {
            printByEndpoint(endpoint, receiptText)
        }.fold(
            onSuccess = { true },
            onFailure = {
                Log.e(tag, "Erro ao imprimir receipt_text: ${it.message}", it)
                false
            }
        )
    }

    /**
     * Transport errors propagate to the caller here instead of becoming false. False comes back
     * only when no endpoint is saved.
     */
    @Throws(IOException::class)
    fun printTestPage(): Boolean {
        val endpoint = printerSettingsStore.getPrinterMac() ?: return false
        val paperWidth = printerSettingsStore.getPaperWidth()
        val df = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("pt", "BR"))
        val content = buildString {
            appendLine("ZENNETOR")
            appendLine("TESTE DE IMPRESSAO")
            appendLine("LARGURA: ${paperWidth.label}")
            appendLine("DATA: ${df.format(Date())}")
            appendLine("------------------------")
            appendLine("SE VOCE LEU ISSO, CONEXAO OK")
            appendLine()
            appendLine()
            appendLine()
        }
        printByEndpoint(endpoint, content)
        return true
    }

    @Throws(IOException::class)
    private fun printByEndpoint(endpoint: String, content: String) {
        // The byte count is used only in the debug log, and the bridges receive the original
        // string.
        val bytes = content.toByteArray(Charsets.UTF_8)
        Log.d(tag, "printByEndpoint endpoint=$endpoint bytes=${bytes.size}")
        // Prefix checks ignore case. TCP and USB endpoints keep their prefix, while an uppercase
        // or lowercase BT: prefix is removed before the Bluetooth bridge gets the address.
        if (endpoint.startsWith("TCP:", ignoreCase = true)) {
            tcpBridge.printRaw(endpoint, content)
        } else if (endpoint.startsWith("USB:", ignoreCase = true)) {
            usbBridge.printRaw(endpoint, content)
        } else if (endpoint.startsWith("BT:", ignoreCase = true)) {
            bridge.printRaw(endpoint.removePrefix("BT:").removePrefix("bt:"), content)
        } else {
            // sem prefixo: MAC puro de bluetooth
            bridge.printRaw(endpoint, content)
        }
    }

    /**
     * Builds the fallback receipt as plain lines: header, order number, current time, width label,
     * customer, one line per item and three trailing blank lines. The paper width only supplies
     * the label, and lines are not wrapped to its column count.
     */
    private fun buildSimpleOrderText(order: ReceiptData, paperWidth: PaperWidth): String {
        val df = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("pt", "BR"))
        // Each item shows quantity times unit price with two decimals. For example, quantity 2 at
        // 3.5 prints R$ 7.00 or 7,00, depending on the default locale.
        val lines = order.items.joinToString("\n") { item ->
            val total = item.quantity * item.unitPrice
            "- ${item.quantity}x ${item.name} (R$ ${"%.2f".format(total)})"
        }

        return buildString {
            appendLine("ZENNETOR")
            appendLine("PEDIDO #${order.orderNumber}")
            appendLine("DATA: ${df.format(Date())}")
            appendLine("LARGURA: ${paperWidth.label}")
            appendLine("CLIENTE: ${order.customerName}")
            appendLine("------------------------")
            appendLine(lines)
            appendLine()
            appendLine()
            appendLine()
        }
    }
}
