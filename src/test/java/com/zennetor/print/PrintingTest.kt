/*
 * Sends real print jobs through the app's paths to fake printers. It covers the test page over
 * TCP, the conclude-order button over Bluetooth and over USB, endpoint parsing for TCP and USB,
 * and the fallback across Bluetooth sockets. The class-level Config installs
 * RecordingUsbConnection for every test here, and one test also adds FailingBluetoothSocket. Both
 * shadows keep their counters in companion fields, which are static and outlive a single test, so
 * the tests that read them set them first.
 */
package com.zennetor.print

import android.bluetooth.BluetoothSocket
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.widget.RadioButton
import java.io.IOException
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Config(shadows = [PrintingTest.RecordingUsbConnection::class])
class PrintingTest : AppTest() {
    @Test
    fun testPageReachesTheTcpPrinterAsEscPos() {
        settings.savePrinterMac(printer.endpoint)
        val activity = launch()
        // Choosing 80 mm gives the 48-column width that the page reports.
        activity.findViewById<RadioButton>(R.id.radio80).isChecked = true
        activity.click(R.id.btnTestPrinter)

        assertEquals("Teste enviado para impressora", toast())
        // The printer thread records a job only after the connection closes, so the test waits
        // instead of reading straight away.
        idleUntil { printer.jobs.isNotEmpty() }
        val job = printer.text()
        assertTrue(job.startsWith("\u001B@"))
        // The job starts with ESC @ and ends with three line feeds followed by GS V 0.
        assertTrue(job.endsWith("\n\n\n\u001DV\u0000"))
        assertTrue(job, job.contains("ZENNETOR\nTESTE DE IMPRESSAO\nLARGURA: 80 mm (48 colunas)\nDATA: "))
    }

