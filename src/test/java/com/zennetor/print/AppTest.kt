package com.zennetor.print

import android.app.Application
import android.os.Looper
import android.view.View
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Collections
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
    val app: Application = RuntimeEnvironment.getApplication()
    val settings = PrinterSettingsStore(app)
    val printer = FakePrinter()
    val backend = FakeBackend()

    @Before
    fun startApp() {
        // WorkManager and androidx.startup keep their singletons between tests in one sandbox.
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zennetor.print.androidx-startup")
    }

    @After
    fun stop() {
        printer.close()
        backend.server.stop(0)
    }

    fun launch(): PrintExampleActivity = Robolectric.buildActivity(PrintExampleActivity::class.java).setup().get()

    fun PrintExampleActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Runs the main looper until [done] holds, for work that other threads hand back to it. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A TCP printer: every connection's bytes are one job. */
    class FakePrinter(port: Int = 0) : AutoCloseable {
        private val socket = ServerSocket(port)
        val jobs: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf())
        val endpoint = "TCP:127.0.0.1:${socket.localPort}"

        init {
            Thread {
                while (true) {
                    val client = runCatching { socket.accept() }.getOrNull() ?: break
                    client.use { jobs += it.getInputStream().readBytes() }
                }
            }.apply { isDaemon = true }.start()
        }

        fun text(job: Int = jobs.size - 1) = String(jobs[job], Charsets.ISO_8859_1)

        override fun close() = socket.close()
    }

    /** An orders backend that answers [status] and [body] to every request. */
    class FakeBackend {
        val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
        var status = 200
        var body = """{"ok":true,"orders":[]}"""
        val url = "http://127.0.0.1:${server.address.port}"

        init {
            server.createContext("/") { exchange ->
                requests += exchange.requestURI.toString()
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            server.start()
        }
    }
}

/** The backend's answer with these orders. */
fun orders(vararg order: String) = """{"ok":true,"orders":[${order.joinToString(",")}]}"""
