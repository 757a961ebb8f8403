package com.zennetor.print

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The app's start in Robolectric, its host here (not a test; the README's start command runs it):
 * opens the launcher activity with the backend URL setting from -Dbackend.url (and the printer
 * endpoint from -Dprinter), runs the main looper through a few status polls, presses the buttons
 * named in -Dpress (ids, comma-separated) and prints what the screen shows.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        System.getProperty("backend.url")?.let { settings.saveBackendBaseUrl(it) }
        System.getProperty("printer")?.let { settings.savePrinterMac(it) }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(activityClass, launch).setup().get()
        val badge = screen.findViewById<TextView>(R.id.txtBridgeStatus)
        idleUntil { badge.background != null }
        repeat(2) {
            // Each poll, 10 s apart, paints the badge anew.
            val painted = badge.background
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            idleUntil { badge.background !== painted }
        }
        for (button in System.getProperty("press", "").split(",").filter { it.isNotBlank() }) {
            val shown = ShadowToast.shownToastCount()
            screen.findViewById<View>(app.resources.getIdentifier(button, "id", app.packageName)).performClick()
            idleUntil { ShadowToast.shownToastCount() > shown }
            println("$button: ${toast()}")
        }
        fun text(id: Int) = screen.findViewById<TextView>(id).text
        val sector = screen.findViewById<RadioGroup>(R.id.radioSector).checkedRadioButtonId
        println("""
            |Status: ${badge.text}
            |${text(R.id.txtBridgeStatusDetail)}
            |Impressora: ${text(R.id.inputPrinterMac)}
            |Tenant: ${text(R.id.inputTenantId)}
            |Papel: ${if (screen.findViewById<RadioButton>(R.id.radio80).isChecked) "80 mm" else "58 mm"}
            |Setor: ${screen.findViewById<RadioButton>(sector).text}""".trimMargin())
    }
}
