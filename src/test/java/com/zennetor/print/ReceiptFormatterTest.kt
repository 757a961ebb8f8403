/*
 * Checks ReceiptFormatter.build on a one-item receipt for order 7. The width argument is clamped
 * to 24..64 columns. The delivery block depends on whether the address says RETIRADA. Accents and
 * control characters are removed, and long item names are cut to fit the line.
 */
package com.zennetor.print

import org.junit.Assert.assertTrue
import org.junit.Test

class ReceiptFormatterTest {
    private fun receipt(address: String = "", name: String = "Galeto") = ReceiptData(
        orderNumber = "7",
        customerName = "Jo\u00e3o\tSilva\n",
        addressText = address,
        items = listOf(ReceiptItem(name = name, quantity = 2, unitPrice = 12.5)),
    )

    @Test
    fun widthIsClampedTo24Through64() {
        // The separator's length shows the clamped width: 0 gives 24 dashes and 80 gives 64.
        assertTrue(ReceiptFormatter.build(receipt(), 0).lines().contains("-".repeat(24)))
        assertTrue(ReceiptFormatter.build(receipt(), 80).lines().contains("-".repeat(64)))
    }

    @Test
    fun pickupOnlyWhenTheAddressSaysRetirada() {
        assertTrue(ReceiptFormatter.build(receipt("RETIRADA no balc\u00e3o"), 32).contains("ENTREGA:\nRETIRADA\n"))
        assertTrue(ReceiptFormatter.build(receipt("Rua A, 10"), 32).contains("ENTREGA:\nDELIVERY\n\nENDERECO:\nRua A, 10\n"))
    }

    @Test
    fun accentsAndControlCharactersAreStrippedAndLongItemsCut() {
        val text = ReceiptFormatter.build(receipt(name = "Fil\u00e9 de frango grelhado com batatas"), 32)
        // The tab and trailing newline are dropped rather than turned into spaces, and ã becomes
        // a.
        assertTrue(text.contains("CLIENTE:\nJoaoSilva\n"))
        // At 32 columns the name is cut to 21 chars: "2x " (3) plus "File de frango grelha" (21)
        // plus a space plus "R$25,00" (7) makes 32. 2 × 12.5 gives the 25,00.
        assertTrue(text, text.lines().contains("2x File de frango grelha R$25,00"))
    }
}
