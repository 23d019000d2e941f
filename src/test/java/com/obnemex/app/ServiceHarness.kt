package com.obnemex.app

import android.app.Application
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.vpn.util.VpnUtils
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import standin.BackendServer
import standin.CoreBinaries

/**
 * Test set-up around the service: the core stand-ins as the app's native libraries (x86_64, the unpinned build),
 * a created ObneMexService, and the start sequence run directly, behind the licence check. With [withBackend] the
 * stand-in backend answers what the cores forward (the probe endpoints among it).
 */
class ServiceHarness(withBackend: Boolean = false) {
    val app: Application = RuntimeEnvironment.getApplication()
    val service: ObneMexService
    val backend: BackendServer? = if (withBackend) BackendServer.start().pointAppHere() else null
    // The state holder outlives a test in this JVM: close() puts the state back as the test found it.
    private val initialState = AppStateHolder.sharedState.value

    init {
        waitForPortsFree()
        ShadowBuild.setSupportedAbis(arrayOf("x86_64"))
        val libDir = File(app.cacheDir, "nativelib")
        CoreBinaries.install(libDir)
        app.applicationInfo.nativeLibraryDir = libDir.absolutePath
        service = Robolectric.buildService(ObneMexService::class.java).create().get()
        service.applicationInfo.nativeLibraryDir = libDir.absolutePath
    }

    /**
     * What startVpn runs once the licence check passed. The stand-ins are a JVM each: on a loaded machine their start
     * can outlast the app's 2.5 s wait for the core, so their ports are awaited before the test goes on.
     */
    fun runStartSequence(settings: RelaySettings = VpnUtils.loadSettings(app)) {
        runBlocking { with(service) { runStartSequence(null, null, settings) } }
        val deadline = System.currentTimeMillis() + 30_000
        while (service.isCoreAlive() && !CORE_PORTS.all { port -> listening(port) } && System.currentTimeMillis() < deadline) {
            Thread.sleep(25)
        }
    }

    fun state(): VpnStateSnapshot = AppStateHolder.sharedState.value

    /**
     * The jobs that [send] (intents to the service) launched in the service's scope and that still run. Jobs that
     * start or end meanwhile for other reasons (core log pumps, the traffic monitor) are not among them.
     */
    fun launchedBy(send: () -> Unit): List<Job> {
        val before = jobs()
        send()
        return jobs() - before.toSet()
    }

    private fun jobs() = service.scope.coroutineContext[Job]!!.children.toList()

    /** The startup probe round ends before the test goes on, so it changes no state behind the test's back. */
    fun endStartupRound() {
        runBlocking { service.probeJob?.cancelAndJoin() }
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
        backend?.close()
        waitForPortsFree()
        AppStateHolder.sharedState.value = initialState
    }

    private fun listening(port: Int) = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 100) } }.isSuccess

    private fun waitForPortsFree() {
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline && CORE_PORTS.any { port -> listening(port) }) {
            Thread.sleep(50)
        }
    }

    private companion object {
        /** sing-box's mixed port and clash API (bound last), xray's two SOCKS ports. */
        val CORE_PORTS = listOf(11800, 11826, 11832, 19090)
    }
}

/** The main looper is paused: run it while waiting for the IO jobs (a loaded machine may take its time). */
@JvmOverloads
fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(25)
    }
    return condition()
}

/** The first view of [type] in the tree under [view], with exactly this [text] when one is given. */
fun <T : View> find(view: View, type: Class<T>, text: String?): T? {
    if (type.isInstance(view) && (text == null || (view as TextView).text.toString() == text)) return type.cast(view)
    if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, text)?.let { return it }
    return null
}

/** Taps the sheet's row that holds this text (the text itself, or the nearest parent with a click listener). */
fun tap(sheet: Dialog, text: String) {
    var view: View = find(sheet.window!!.decorView, TextView::class.java, text) ?: throw AssertionError(text)
    while (!view.hasOnClickListeners()) view = view.parent as View
    view.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