    @Test
    fun testPageWithoutEndpointOrReachablePrinterSaysSo() {
        val activity = launch()
        activity.click(R.id.btnTestPrinter)
        assertEquals("Salve o MAC antes de testar", toast())

        // A port that is bound and released at once has no listener, so the connect fails and the
        // error toast shows.
        settings.savePrinterMac("TCP:127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        activity.click(R.id.btnTestPrinter)
        assertTrue(toast()!!.startsWith("Erro no teste: "))
    }

    @Test
    fun concludeOrderPrintsTheFormattedReceiptOverBluetooth() {
        val sink = bluetoothPrinter()
        settings.savePrinterMac("BT:$mac")
        launch().click(R.id.btnConcludeOrder)

        assertEquals("Pedido concluído e impresso automaticamente", toast())
        // Reading available() right after the click relies on the Bluetooth write having completed
        // during the click's idle.
        val text = String(ByteArray(sink.available()).also { sink.read(it) }, Charsets.ISO_8859_1)
        assertTrue(text, text.contains("Pedido #102\n"))
        // The lines fill 32 columns. "2x Galeto" is 9 chars, plus 16 spaces, plus "R$30,00" at 7,
        // makes 32. "1x Coca-Cola" is 12 plus 14 spaces plus "R$8,00" at 6. "TOTAL:" is 6 plus 19
        // spaces plus 7.
        assertTrue(text, text.contains("2x Galeto" + " ".repeat(16) + "R$30,00\n1x Coca-Cola" + " ".repeat(14) + "R$8,00\n"))
        assertTrue(text, text.contains("TOTAL:" + " ".repeat(19) + "R$38,00\n"))
    }

    @Test
    fun concludeOrderWithoutPrinterSaysSo() {
        launch().click(R.id.btnConcludeOrder)
        assertEquals("Pedido concluído, mas sem impressora configurada", toast())
    }

    @Test
    fun failedFormattedPrintFallsBackToPlainTextOverUsb() {
        attachUsbPrinter(hasPermission = true)
        // One refused transfer: the formatted attempt fails and the plain-text attempt succeeds.
        // That gives two transfers and only one recorded payload.
        RecordingUsbConnection.failures = 1
        RecordingUsbConnection.transfers = 0
        settings.savePrinterMac("USB:1208:514")
        launch().click(R.id.btnConcludeOrder)

        assertEquals(2, RecordingUsbConnection.transfers)
        val text = String(RecordingUsbConnection.sent.single(), Charsets.ISO_8859_1)
        assertTrue(text, text.contains("PEDIDO #102\n"))
        // The fallback text uses PEDIDO in capitals, dash-led items and prices with a decimal
        // point, instead of the padded R$ layout.
        assertTrue(text, text.contains("- 2x Galeto (R$ 30.00)\n- 1x Coca-Cola (R$ 8.00)\n"))
    }

    @Test
    fun tcpEndpointsDefaultToPort9100AndRejectBlankHosts() {
        // Needs local port 9100 to be free. A lowercase endpoint without a port must reach it.
        FakePrinter(9100).use { defaultPort ->
            settings.savePrinterMac("tcp:127.0.0.1")
            assertTrue(OrderCompletionPrinter(app, settings).printTestPage())
            idleUntil { defaultPort.jobs.isNotEmpty() }
        }
        // A blank body and an empty host fail with these messages before any connection is made.
        for ((endpoint, error) in listOf("TCP: " to "Endpoint TCP vazio", "TCP::9100" to "Host TCP inválido")) {
            settings.savePrinterMac(endpoint)
            assertEquals(error, assertThrows(IllegalArgumentException::class.java) { OrderCompletionPrinter(app, settings).printTestPage() }.message)
        }
    }

    @Test
    fun usbEndpointsAreDecimalIdsOfAnAttachedPermittedDevice() {
        for ((endpoint, error) in listOf(
            "USB:1208" to "Formato USB inválido. Use USB:vendorId:productId",
            "USB:04b8:514" to "vendorId USB inválido",
            "USB:1208:x" to "productId USB inválido",
            "USB:1208:514" to "Dispositivo USB não encontrado",
        )) {
            // Each malformed endpoint fails with its own message. Ids must be decimal, so 04b8 is
            // rejected. A well-formed id with no attached device is not found.
            assertEquals(error, runCatching { UsbPrinterBridge(app).printRaw(endpoint, "x") }.exceptionOrNull()?.message)
        }
        attachUsbPrinter(hasPermission = false)
        // An attached device without permission makes printRaw throw SecurityException.
        assertThrows(SecurityException::class.java) { UsbPrinterBridge(app).printRaw("USB:1208:514", "x") }
    }

    @Test
    @Config(shadows = [FailingBluetoothSocket::class])
    fun bluetoothFallsBackToTheNextSocketAndListsEveryFailedAttempt() {
        bluetoothPrinter()
        FailingBluetoothSocket.failures = 1
        FailingBluetoothSocket.connects = 0
        BluetoothPrinterBridge(app).printRaw(mac, "x")
        // With one refusal, the first socket fails and the next one connects, so connect runs
        // twice.
        assertEquals(2, FailingBluetoothSocket.connects)

        FailingBluetoothSocket.failures = 3
        val error = assertThrows(IOException::class.java) { BluetoothPrinterBridge(app).printRaw(mac, "x") }
        // With three refusals every attempt fails, and the message lists each attempt in order
        // after the address.
        assertEquals("Falha ao imprimir em $mac | SPP padrão: recusado | SPP insecure: recusado | RFCOMM canal 1: recusado", error.message)
    }

    @Test
    fun bluetoothPrintingNeedsTheConnectPermission() {
        // Without bluetoothPrinter(), BLUETOOTH_CONNECT is not granted.
        assertThrows(SecurityException::class.java) { BluetoothPrinterBridge(app).printRaw(mac, "x") }
    }

    /** Refuses the first [failures] connects. */
    @Implements(BluetoothSocket::class)
    class FailingBluetoothSocket : ShadowBluetoothSocket() {
        @Implementation
        override fun connect() {
            // Counted before the check, so refused attempts are included in the count.
            connects++
            if (failures-- > 0) throw IOException("recusado")
            super.connect()
        }

        companion object {
            var failures = 0
            var connects = 0
        }
    }

    /** Records bulk transfers, failing the first [failures] of them. */
    @Implements(UsbDeviceConnection::class)
    class RecordingUsbConnection : ShadowUsbDeviceConnection() {
        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
            transfers++
            if (failures-- > 0) return -1
            sent += buffer.copyOf(length)
            return length
        }

        companion object {
            var failures = 0
            var transfers = 0
            val sent = mutableListOf<ByteArray>()
        }
    }
}
