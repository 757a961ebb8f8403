/*
 * Drives the buttons and dialogs of PrintExampleActivity and checks what each one shows, requests
 * and stores. Settings saved before launch must come back into the fields and radios, and buttons
 * gated on Bluetooth must first ask for the connect and scan permissions. The pickers list paired,
 * discovered or USB devices in dialogs, which dialogItems reads and taps. The save and background
 * buttons must store the settings, start or stop AutoPrintForegroundService, and enqueue or cancel
 * the unique work. Devices come from Robolectric's Bluetooth and USB shadows.
 */
package com.zennetor.print

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ScreenTest : AppTest() {
    /**
     * The order matters, because the requested permissions are compared with this array as a list.
     */
    private val bluetooth = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    @Test
    fun openShowsSavedSettingsAndPollsTheBackend() {
        // A port that was bound and then released, so the status poll fails and the badge reads
        // OFFLINE.
        val closedPort = ServerSocket(0).use { it.localPort }
        settings.savePrinterMac(mac)
        settings.saveTenantId(7)
        settings.savePaperWidth(PaperWidth.MM80)
        settings.savePrinterSectorCode(3)
        settings.saveBackendBaseUrl("http://127.0.0.1:$closedPort")

        val activity = launch()
        val badge = activity.findViewById<TextView>(R.id.txtBridgeStatus)
        // The badge is filled in after a poll that does not finish within a single idle, so the
        // test waits for the text.
        idleUntil { badge.text.isNotEmpty() }

        assertEquals(mac, activity.input(R.id.inputPrinterMac).text.toString())
        assertEquals("7", activity.input(R.id.inputTenantId).text.toString())
        assertTrue(activity.findViewById<RadioButton>(R.id.radio80).isChecked)
        assertEquals(R.id.radioSector3, activity.findViewById<RadioGroup>(R.id.radioSector).checkedRadioButtonId)
        assertEquals("OFFLINE", badge.text.toString())
        val detail = activity.findViewById<TextView>(R.id.txtBridgeStatusDetail).text.toString()
        // The detail begins with the saved backend URL even when that URL cannot be reached.
        assertTrue(detail, detail.startsWith("URL: http://127.0.0.1:$closedPort\n"))
    }

    private fun PrintExampleActivity.input(id: Int) = findViewById<EditText>(id)

    /** The latest dialog's items, after picking the one at [pick] if given. */
    private fun dialogItems(pick: Int? = null): List<String> {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Items are read before the pick so the tap cannot affect what is returned.
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // Passing the adapter's own row view to performItemClick mimics a tap on row pick.
        pick?.let { list.performItemClick(list.adapter.getView(it, null, list), it, it.toLong()) }
        shadowOf(Looper.getMainLooper()).idle()
        return items
    }

    private fun bondedDevice(address: String, name: String) =
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).also { shadowOf(it).setName(name) }

    @Test
    fun permissionsButtonAsksForBluetoothAndSaysTheOutcome() {
        val activity = launch()
        activity.click(R.id.btnRequestPermissions)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(bluetooth.toList(), request.requestedPermissions.toList())
        // Simulates the system's answer, connect granted and scan denied, which leads to the
        // partial-denial toast.
        activity.onRequestPermissionsResult(request.requestCode, bluetooth, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Algumas permissões foram negadas", toast())

        // With both permissions already granted, the same button reports success.
        shadowOf(app).grantPermissions(*bluetooth)
        activity.click(R.id.btnRequestPermissions)
        assertEquals("Permissões liberadas", toast())
    }

    @Test
    fun pickersAskForPermissionsFirst() {
        for (button in listOf(R.id.btnPickPrinter, R.id.btnScanPrinter)) {
            // A new activity for each button, so lastRequestedPermission comes from that button's
            // click.
            val activity = launch()
            activity.click(button)
            assertEquals("Primeiro libere as permissões", toast())
            assertEquals(bluetooth.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        }
    }

    @Test
    fun pairedPrintersAreListedByNameAndThePickStored() {
        shadowOf(app).grantPermissions(*bluetooth)
        val activity = launch()
        activity.click(R.id.btnPickPrinter)
        assertEquals("Nenhuma impressora pareada encontrada", toast())

        // The devices are added Zeta first, but the dialog lists Alfa first, each entry as name
        // then address.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(bondedDevice(mac, "Zeta"), bondedDevice("AA:BB:CC:DD:EE:FF", "Alfa")))
        activity.click(R.id.btnPickPrinter)
        // Picking index 1 stores Zeta's address in the field and in the settings.
        assertEquals(listOf("Alfa\nAA:BB:CC:DD:EE:FF", "Zeta\n$mac"), dialogItems(pick = 1))
        assertEquals(mac, activity.input(R.id.inputPrinterMac).text.toString())
        assertEquals(mac, settings.getPrinterMac())
    }

    @Test
    fun scanListsBondedAndFoundDevicesOnceAndStoresThePick() {
        shadowOf(app).grantPermissions(*bluetooth)
        val activity = launch()
        activity.click(R.id.btnScanPrinter)
        // With the adapter off, the scan stops at this toast and no dialog opens.
        assertEquals("Ative o Bluetooth no celular", toast())

        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(bondedDevice(mac, "Balcao")))
        activity.click(R.id.btnScanPrinter)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // AA:BB:CC:DD:EE:FF is found twice and the bonded address once. The list holds each
        // address only once, with the bonded address first.
        for (address in listOf("AA:BB:CC:DD:EE:FF", mac, "AA:BB:CC:DD:EE:FF")) {
            app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bondedDevice(address, "Cozinha")))
        }
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Cozinha\n$mac", "Cozinha\nAA:BB:CC:DD:EE:FF"), dialogItems(pick = 1))
        assertEquals("AA:BB:CC:DD:EE:FF", settings.getPrinterMac())

        activity.click(R.id.btnScanPrinter)
        // Without a discovery-finished broadcast, the 15 s timeout ends the scan. It shows the
        // toast and leaves only the bonded device listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals("Scan finalizado por tempo.", toast())
        assertEquals(listOf("Cozinha\n$mac"), dialogItems())

        val screen = Robolectric.buildActivity(PrintExampleActivity::class.java).setup()
        screen.get().click(R.id.btnScanPrinter)
        val scanning = ShadowDialog.getLatestDialog()
        // Destroying the screen during a scan dismisses its dialog.
        screen.destroy()
        assertFalse(scanning.isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        // The same dialog is still the latest after 15 s, so the timeout opens nothing for a
        // destroyed screen.
        assertSame(scanning, ShadowDialog.getLatestDialog())
    }

    @Test
    fun usbPickFillsTheFieldWithoutStoringIt() {
        val activity = launch()
        activity.click(R.id.btnListUsb)
        assertEquals("Nenhum dispositivo USB conectado", toast())

        attachUsbPrinter(hasPermission = true)
        activity.click(R.id.btnListUsb)
        assertEquals(listOf("Printer\nvendorId=1208 productId=514"), dialogItems(pick = 0))
        // A USB pick only fills the field with USB:vendorId:productId. Nothing is stored until the
        // save button is pressed.
        assertEquals("USB:1208:514", activity.input(R.id.inputPrinterMac).text.toString())
        assertNull(settings.getPrinterMac())
    }

    @Test
    fun saveStoresTheSettingsAndStartsTheService() {
        val activity = launch()
        activity.click(R.id.btnSavePrinter)
        // An empty address is refused before anything is stored.
        assertEquals("Informe o MAC da impressora", toast())

        activity.input(R.id.inputPrinterMac).setText(" TCP:127.0.0.1:9100 ")
        activity.input(R.id.inputTenantId).setText("abc")
        activity.findViewById<RadioButton>(R.id.radio80).isChecked = true
        activity.findViewById<RadioGroup>(R.id.radioSector).check(R.id.radioSector4)
        activity.click(R.id.btnSavePrinter)
        assertEquals("Impressora salva. Auto impressão ativada", toast())
        // The address is trimmed before it is saved.
        assertEquals("TCP:127.0.0.1:9100", settings.getPrinterMac())
        assertEquals(PaperWidth.MM80 to 4, settings.getPaperWidth() to settings.getPrinterSectorCode())
        // The non-numeric tenant abc is stored as 1.
        assertEquals(1, settings.getTenantId())
        // With no URL or key entered, these defaults are what the settings return.
        assertEquals("https://api.orderbridge.example" to "YOUR_BRIDGE_KEY", settings.getBackendBaseUrl() to settings.getBridgeKey())
        assertTrue(settings.isAutoServiceEnabled())
        assertEquals(AutoPrintForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Save starts the foreground service but enqueues no unique work, unlike the background
        // button.
        assertTrue(uniqueWork().isEmpty())
    }

    @Test
    fun enableAndDisableBackgroundPrinting() {
        val activity = launch()
        activity.click(R.id.btnEnableBackground)
        // The background button also needs an address in the field.
        assertEquals("Selecione e salve a impressora primeiro", toast())

        activity.input(R.id.inputPrinterMac).setText(mac)
        activity.input(R.id.inputTenantId).setText("4")
        // It stores the field values, starts the service, enqueues the unique work, and then asks
        // for this package to be exempt from battery optimizations.
        activity.click(R.id.btnEnableBackground)
        assertEquals(mac to 4, settings.getPrinterMac() to settings.getTenantId())
        assertTrue(settings.isAutoServiceEnabled())
        assertEquals(AutoPrintForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork().single().state)
        val battery = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to "package:com.zennetor.print", battery.action to battery.dataString)

        // Disabling clears the auto-service flag but keeps the printer, and it stops the service.
        activity.click(R.id.btnDisableBackground)
        assertFalse(settings.isAutoServiceEnabled())
        assertEquals(mac, settings.getPrinterMac())
        assertEquals(AutoPrintForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Cancellation finishes on WorkManager's threads, so the test polls until the state
        // changes.
        idleUntil { uniqueWork().single().state == WorkInfo.State.CANCELLED }
    }

    @Test
    fun savedRadiosAreCheckedAgainWhenTheScreenReopens() {
        // Each pair is saved and then read back on a new launch, so every width and sector radio
        // is covered.
        for ((width, sector) in listOf(R.id.radio58 to R.id.radioSector1, R.id.radio80 to R.id.radioSector2,
            R.id.radio58 to R.id.radioSector3, R.id.radio80 to R.id.radioSector4, R.id.radio58 to R.id.radioSector5)) {
            val activity = launch()
            activity.input(R.id.inputPrinterMac).setText(mac)
            activity.findViewById<RadioButton>(width).isChecked = true
            activity.findViewById<RadioGroup>(R.id.radioSector).check(sector)
            activity.click(R.id.btnSavePrinter)
            val reopened = launch()
            assertTrue(reopened.findViewById<RadioButton>(width).isChecked)
            assertEquals(sector, reopened.findViewById<RadioGroup>(R.id.radioSector).checkedRadioButtonId)
        }
    }
}
