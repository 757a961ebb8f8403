/*
 * Reads and writes printer and backend settings in the printer_settings preferences, with a
 * default whenever a key is absent. The printer address field holds the whole endpoint string that
 * OrderCompletionPrinter routes by prefix. Reads also normalize values: unknown paper widths fall
 * back to MM58, sector codes are clamped, and an old backend domain is rewritten and saved.
 */
package com.zennetor.print

import android.content.Context
import android.content.SharedPreferences

class PrinterSettingsStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("printer_settings", Context.MODE_PRIVATE)

    fun savePrinterMac(address: String) {
        prefs.edit().putString(KEY_PRINTER_MAC, address).apply()
    }

    /**
     * Returns null when nothing is saved, which makes every print call in OrderCompletionPrinter
     * return false.
     */
    fun getPrinterMac(): String? = prefs.getString(KEY_PRINTER_MAC, null)

    fun savePaperWidth(paperWidth: PaperWidth) {
        prefs.edit().putString(KEY_PAPER_WIDTH, paperWidth.name).apply()
    }

    fun getPaperWidth(): PaperWidth {
        // A stored name that matches no enum constant makes valueOf throw, and runCatching turns
        // that into MM58.
        val raw = prefs.getString(KEY_PAPER_WIDTH, PaperWidth.MM58.name) ?: PaperWidth.MM58.name
        return runCatching { PaperWidth.valueOf(raw) }.getOrDefault(PaperWidth.MM58)
    }

    fun saveAutoServiceEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_SERVICE_ENABLED, enabled).apply()
    }

    fun isAutoServiceEnabled(): Boolean = prefs.getBoolean(KEY_AUTO_SERVICE_ENABLED, false)

    fun saveBackendBaseUrl(value: String) {
        prefs.edit().putString(KEY_BACKEND_BASE_URL, value).apply()
    }

    fun getBackendBaseUrl(): String {
        val saved = prefs.getString(KEY_BACKEND_BASE_URL, DEFAULT_BACKEND_BASE_URL) ?: DEFAULT_BACKEND_BASE_URL
        // Troca o domínio antigo pelo atual e salva o valor migrado.
        if (saved.contains("api.legacy-orders.example")) {
            val migrated = saved.replace("api.legacy-orders.example", "api.orders.example")
            saveBackendBaseUrl(migrated)
            return migrated
        }
        return saved
    }

    fun saveTenantId(value: Int) {
        prefs.edit().putInt(KEY_TENANT_ID, value).apply()
    }

    /**
     * Defaults to tenant 1 when none is saved.
     */
    fun getTenantId(): Int = prefs.getInt(KEY_TENANT_ID, DEFAULT_TENANT_ID)

    fun saveBridgeKey(value: String) {
        prefs.edit().putString(KEY_BRIDGE_KEY, value).apply()
    }

    fun getBridgeKey(): String = prefs.getString(KEY_BRIDGE_KEY, DEFAULT_BRIDGE_KEY) ?: DEFAULT_BRIDGE_KEY

    fun savePrinterSectorCode(value: Int) {
        // The code is clamped to 1..5 on both write and read, so 9 is stored as 5 and 0 as 1.
        prefs.edit().putInt(KEY_PRINTER_SECTOR_CODE, value.coerceIn(1, 5)).apply()
    }

    fun getPrinterSectorCode(): Int = prefs.getInt(KEY_PRINTER_SECTOR_CODE, 1).coerceIn(1, 5)

    companion object {
        private const val KEY_PRINTER_MAC = "printer_mac"
        private const val KEY_PAPER_WIDTH = "paper_width"
        private const val KEY_AUTO_SERVICE_ENABLED = "auto_service_enabled"
        private const val KEY_BACKEND_BASE_URL = "backend_base_url"
        private const val KEY_TENANT_ID = "tenant_id"
        private const val KEY_BRIDGE_KEY = "bridge_key"
        private const val KEY_PRINTER_SECTOR_CODE = "printer_sector_code"
        private const val DEFAULT_BACKEND_BASE_URL = "https://api.orders.example"
        private const val DEFAULT_TENANT_ID = 1
        private const val DEFAULT_BRIDGE_KEY = "YOUR_BRIDGE_KEY"
    }
}
