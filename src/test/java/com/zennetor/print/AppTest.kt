/*
 * Gives every Robolectric test in the package the same setup: the real application, its
 * PrinterSettingsStore, a TCP printer and an HTTP orders backend, both bound to free ports on
 * 127.0.0.1. Before each test, the WorkManager and androidx.startup singletons are cleared and the
 * startup provider runs again, so WorkManager is built the way the app builds it. After each test,
 * the printer socket and the HTTP server are closed. The click helper idles the main looper once.
 * idleUntil keeps idling it for results that come back from the fake servers' threads or from
 * WorkManager's executors.
 */
package com.zennetor.print

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.sun.net.httpserver.HttpServer
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Collections
import java.util.UUID
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Shared set-up: the app as it starts (WorkManager through androidx.startup), a printer and a backend on this machine. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * These initializers run once per test, because JUnit creates a new instance for each test
     * method, so every test gets its own printer and backend.
     */
    val app: Application = RuntimeEnvironment.getApplication()
    val settings = PrinterSettingsStore(app)
    val printer = FakePrinter()
    val backend = FakeBackend()

    @Before
    fun startApp() {
        // WorkManager and androidx.startup keep their singletons between tests in one sandbox.
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            // Clearing both static fields lets the startup provider below create WorkManager again
            // for this test's application.
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // With its instance cleared, setting up InitializationProvider under the applicationId
        // plus ".androidx-startup" authority runs the app's startup initializers again, as a fresh
        // process start would.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zennetor.print.androidx-startup")
    }

    @After
    fun stop() {
        // Closing the server socket makes the printer thread's accept fail, which ends its loop.
        // stop(0) shuts the HTTP server without a grace delay.
        printer.close()
        backend.server.stop(0)
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views and
     * listeners exist when this returns.
     */
    fun launch(): PrintExampleActivity = Robolectric.buildActivity(PrintExampleActivity::class.java).setup().get()

    /**
     * A single idle runs only work already posted to the main looper. Results that come from other
     * threads need idleUntil.
     */
    fun PrintExampleActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Blocks on the future. The list is empty when nothing has been enqueued under this unique
     * name.
     */
    fun uniqueWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("zennetor_auto_print_done_orders").get()

    /**
     * Null when no toast has been shown yet in this sandbox.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Runs the main looper until [done] holds, for work that other threads hand back to it. */
    fun idleUntil(done: () -> Boolean) {
        // Gives up after 10 s of wall time. Each pass idles the looper and then sleeps 10 ms so
        // that other threads can make progress.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    val mac = "00:11:22:33:44:55"

    /** Bluetooth on, the connect permission granted; returns what the first socket's writes reach. */
    fun bluetoothPrinter(): PipedInputStream {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        // A 1 MiB pipe buffer lets a whole receipt be written without a reader, because a piped
        // writer blocks once the buffer is full.
        val sink = PipedInputStream(1 shl 20)
        shadowOf(adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.randomUUID()))
            .setOutputStream(PipedOutputStream(sink))
        return sink
    }

    fun attachUsbPrinter(hasPermission: Boolean) {
        // One printer-class interface with a bulk IN endpoint (0x81, direction bit set) and a bulk
        // OUT endpoint (0x01), each with 64-byte packets.
        val usbInterface = UsbInterface(0, 0, "printer", 7, 1, 2).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x01, 2, 64, 0)))
        }
        val configuration = UsbConfiguration(1, "config", 0, 50).apply { setInterfaces(arrayOf(usbInterface)) }
        // Vendor 1208 and product 514 are the decimal ids that the tests write as USB:1208:514.
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 1208, 514, 0, 0, 0, "Maker", "Printer", "1.0",
            arrayOf(configuration), "1", false, false, false, false, false
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "1"
        })
        // hasPermission sets whether UsbManager reports permission for this device, which lets
        // tests reach the refused case.
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, hasPermission)
    }

    /** A TCP printer: every connection's bytes are one job. */
    class FakePrinter(port: Int = 0) : AutoCloseable {
        /**
         * Port 0 binds a free port, which endpoint reads back. Only the default-port test passes
         * 9100.
         */
        private val socket = ServerSocket(port)
        val jobs: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf())
        val endpoint = "TCP:127.0.0.1:${socket.localPort}"

        init {
            Thread {
                while (true) {
                    // accept throws once close() has shut the socket. runCatching turns that into
                    // null, which ends the loop and the daemon thread.
                    val client = runCatching { socket.accept() }.getOrNull() ?: break
                    // readBytes reads until the client closes its side, so a job appears only
                    // after its connection ends. The synchronized list lets the test thread read
                    // jobs at the same time.
                    client.use { jobs += it.getInputStream().readBytes() }
                }
            }.apply { isDaemon = true }.start()
        }

        /**
         * ISO-8859-1 maps each byte to one char, so control bytes survive for exact comparison. By
         * default it returns the latest job.
         */
        fun text(job: Int = jobs.size - 1) = String(jobs[job], Charsets.ISO_8859_1)

        override fun close() = socket.close()
    }

    /** An orders backend that answers [status] and [body] to every request. */
    class FakeBackend {
        /**
         * Port 0 picks a free port. A backlog of 0 uses the system default.
         */
        val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
        var status = 200
        var body = """{"ok":true,"orders":[]}"""
        val url = "http://127.0.0.1:${server.address.port}"

        init {
            server.createContext("/") { exchange ->
                requests += exchange.requestURI.toString()
                val bytes = body.toByteArray()
                // The body and status are read on every request, so a test can change them between
                // calls.
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            server.start()
        }
    }
}

/** The backend's answer with these orders. */
fun orders(vararg order: String) = """{"ok":true,"orders":[${order.joinToString(",")}]}"""
