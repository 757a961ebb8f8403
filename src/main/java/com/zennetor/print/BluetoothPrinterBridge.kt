/*
 * Sends text to a Bluetooth printer. Both public methods check the connect permission and encode
 * the text with EscPosEncoder. printReceipt first formats the receipt to the paper's column count.
 * sendToDevice then tries three socket kinds in a fixed order, stops at the first that connects
 * and writes, and otherwise throws one IOException that lists every failure.
 */
package com.zennetor.print

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID

class BluetoothPrinterBridge(
    private val context: Context,
    private val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
) {
    // Serial Port Profile UUID
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    fun printReceipt(deviceAddress: String, receipt: ReceiptData, paperWidth: PaperWidth) {
        checkBluetoothPermission()
        val formatted = ReceiptFormatter.build(receipt, paperWidth.columns)
        val escPos = EscPosEncoder.encode(formatted)
        sendToDevice(deviceAddress, escPos)
    }

    fun printRaw(deviceAddress: String, plainText: String) {
        checkBluetoothPermission()
        val escPos = EscPosEncoder.encode(plainText)
        sendToDevice(deviceAddress, escPos)
    }

    private fun sendToDevice(deviceAddress: String, payload: ByteArray) {
        // Both checks throw IllegalArgumentException rather than IOException, so callers can tell
        // an unusable adapter apart from a failed print.
        val btAdapter = adapter ?: throw IllegalArgumentException("Bluetooth não disponível neste dispositivo.")
        if (!btAdapter.isEnabled) {
            throw IllegalArgumentException("Bluetooth está desligado.")
        }

        val device = btAdapter.getRemoteDevice(deviceAddress)
        btAdapter.cancelDiscovery()

        val errors = mutableListOf<String>()

        // Try each socket kind in turn; the first successful write returns.
        runCatching {
            device.createRfcommSocketToServiceRecord(sppUuid).use { writePayload(it, payload) }
            // Because runCatching is inline, this return leaves sendToDevice itself, and any
            // Throwable from connect or write falls to onFailure instead.
            return
        }.onFailure { errors += "SPP padrão: ${it.message}" }

        runCatching {
            // Looked up by reflection at runtime, so a missing method or a failed invoke is caught
            // and recorded like a connect failure.
            val method = device.javaClass.getMethod(
                "createInsecureRfcommSocketToServiceRecord",
                UUID::class.java
            )
            val socket = method.invoke(device, sppUuid) as BluetoothSocket
            socket.use { writePayload(it, payload) }
            return
        }.onFailure { errors += "SPP insecure: ${it.message}" }

        runCatching {
            val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
            // Connects by the fixed channel number 1 instead of by sppUuid.
            val socket = method.invoke(device, 1) as BluetoothSocket
            socket.use { writePayload(it, payload) }
            return
        }.onFailure { errors += "RFCOMM canal 1: ${it.message}" }

        // Reached only when all three attempts fail, for example "Falha ao imprimir em <address> |
        // SPP padrão: … | SPP insecure: … | RFCOMM canal 1: …".
        throw IOException("Falha ao imprimir em $deviceAddress | ${errors.joinToString(" | ")}")
    }

    /**
     * Connects, writes and flushes the whole payload, pausing 120 ms after connecting and 80 ms
     * after the stream closes; the caller's use block closes the socket.
     */
    private fun writePayload(socket: BluetoothSocket, payload: ByteArray) {
        socket.connect()
        Thread.sleep(120)
        socket.outputStream.use { out ->
            out.write(payload)
            out.flush()
        }
        Thread.sleep(80)
    }

    private fun checkBluetoothPermission() {
        val granted = ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) {
            throw SecurityException("Permissão BLUETOOTH_CONNECT não concedida.")
        }
    }
}
