/*
 * Sends text to a USB printer chosen by decimal vendor and product ids. printRaw looks the device
 * up among attached devices, checks permission and encodes the text with EscPosEncoder. send then
 * pushes the bytes in one bulk transfer. Failures are reported only by throwing exceptions, never
 * by a return value.
 */
package com.zennetor.print

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager

class UsbPrinterBridge(private val context: Context) {

    fun printRaw(endpoint: String, plainText: String) {
        val parsed = parseEndpoint(endpoint)
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Both ids must match; if several attached devices match, the first in the device map is
        // used.
        val device = manager.deviceList.values.firstOrNull {
            it.vendorId == parsed.first && it.productId == parsed.second
        } ?: throw IllegalStateException("Dispositivo USB não encontrado")

        // Permission must already have been granted; this method never asks for it.
        if (!manager.hasPermission(device)) {
            throw SecurityException("Sem permissão USB. Abra o app e conceda acesso ao dispositivo USB.")
        }

        val bytes = EscPosEncoder.encode(plainText)
        send(manager, device, bytes)
    }

    private fun send(manager: UsbManager, device: UsbDevice, payload: ByteArray) {
        val connection = manager.openDevice(device)
            ?: throw IllegalStateException("Falha ao abrir conexão USB")

        try {
            // First interface that has at least one OUT endpoint
            val intf = (0 until device.interfaceCount)
                .map { device.getInterface(it) }
                .firstOrNull { intf ->
                    (0 until intf.endpointCount).any { i ->
                        val ep = intf.getEndpoint(i)
                        ep.direction == UsbConstants.USB_DIR_OUT
                    }
                } ?: throw IllegalStateException("Interface USB de impressão não encontrada")

            // Passing true lets Android detach any kernel driver holding the interface before
            // claiming it.
            if (!connection.claimInterface(intf, true)) {
                throw IllegalStateException("Não foi possível assumir interface USB")
            }

            // The interface was chosen for having an OUT endpoint, so this re-scan normally finds
            // one.
            val outEndpoint = (0 until intf.endpointCount)
                .map { intf.getEndpoint(it) }
                .firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
                ?: throw IllegalStateException("Endpoint USB OUT não encontrado")

            // The whole payload goes in one call with an 8000 ms timeout; the result is the byte
            // count, or negative on failure.
            val written = connection.bulkTransfer(outEndpoint, payload, payload.size, 8000)
            connection.releaseInterface(intf)
            if (written <= 0) {
                throw IllegalStateException("Falha na escrita USB")
            }
        } finally {
            // Runs on every path, including the throws above, so the connection is always closed.
            connection.close()
        }
    }

    private fun parseEndpoint(endpoint: String): Pair<Int, Int> {
        val clean = endpoint.removePrefix("USB:").removePrefix("usb:").trim()
        // "USB:1234:5678" gives (1234, 5678); hex ids like "0x04d2" fail toIntOrNull and throw.
        val parts = clean.split(":")
        require(parts.size == 2) { "Formato USB inválido. Use USB:vendorId:productId" }
        val vendorId = parts[0].toIntOrNull() ?: throw IllegalArgumentException("vendorId USB inválido")
        val productId = parts[1].toIntOrNull() ?: throw IllegalArgumentException("productId USB inválido")
        return vendorId to productId
    }
}
