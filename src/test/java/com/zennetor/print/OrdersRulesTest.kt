/*
 * Checks the order-side rules without the screen. It covers how HttpOrdersApi parses orders and
 * chooses its path, which orders OrderAutoPrintSync prints by status and sector, how
 * PrintedOrdersStore keys and resets its records, and how PrinterSettingsStore clamps the sector
 * and rewrites a legacy URL. sync() builds a new chain on every call, but the printed record
 * persists in the store between calls, as the second and third sync results show.
 */
package com.zennetor.print

import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class OrdersRulesTest : AppTest() {
    /**
     * A non-null bridge key selects the webhook path with bridge_key in the query. Null selects
     * the backoffice path, as the request assertions show.
     */
    private fun list(bridgeKey: String? = "k") = runBlocking { HttpOrdersApi(backend.url, 3, "token", bridgeKey).listOrders() }

    private fun sync(sector: Int = 1) = runBlocking {
        OrderAutoPrintSync(HttpOrdersApi(backend.url, 3), OrderCompletionPrinter(app, settings), PrintedOrdersStore(app), 3, sector)
            .syncAndPrintDoneOrders()
    }

    @Test
    fun ordersApiReadsAlternateKeysAndDefaults() {
        backend.body = orders(
            """{"id":5,"receipt_text":" R ","items":[{"name":"Suco","qty":2,"price":4.5,"sector_code":6},{}]}""",
            """{"id":6,"status":"pending","tenant_name":"Casa","customer":{"name":"Ana","phone":"1"},"items":[{"item_name":"Bife","quantity":3,"unit_price":20,"sector_code":5}]}""",
        )
        val (five, six) = list()
        // Order 5 shows the defaults: status done, tenant ZENNETOR, customer Cliente, receipt text
        // trimmed to R, and the empty item read as Item, quantity 1, price 0.0. Sector code 6
        // becomes null while order 6 keeps 5.
        assertEquals(RemoteOrder(5, "done", "ZENNETOR", "Cliente", "", "", "", "", "", "R",
            listOf(RemoteOrderItem("Suco", 2, 4.5, null), RemoteOrderItem("Item", 1, 0.0, null))), five)
        assertEquals(listOf(RemoteOrderItem("Bife", 3, 20.0, 5)), six.items)
        assertEquals("Ana" to "Casa", six.customerName to six.tenantName)
        assertEquals("/webhooks/print/orders?tenant_id=3&bridge_key=k", backend.requests.last())

        backend.body = orders("""{"status":"done"}""")
        // Without an id the order is not given a default, and parsing throws JSONException.
        assertThrows(JSONException::class.java) { list(bridgeKey = null) }
        assertEquals("/backoffice/orders?tenant_id=3", backend.requests.last())
    }

    @Test
    fun syncPrintsByStatusAndSector() {
        settings.savePrinterMac(printer.endpoint)
        backend.body = orders("""{"id":1,"status":"cancelled","receipt_text":"CANCELADO"}""", """{"id":2,"status":"done"}""")
        // The first sync on an empty store prints nothing. Both listed orders are only recorded,
        // so later syncs treat them as already seen.
        assertEquals(SyncResult(0, 2, 0), sync())
        backend.body = orders(
            """{"id":1,"status":"cancelled","receipt_text":"CANCELADO"}""",
            """{"id":6,"status":"cancelled","receipt_text":"CANCELADO"}""",
            """{"id":3,"status":"draft","items":[{"item_name":"A"}]}""",
            """{"id":4,"status":"DONE","items":[{"item_name":"Sem setor"},{"item_name":"Outro"}]}""",
            """{"id":5,"status":"done","items":[{"item_name":"Bar","sector_code":2},{"item_name":"X"}]}""",
        )
        // From the second list, the new cancelled order 6 prints its receipt text and order 4
        // prints although its status is DONE in capitals. Draft order 3 and the already seen order
        // 1 do not print.
        assertEquals(SyncResult(2, 1, 2), sync())
        idleUntil { printer.jobs.size == 2 }
        assertTrue(printer.text(0).contains("CANCELADO"))
        // With sector 1, order 4, whose items carry no sector, prints all of its items. Order 5 is
        // not printed under this sector.
        assertTrue(printer.text(1).contains("1x Sem setor") && printer.text(1).contains("1x Outro"))
        // With sector 2, only order 5 prints, and only Bar, the item coded 2.
        assertEquals(SyncResult(1, 3, 1), sync(sector = 2))
        idleUntil { printer.jobs.size == 3 }
        assertTrue(printer.text().contains("1x Bar") && !printer.text().contains("1x X"))
    }

    @Test
    fun printedOrdersAreKeptPerTenantUntilTheAppMarkerChanges() {
        val store = PrintedOrdersStore(app)
        store.ensureAppMarker("1.0-1-100")
        // Records are keyed by order and tenant, so order 42 counts as printed for tenant 3 but
        // not for tenant 4.
        store.markPrinted(42, 3)
        store.markBootstrapped()
        store.ensureAppMarker("1.0-1-100")
        assertTrue(store.wasPrinted(42, 3))
        assertFalse(store.wasPrinted(42, 4))
        // A different app marker clears both the printed records and the bootstrapped flag.
        // Repeating the same marker keeps them.
        store.ensureAppMarker("1.1-2-200")
        assertFalse(store.wasPrinted(42, 3) || store.isBootstrapped())
    }

    @Test
    fun settingsClampTheSectorAndMigrateTheLegacyUrl() {
        // Sector codes are clamped into 1..5: 7 reads back as 5, and 0 reads back as 1.
        settings.savePrinterSectorCode(7)
        assertEquals(5, settings.getPrinterSectorCode())
        settings.savePrinterSectorCode(0)
        assertEquals(1, settings.getPrinterSectorCode())
        settings.saveBackendBaseUrl("https://api.legacy-orders.example/v1")
        assertEquals("https://api.orders.example/v1", settings.getBackendBaseUrl())
        // The legacy host is rewritten when it is saved, not only when it is read, because the raw
        // preference also holds the new URL.
        assertEquals("https://api.orders.example/v1", app.getSharedPreferences("printer_settings", 0).getString("backend_base_url", null))
    }
}
