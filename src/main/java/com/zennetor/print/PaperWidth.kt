/*
 * Maps each supported paper width to its column count and display label.
 */
package com.zennetor.print

enum class PaperWidth(val columns: Int, val label: String) {
    MM58(columns = 32, label = "58 mm (32 colunas)"),
    MM80(columns = 48, label = "80 mm (48 colunas)")
}
