/*
 * Wraps text in a fixed ESC/POS prefix and suffix, converting it to CP437 bytes in between.
 */
package com.zennetor.print

import java.nio.charset.Charset

object EscPosEncoder {
    private val INIT = byteArrayOf(0x1B, 0x40)
    private val ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0x00)
    private val NORMAL_SIZE = byteArrayOf(0x1D, 0x21, 0x00)
    private val CODE_PAGE_CP437 = byteArrayOf(0x1B, 0x74, 0x00)
    private val FEED_AND_CUT = byteArrayOf(0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0x00)

    fun encode(text: String): ByteArray {
        val cp437 = Charset.forName("CP437")
        // Characters CP437 cannot represent become replacement bytes rather than throwing.
        val body = text.toByteArray(cp437)
        return INIT + ALIGN_LEFT + NORMAL_SIZE + CODE_PAGE_CP437 + body + FEED_AND_CUT
    }
}
