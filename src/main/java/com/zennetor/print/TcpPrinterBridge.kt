/*
 * Sends text to a network printer: the endpoint is parsed into host and port, EscPosEncoder turns
 * the text into bytes, and those bytes are written over one short-lived socket.
 */
package com.zennetor.print

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class TcpPrinterBridge {
    @Throws(IOException::class)
    fun printRaw(endpoint: String, plainText: String) {
        val (host, port) = parseEndpoint(endpoint)
        val bytes = EscPosEncoder.encode(plainText)
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), 8000)
            socket.soTimeout = 8000
            socket.getOutputStream().use { out ->
                out.write(bytes)
                out.flush()
            }
        }
    }

    private fun parseEndpoint(endpoint: String): Pair<String, Int> {
        val clean = endpoint.removePrefix("TCP:").removePrefix("tcp:").trim()
        require(clean.isNotBlank()) { "Endpoint TCP vazio" }
        val host = clean.substringBefore(":").trim()
        // Without a colon, or with a non-numeric port, the port falls back to 9100, e.g.
        // "tcp:printer:abc" gives ("printer", 9100).
        val port = clean.substringAfter(":", "9100").trim().toIntOrNull() ?: 9100
        require(host.isNotBlank()) { "Host TCP inválido" }
        return host to port
    }
}
