/*
 * Runs one screen that sets up a receipt printer and background auto-printing, then tests them.
 * Settings go from the views into settingsStore when Save or Enable is tapped, and come back into
 * the views in onCreate. orderPrinter, completionUseCase and the sync objects built on each tap
 * all read from that store, so the width and sector must be saved before a print call uses them. A
 * Bluetooth printer is picked either from the bonded list or through a discovery scan.
 * startFullScan starts the scan's receiver, progress dialog and timeout together, and
 * finishDiscovery tears them down together. A coroutine loop checks the backend every ten seconds
 * and paints an online/offline badge.
 */
package com.zennetor.print

import android.Manifest
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrintExampleActivity : AppCompatActivity() {

    /**
     * These are created in onCreate in dependency order, so reading any of them before onCreate
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var settingsStore: PrinterSettingsStore
    private lateinit var orderPrinter: OrderCompletionPrinter
    private lateinit var completionUseCase: OrderCompletionUseCase

    private lateinit var inputMac: EditText
    private lateinit var inputTenantId: EditText
    private lateinit var radio58: RadioButton
    private lateinit var radio80: RadioButton
    private lateinit var radioSector: RadioGroup
    private lateinit var txtBridgeStatus: TextView
    private lateinit var txtBridgeStatusDetail: TextView

    /**
     * Holds the running status-polling coroutine, so a restart cancels the previous loop instead
     * of stacking a second one.
     */
    private var statusJob: Job? = null

    /**
     * Main-looper handler used only to post and remove the scan timeout, so the timeout runs on
     * the UI thread, where it touches the dialog.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null only while a scan is in progress; dismissScanDialog clears it.
     */
    private var discoveryDialog: ProgressDialog? = null
    /**
     * Keyed by MAC address, so a device seen both in the bonded set and in repeated ACTION_FOUND
     * broadcasts appears once. Insertion order keeps bonded devices ahead of newly found ones in
     * the picker.
     */
    private val discoveredDevices = linkedMapOf<String, BluetoothDevice>()
    /**
     * Tracks whether bluetoothReceiver is registered, so cleanupReceiver unregisters at most once
     * per registration.
     */
    private var receiverRegistered = false

    /**
     * Result of one reachability check: the online flag plus the text shown under the badge.
     */
    private data class BridgeStatus(val online: Boolean, val detail: String)

    /**
     * Fires 15 seconds after discovery starts if ACTION_DISCOVERY_FINISHED has not already ended
     * the scan. finishDiscovery removes it, so it cannot fire after the scan is over.
     */
    private val discoveryTimeoutRunnable = Runnable {
        finishDiscovery("Scan finalizado por tempo.")
    }

    /**
     * Registered as a property initializer because activity-result launchers must be registered
     * before the activity reaches STARTED. The toast only reports the outcome, and the click
     * handlers re-check permissions on the next tap. An empty result map counts as granted, since
     * all on an empty collection is true.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val granted = result.values.all { it }
            if (granted) {
                Toast.makeText(this, "Permissões liberadas", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Algumas permissões foram negadas", Toast.LENGTH_LONG).show()
            }
        }

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    // API 33 added the type-safe getParcelableExtra overload; older releases only
                    // have the untyped one, now deprecated.
                    val device = if (Build.VERSION.SDK_INT >= 33) {
                        intent.getParcelableExtra(
                            BluetoothDevice.EXTRA_DEVICE,
                            BluetoothDevice::class.java,
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    }
                    // Devices without an address are dropped, and a MAC that is found again
                    // overwrites its earlier entry.
                    device?.address?.let { mac -> discoveredDevices[mac] = device }
                }

                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    // A null message means no toast, so the natural end of discovery only shows
                    // the device list.
                    finishDiscovery(null)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_print_example)

        // Construction order matters because each object takes the previous one.
        settingsStore = PrinterSettingsStore(this)
        orderPrinter = OrderCompletionPrinter(this, settingsStore)
        completionUseCase = OrderCompletionUseCase(orderPrinter)

        inputMac = findViewById(R.id.inputPrinterMac)
        inputTenantId = findViewById(R.id.inputTenantId)
        radio58 = findViewById(R.id.radio58)
        radio80 = findViewById(R.id.radio80)
        radioSector = findViewById(R.id.radioSector)
        txtBridgeStatus = findViewById(R.id.txtBridgeStatus)
        txtBridgeStatusDetail = findViewById(R.id.txtBridgeStatusDetail)
        val btnRequestPermissions = findViewById<Button>(R.id.btnRequestPermissions)
        val btnPickPrinter = findViewById<Button>(R.id.btnPickPrinter)
        val btnScanPrinter = findViewById<Button>(R.id.btnScanPrinter)
        val btnListUsb = findViewById<Button>(R.id.btnListUsb)
        val btnSaveMac = findViewById<Button>(R.id.btnSavePrinter)
        val btnTestPrinter = findViewById<Button>(R.id.btnTestPrinter)
        val btnConcludeOrder = findViewById<Button>(R.id.btnConcludeOrder)
        val btnSyncDoneOrders = findViewById<Button>(R.id.btnSyncDoneOrders)
        val btnEnableBackground = findViewById<Button>(R.id.btnEnableBackground)
        val btnDisableBackground = findViewById<Button>(R.id.btnDisableBackground)

        // Fields are filled from saved settings before any button can be tapped, so Save with
        // untouched inputs writes back the same MAC and tenant.
        inputMac.setText(settingsStore.getPrinterMac().orEmpty())
        inputTenantId.setText(settingsStore.getTenantId().toString())
        applySavedPaperWidth()
        applySavedSector()
        ensureInstallMarker()
        // This runs on every creation, including after configuration changes, so the service start
        // and the status loop restart each time; startBridgeStatusLoop cancels any earlier loop
        // first.
        ensureAutoServiceRunningIfConfigured()
        startBridgeStatusLoop()

        btnRequestPermissions.setOnClickListener {
            requestBluetoothPermissions()
        }

        btnPickPrinter.setOnClickListener {
            // Both the picker and the scan need the Bluetooth permissions. Without them the tap
            // only requests them, and the user must tap again.
            if (!hasBluetoothPermissions()) {
                Toast.makeText(this, "Primeiro libere as permissões", Toast.LENGTH_SHORT).show()
                requestBluetoothPermissions()
                return@setOnClickListener
            }
            showPairedPrintersPicker()
        }

        btnScanPrinter.setOnClickListener {
            if (!hasBluetoothPermissions()) {
                Toast.makeText(this, "Primeiro libere as permissões", Toast.LENGTH_SHORT).show()
                requestBluetoothPermissions()
                return@setOnClickListener
            }
            startFullScan()
        }

        btnListUsb.setOnClickListener {
            showUsbDevicesPicker()
        }

        btnSaveMac.setOnClickListener {
            // Trimmed so surrounding spaces are not stored. A blank field blocks saving every
            // other setting too.
            val mac = inputMac.text.toString().trim()
            if (mac.isBlank()) {
                Toast.makeText(this, "Informe o MAC da impressora", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            settingsStore.savePrinterMac(mac)
            settingsStore.savePaperWidth(selectedPaperWidth())
            settingsStore.saveBackendBaseUrl("https://api.orderbridge.example")
            // A tenant id that is not an integer falls back to 1: "12" saves 12, while "12a" or an
            // empty field saves 1.
            settingsStore.saveTenantId(inputTenantId.text.toString().toIntOrNull() ?: 1)
            settingsStore.saveBridgeKey("YOUR_BRIDGE_KEY")
            settingsStore.savePrinterSectorCode(selectedSectorCode())
            settingsStore.saveAutoServiceEnabled(true)

            // Save starts only the foreground service. The scheduler is started by the Enable
            // button, or by ensureAutoServiceRunningIfConfigured on the next creation.
            AutoPrintForegroundService.start(this)
            // Restarted so the badge is checked at once against the newly saved base URL and key,
            // without waiting out the current delay.
            startBridgeStatusLoop()
            Toast.makeText(this, "Impressora salva. Auto impressão ativada", Toast.LENGTH_SHORT).show()
        }

        btnTestPrinter.setOnClickListener {
            // The width is saved first, so the test page uses the radio selection now on screen
            // rather than the last saved one.
            settingsStore.savePaperWidth(selectedPaperWidth())
            // runCatching turns a printer exception into a toast instead of letting it escape the
            // click handler.
            runCatching {
                val ok = orderPrinter.printTestPage()
                // A false result is reported to the user as a missing MAC.
                if (!ok) {
                    Toast.makeText(this, "Salve o MAC antes de testar", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Teste enviado para impressora", Toast.LENGTH_SHORT).show()
                }
            }.onFailure {
                Toast.makeText(this, "Erro no teste: ${it.message}", Toast.LENGTH_LONG).show()
            }
        }

        btnConcludeOrder.setOnClickListener {
            settingsStore.savePaperWidth(selectedPaperWidth())
            // Fixed sample order: two items at 15.0 and one at 8.0, which comes to 38.0 in total.
            val receipt = ReceiptData(
                orderNumber = "102",
                customerName = "João",
                items = listOf(
                    ReceiptItem(name = "Galeto", quantity = 2, unitPrice = 15.0),
                    ReceiptItem(name = "Coca-Cola", quantity = 1, unitPrice = 8.0),
                ),
            )

            runCatching {
                val ok = completionUseCase.onOrderCompleted(receipt)
                if (!ok) {
                    Toast.makeText(this, "Pedido concluído, mas sem impressora configurada", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Pedido concluído e impresso automaticamente", Toast.LENGTH_SHORT).show()
                }
            }.onFailure {
                Toast.makeText(this, "Pedido concluído, erro na impressão: ${it.message}", Toast.LENGTH_LONG).show()
            }
        }

        btnSyncDoneOrders.setOnClickListener {
            settingsStore.savePaperWidth(selectedPaperWidth())
            // lifecycleScope cancels this coroutine if the activity is destroyed mid-sync, and the
            // toasts run on the main dispatcher that lifecycleScope uses.
            lifecycleScope.launch {
                runCatching {
                    // The api and sync objects are rebuilt on every tap from the current settings,
                    // so a changed URL, tenant or sector takes effect immediately.
                    val api = HttpOrdersApi(
                        baseUrl = settingsStore.getBackendBaseUrl(),
                        tenantId = settingsStore.getTenantId(),
                        bridgeKey = settingsStore.getBridgeKey(),
                    )
                    val sync = OrderAutoPrintSync(
                        ordersApi = api,
                        orderPrinter = orderPrinter,
                        printedOrdersStore = PrintedOrdersStore(this@PrintExampleActivity),
                        tenantId = settingsStore.getTenantId(),
                        printerSectorCode = settingsStore.getPrinterSectorCode(),
                    )
                    // Its result feeds the toast counts: printedCount for orders printed now and
                    // skippedAlreadyPrinted for orders left out.
                    sync.syncAndPrintDoneOrders()
                }.onSuccess { result ->
                    Toast.makeText(
                        this@PrintExampleActivity,
                        "Impresso: ${result.printedCount} | já impresso: ${result.skippedAlreadyPrinted}",
                        Toast.LENGTH_LONG,
                    ).show()
                }.onFailure {
                    Toast.makeText(
                        this@PrintExampleActivity,
                        "Erro no sync: ${it.message}",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }

        // Same settings writes as Save, plus the periodic scheduler and the battery-optimization
        // prompt.
        btnEnableBackground.setOnClickListener {
            val mac = inputMac.text.toString().trim()
            if (mac.isBlank()) {
                Toast.makeText(this, "Selecione e salve a impressora primeiro", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            settingsStore.savePrinterMac(mac)
            settingsStore.savePaperWidth(selectedPaperWidth())
            settingsStore.saveBackendBaseUrl("https://api.orderbridge.example")
            settingsStore.saveTenantId(inputTenantId.text.toString().toIntOrNull() ?: 1)
            settingsStore.saveBridgeKey("YOUR_BRIDGE_KEY")
            settingsStore.savePrinterSectorCode(selectedSectorCode())
            settingsStore.saveAutoServiceEnabled(true)

            AutoPrintForegroundService.start(this)
            OrderAutoPrintScheduler.start(
                context = this,
                baseUrl = settingsStore.getBackendBaseUrl(),
                tenantId = settingsStore.getTenantId(),
                bridgeKey = settingsStore.getBridgeKey(),
            )
            requestDisableBatteryOptimization()
            startBridgeStatusLoop()
            Toast.makeText(
                this,
                "Serviço em segundo plano ativado",
                Toast.LENGTH_LONG,
            ).show()
        }

        btnDisableBackground.setOnClickListener {
            // The flag is cleared first so ensureAutoServiceRunningIfConfigured does not restart
            // the service and scheduler on the next creation. The saved MAC is kept.
            settingsStore.saveAutoServiceEnabled(false)
            AutoPrintForegroundService.stop(this)
            OrderAutoPrintScheduler.stop(this)
            Toast.makeText(this, "Serviço em segundo plano desativado", Toast.LENGTH_LONG).show()
        }
    }

    override fun onDestroy() {
        // The status loop is cancelled explicitly; lifecycleScope would also cancel it once the
        // lifecycle reaches DESTROYED.
        statusJob?.cancel()
        super.onDestroy()
        // Removing the timeout, dismissing the dialog and unregistering the receiver stop a scan
        // in progress from calling back into a destroyed activity or keeping its window and
        // receiver alive.
        mainHandler.removeCallbacks(discoveryTimeoutRunnable)
        dismissScanDialog()
        cleanupReceiver()
    }

    private fun startBridgeStatusLoop() {
        statusJob?.cancel()
        statusJob = lifecycleScope.launch {
            // isActive lets cancel end the loop between rounds. delay is also a cancellation
            // point, so cancelling during the wait ends the loop at once.
            while (isActive) {
                // Settings are re-read on every round, so changes saved by the buttons show up
                // within one ten-second interval.
                val baseUrl = settingsStore.getBackendBaseUrl()
                val tenantId = settingsStore.getTenantId()
                val bridgeKey = settingsStore.getBridgeKey()
                val status = checkBridgeConnection(baseUrl, tenantId, bridgeKey)
                renderBridgeStatus(status, baseUrl)
                delay(10_000)
            }
        }
    }

    private suspend fun checkBridgeConnection(
        baseUrl: String,
        tenantId: Int,
        bridgeKey: String,
    ): BridgeStatus = withContext(Dispatchers.IO) {
        // Any exception from building the client or listing orders counts as offline. The
        // exception's message becomes the detail text, or its class name when it has no message. A
        // successful listOrders call is the only sign of being online, and its result is
        // discarded.
        runCatching {
            val api = HttpOrdersApi(
                baseUrl = baseUrl,
                tenantId = tenantId,
                bridgeKey = bridgeKey,
            )
            api.listOrders()
            BridgeStatus(online = true, detail = "Conectado com a VPS")
        }.getOrElse { error ->
            BridgeStatus(online = false, detail = error.message ?: error.javaClass.simpleName)
        }
    }

    private fun renderBridgeStatus(status: BridgeStatus, baseUrl: String) {
        // A fresh drawable is built each round. The corner radius is far larger than any badge
        // height, so the ends are fully rounded.
        txtBridgeStatus.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 999f
            setColor(
                if (status.online) Color.parseColor("#16A34A") else Color.parseColor("#DC2626"),
            )
        }
        txtBridgeStatus.text = if (status.online) "ONLINE" else "OFFLINE"
        // Two lines: the URL that was polled, then the status detail.
        txtBridgeStatusDetail.text = "URL: $baseUrl\n${status.detail}"
    }

    private fun applySavedPaperWidth() {
        when (settingsStore.getPaperWidth()) {
            PaperWidth.MM58 -> radio58.isChecked = true
            PaperWidth.MM80 -> radio80.isChecked = true
        }
    }

    /**
     * Anything other than an explicit 80 mm selection, including no selection, maps to MM58.
     */
    private fun selectedPaperWidth(): PaperWidth {
        return if (radio80.isChecked) PaperWidth.MM80 else PaperWidth.MM58
    }

    private fun selectedSectorCode(): Int {
        // Maps the checked radio to a sector code from 1 to 5. When nothing is checked,
        // checkedRadioButtonId is -1 and the code defaults to 1, the same as radioSector1.
        return when (radioSector.checkedRadioButtonId) {
            R.id.radioSector2 -> 2
            R.id.radioSector3 -> 3
            R.id.radioSector4 -> 4
            R.id.radioSector5 -> 5
            else -> 1
        }
    }

    private fun applySavedSector() {
        // Inverse of selectedSectorCode: a stored code outside 2..5, say 0 or 7, selects sector 1,
        // so the next save writes 1.
        when (settingsStore.getPrinterSectorCode()) {
            2 -> radioSector.check(R.id.radioSector2)
            3 -> radioSector.check(R.id.radioSector3)
            4 -> radioSector.check(R.id.radioSector4)
            5 -> radioSector.check(R.id.radioSector5)
            else -> radioSector.check(R.id.radioSector1)
        }
    }

    private fun bluetoothPermissions(): Array<String> {
        // From API 31, Bluetooth uses the runtime permissions CONNECT and SCAN. Before that, the
        // install-time BLUETOOTH and BLUETOOTH_ADMIN are requested together with fine location,
        // which older releases require for discovery results.
        return if (Build.VERSION.SDK_INT >= 31) {
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
            )
        } else {
            arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION,
            )
        }
    }

    private fun hasBluetoothPermissions(): Boolean {
        // Every permission must be granted; one missing permission makes the check fail.
        return bluetoothPermissions().all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requestBluetoothPermissions() {
        permissionLauncher.launch(bluetoothPermissions())
    }

    private fun ensureAutoServiceRunningIfConfigured() {
        // Both a non-blank saved MAC and the enabled flag are needed. Disable clears only the
        // flag, so the MAC alone never restarts the service.
        val hasMac = !settingsStore.getPrinterMac().isNullOrBlank()
        if (hasMac && settingsStore.isAutoServiceEnabled()) {
            AutoPrintForegroundService.start(this)
            OrderAutoPrintScheduler.start(
                context = this,
                baseUrl = settingsStore.getBackendBaseUrl(),
                tenantId = settingsStore.getTenantId(),
                bridgeKey = settingsStore.getBridgeKey(),
            )
        }
    }

    private fun ensureInstallMarker() {
        val printedStore = PrintedOrdersStore(this)
        // The marker joins version name, version code and last update time, for example
        // 1.4-14-<lastUpdateTime>, so each update or reinstall of the package gives a new value.
        // If the package lookup throws, the package name is used instead.
        val appMarker = runCatching {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = pInfo.versionName
            val versionCode = PackageInfoCompat.getLongVersionCode(pInfo)
            val installStamp = pInfo.lastUpdateTime
            "$versionName-$versionCode-$installStamp"
        }.getOrElse {
            packageName
        }
        printedStore.ensureAppMarker(appMarker)
    }

    private fun requestDisableBatteryOptimization() {
        // Returns early when the app is already exempt, so the system prompt appears only while it
        // is not.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        // If the settings screen cannot be started, the exception is swallowed and the prompt is
        // simply left out.
        runCatching {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        }
    }

    private fun showUsbDevicesPicker() {
        val manager = getSystemService(USB_SERVICE) as UsbManager
        // Only the map's values are used, and this list's order fixes the index that the dialog's
        // which argument points into.
        val devices = manager.deviceList.values.toList()

        if (devices.isEmpty()) {
            Toast.makeText(this, "Nenhum dispositivo USB conectado", Toast.LENGTH_LONG).show()
            return
        }

        val labels = devices.map { device ->
            val name = device.productName ?: device.deviceName ?: "USB"
            "$name\nvendorId=${device.vendorId} productId=${device.productId}"
        }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("Selecionar impressora USB")
            .setItems(labels) { _, which ->
                val chosen = devices[which]
                // The endpoint string replaces the MAC in the input field; for example, vendorId
                // 1155 and productId 22304 give USB:1155:22304. Unlike the Bluetooth picker, it is
                // not saved until Save or Enable is tapped.
                val endpoint = "USB:${chosen.vendorId}:${chosen.productId}"
                inputMac.setText(endpoint)
                Toast.makeText(this, "USB selecionada: $endpoint", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * MissingPermission is suppressed because the only caller checks hasBluetoothPermissions
     * first.
     */
    @Suppress("MissingPermission")
    private fun showPairedPrintersPicker() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            Toast.makeText(this, "Bluetooth não disponível neste aparelho", Toast.LENGTH_LONG).show()
            return
        }

        // bondedDevices may be null, which orEmpty treats as no devices. Devices are sorted by
        // name, or by address when the name is null.
        val paired = adapter.bondedDevices?.sortedBy { it.name ?: it.address }.orEmpty()
        if (paired.isEmpty()) {
            Toast.makeText(this, "Nenhuma impressora pareada encontrada", Toast.LENGTH_LONG).show()
            return
        }
        showDevicesDialog(paired)
    }

    @Suppress("MissingPermission")
    private fun startFullScan() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            Toast.makeText(this, "Bluetooth não disponível", Toast.LENGTH_LONG).show()
            return
        }
        // Discovery cannot run while the adapter is off, so the scan stops here before anything is
        // registered.
        if (!adapter.isEnabled) {
            Toast.makeText(this, "Ative o Bluetooth no celular", Toast.LENGTH_LONG).show()
            return
        }

        // The list is seeded with bonded devices, so paired printers appear even if they are not
        // discoverable during the scan.
        discoveredDevices.clear()
        val bonded = adapter.bondedDevices
        for (item in bonded) {
            discoveredDevices[item.address] = item
        }

        // Drops any receiver left from an earlier scan before registering again, keeping
        // receiverRegistered in step with a single registration.
        cleanupReceiver()

        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 a runtime-registered receiver must declare its export state, and system
            // broadcasts still reach a not-exported receiver.
            registerReceiver(bluetoothReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(bluetoothReceiver, filter)
        }
        receiverRegistered = true

        // A discovery already in progress is cancelled, so startDiscovery begins a fresh scan.
        if (adapter.isDiscovering) {
            adapter.cancelDiscovery()
        }
        val started = adapter.startDiscovery()
        // If discovery cannot start, finishDiscovery still tears down the receiver and shows
        // whatever bonded devices were seeded.
        if (!started) {
            finishDiscovery("Não foi possível iniciar o scan")
            return
        }

        // Not cancelable, so the scan can only end through ACTION_DISCOVERY_FINISHED or the
        // timeout.
        discoveryDialog = ProgressDialog(this).apply {
            setMessage("Escaneando dispositivos Bluetooth... aguarde")
            setCancelable(false)
            show()
        }

        // Caps the scan at 15 seconds.
        mainHandler.postDelayed(discoveryTimeoutRunnable, 15_000)
    }

    @Suppress("MissingPermission")
    private fun finishDiscovery(message: String?) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Cancellation is wrapped because cancelDiscovery can throw, for instance
        // SecurityException without the scan permission, and the teardown below must still run.
        runCatching {
            if (adapter?.isDiscovering == true) {
                adapter.cancelDiscovery()
            }
        }

        // Removing the timeout and unregistering the receiver stop the other trigger, broadcast or
        // timeout, from ending the same scan again.
        mainHandler.removeCallbacks(discoveryTimeoutRunnable)
        dismissScanDialog()
        cleanupReceiver()

        if (!message.isNullOrBlank()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }

        // The list is shown even when empty; showDevicesDialog turns that case into a toast.
        showDevicesDialog(discoveredDevices.values.toList())
    }

    private fun cleanupReceiver() {
        if (receiverRegistered) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The failure is ignored, and the flag is cleared either way.
            runCatching { unregisterReceiver(bluetoothReceiver) }
            receiverRegistered = false
        }
    }

    private fun dismissScanDialog() {
        // Does nothing when no dialog is showing, so onDestroy and finishDiscovery can both call
        // it.
        discoveryDialog?.dismiss()
        discoveryDialog = null
    }

    @Suppress("MissingPermission")
    private fun showDevicesDialog(devices: List<BluetoothDevice>) {
        if (devices.isEmpty()) {
            Toast.makeText(this, "Nenhum dispositivo encontrado", Toast.LENGTH_LONG).show()
            return
        }

        val labels = devices.map { device ->
            val name = device.name ?: "Sem nome"
            "$name\n${device.address}"
        }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("Selecionar impressora Bluetooth")
            .setItems(labels) { _, which ->
                val chosen = devices[which]
                // Picking a Bluetooth device saves its address at once, while width, sector and
                // the service flag are saved only by Save or Enable.
                inputMac.setText(chosen.address)
                settingsStore.savePrinterMac(chosen.address)
                Toast.makeText(
                    this,
                    "Impressora selecionada: ${chosen.name ?: chosen.address}",
                    Toast.LENGTH_SHORT,
                ).show()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
