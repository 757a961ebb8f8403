package com.zennetor.print

import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreenTest : AppTest() {
    @Test
    fun openShowsSavedSettingsAndPollsTheBackend() {
        val closedPort = ServerSocket(0).use { it.localPort }
        settings.savePrinterMac("00:11:22:33:44:55")
        settings.saveTenantId(7)
        settings.savePaperWidth(PaperWidth.MM80)
        settings.savePrinterSectorCode(3)
        settings.saveBackendBaseUrl("http://127.0.0.1:$closedPort")

        val activity = launch()
        val badge = activity.findViewById<TextView>(R.id.txtBridgeStatus)
        idleUntil { badge.text.isNotEmpty() }

        assertEquals("00:11:22:33:44:55", activity.findViewById<EditText>(R.id.inputPrinterMac).text.toString())
        assertEquals("7", activity.findViewById<EditText>(R.id.inputTenantId).text.toString())
        assertTrue(activity.findViewById<RadioButton>(R.id.radio80).isChecked)
        assertEquals(R.id.radioSector3, activity.findViewById<RadioGroup>(R.id.radioSector).checkedRadioButtonId)
        assertEquals("OFFLINE", badge.text.toString())
        val detail = activity.findViewById<TextView>(R.id.txtBridgeStatusDetail).text.toString()
        assertTrue(detail, detail.startsWith("URL: http://127.0.0.1:$closedPort\n"))
    }
}
