package com.obnemex.app

import android.app.Application
import android.os.Looper
import app.vpn.util.VpnUtils
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import standin.CoreBinaries

/**
 * Test set-up around the service: the core stand-ins as the app's native libraries (x86_64, the unpinned build),
 * a created ObneMexService, and the start sequence run directly, behind the licence check.
 */
class ServiceHarness {
    val app: Application = RuntimeEnvironment.getApplication()
    val service: ObneMexService

    init {
        waitForPortsFree()
        ShadowBuild.setSupportedAbis(arrayOf("x86_64"))
        val libDir = File(app.cacheDir, "nativelib")
        CoreBinaries.install(libDir)
        app.applicationInfo.nativeLibraryDir = libDir.absolutePath
        service = Robolectric.buildService(ObneMexService::class.java).create().get()
        service.applicationInfo.nativeLibraryDir = libDir.absolutePath
    }

    /** What startVpn runs once the licence check passed. */
    fun runStartSequence(settings: RelaySettings = VpnUtils.loadSettings(app)) {
        runBlocking { with(service) { runStartSequence(null, null, settings) } }
    }

    fun state(): VpnStateSnapshot = AppStateHolder.sharedState.value

    /** The main looper is paused: run it while waiting for the IO jobs. */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(25)
        }
        return condition()
    }

    /** GET or PUT on the core's clash API, with the generator's secret. */
    fun clash(method: String, path: String, body: String? = null): Pair<Int, String> {
        val conn = URL("http://127.0.0.1:19090$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("Authorization", "Bearer " + ConfigGenerator.clashSecret)
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = conn.responseCode
        val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText().orEmpty()
        conn.disconnect()
        return code to text
    }

    fun close() {
        service.onDestroy()
        waitForPortsFree()
    }

    private fun waitForPortsFree() {
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline &&
            listOf(11800, 11826, 11832, 19090).any { port -> runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 100) } }.isSuccess }
        ) {
            Thread.sleep(50)
        }
    }
}
