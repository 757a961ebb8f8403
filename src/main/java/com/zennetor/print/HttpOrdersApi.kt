/*
 * Fetches a tenant's orders over HTTP on the IO dispatcher and turns the JSON reply into
 * RemoteOrder and RemoteOrderItem values. A non-blank bridge key selects the print webhook
 * endpoint with the key in the query string; otherwise the backoffice endpoint is used. A bearer
 * header is added whenever a token is given. Any non-2xx status throws, and a reply without an
 * "orders" array yields an empty list.
 */
package com.zennetor.print

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class HttpOrdersApi(
    private val baseUrl: String,
    private val tenantId: Int,
    private val bearerToken: String? = null,
    private val bridgeKey: String? = null
) : OrdersApi {
    private val tag = "HttpOrdersApi"

    override suspend fun listOrders(): List<RemoteOrder> = withContext(Dispatchers.IO) {
        val normalizedBase = baseUrl.trimEnd('/')
        val url = if (!bridgeKey.isNullOrBlank()) {
            URL("$normalizedBase/webhooks/print/orders?tenant_id=$tenantId&bridge_key=$bridgeKey")
        } else {
            URL("$normalizedBase/backoffice/orders?tenant_id=$tenantId")
        }
        // The URL is cut before "&bridge_key=" so the key itself is not written to the log.
        Log.i(tag, "GET ${url.toString().substringBefore("&bridge_key=")}")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
            if (!bearerToken.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $bearerToken")
            }
            setRequestProperty("Accept", "application/json")
        }

        conn.connect()
        val status = conn.responseCode
        Log.i(tag, "HTTP status=$status")
        // On a non-2xx status the connection is closed and the body is never read.
        if (status !in 200..299) {
            conn.disconnect()
            throw IllegalStateException("Erro ao listar pedidos: HTTP $status")
        }

        // The finally block disconnects even when reading the stream throws.
        val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
        Log.d(tag, "API body=${body.take(500)}")
        val root = JSONObject(body)
        // A missing "ok" counts as true, and false is only logged, so orders are still parsed.
        val ok = root.optBoolean("ok", true)
        if (!ok) {
            Log.w(tag, "Resposta com ok=false")
        }

        val ordersJson = root.optJSONArray("orders") ?: JSONArray()
        Log.i(tag, "orders count=${ordersJson.length()}")
        return@withContext (0 until ordersJson.length()).map { idx ->
            val item = ordersJson.getJSONObject(idx)
            val receipt = item.optString("receipt_text", "").trim()
            val itemsJson = item.optJSONArray("items") ?: JSONArray()
            // The id uses getLong, so a missing or non-numeric id throws and aborts the whole
            // list.
            RemoteOrder(
                id = item.getLong("id"),
                status = item.optString("status", if (receipt.isNotBlank()) "done" else ""),
                tenantName = item.optString("tenant_name", "ZENNETOR"),
                customerName = item.optJSONObject("customer")?.optString("name").orEmpty().ifBlank { "Cliente" },
                customerPhone = item.optJSONObject("customer")?.optString("phone", "") ?: "",
                addressText = item.optString("address_text", ""),
                paymentMethod = item.optString("payment_method", ""),
                checkoutNotes = item.optString("checkout_notes", ""),
                createdAt = item.optString("created_at", ""),
                receiptText = receipt,
                items = (0 until itemsJson.length()).map { i ->
                    val line = itemsJson.getJSONObject(i)
                    // Each field tries its main key, then an alternate, then a default: no
                    // item_name or name gives "Item", and no quantity or qty gives 1. A sector
                    // code outside 1..5, or a missing one (read as -1), becomes null, so 7 maps to
                    // null.
                    RemoteOrderItem(
                        itemName = line.optString("item_name", line.optString("name", "Item")),
                        quantity = line.optInt("quantity", line.optInt("qty", 1)),
                        unitPrice = line.optDouble("unit_price", line.optDouble("price", 0.0)),
                        sectorCode = line.optInt("sector_code", -1).takeIf { code -> code in 1..5 }
                    )
                }
            )
        }
    }
}
