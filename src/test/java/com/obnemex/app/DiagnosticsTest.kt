/*
 * Exercises the diagnostics flow against a local BackendServer that the app is pointed at. It
 * covers a run started from the health sheet, a run whose upload fails and is queued and later
 * flushed, a run refused while the busy flag is held, the status rows, and a speed probe through a
 * channel's port. The tests share process-wide state in AppStateHolder.sharedState and
 * ProbeUtils.busy. setUp records the state, and tearDown restores it and closes any server a test
 * started. Queued reports are files under filesDir/pending_diag, read back by pending().
 */
package com.obnemex.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import app.vpn.util.VpnUtils
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import standin.BackendServer
import standin.OtaDiagEndpoints

/** One-tap diagnostics and its report upload, the status rows, the channel speed probe. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private lateinit var app: Application
    private lateinit var initialState: VpnStateSnapshot
    private var server: BackendServer? = null

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // sharedState is shared by every test in the process. Keeping its starting value lets
        // tearDown undo whatever a run published there.
        initialState = AppStateHolder.sharedState.value
        // The app's first load runs the one-time legacy scan on empty prefs; the tour is marked done.
        VpnUtils.saveSettings(app, VpnUtils.loadSettings(app).copy(onboardingDone = true))
        // Every test here runs with the app not activated. Leftover prefs saying otherwise stop
        // the test at once.
        assertFalse(ActivationRepository.isActivatedNow(app))
    }

    @After
    fun tearDown() {
        server?.close()
        AppStateHolder.sharedState.value = initialState
    }

    /**
     * Keeps the server in the field so that tearDown closes it even when an assertion throws
     * first.
     */
    private fun startServer(): BackendServer = BackendServer.start().pointAppHere().also { server = it }

    /**
     * listFiles gives null while the folder does not exist yet, which counts as an empty queue.
     */
    private fun pending(): List<File> = File(app.filesDir, "pending_diag").listFiles()?.toList() ?: emptyList()

    @Test
    fun runFromTheHealthSheetWritesUploadsAndDequeuesTheReport() {
        val stand = startServer()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.cardBentoHealth)!!.performClick()
        // Idling the main looper lets the health sheet open before its button is tapped.
        shadowOf(Looper.getMainLooper()).idle()

        tap(ShadowDialog.getLatestDialog(), "📡 Запустить 1-клик диагностику")
        assertEquals("Диагностика запущена...", ShadowToast.getTextOfLatestToast())
        // The run and its upload finish off the main thread, so the test polls until the toast no
        // longer shows the start message.
        assertTrue("timed out waiting for result toast", waitUntil { ShadowToast.getTextOfLatestToast() != "Диагностика запущена..." })

        assertEquals("Готово! Отчёт отправлен на сервер (1 шт.)", ShadowToast.getTextOfLatestToast())
        assertTrue(pending().isEmpty())
        val report = OtaDiagEndpoints.reports().single()
        assertEquals(2, report.getInt("schema_version"))
        assertEquals("wifi_internet", report.getString("test_type"))
        // measured against the stand-in: every TCP target connects, no TLS handshake succeeds
        // (the stand-in speaks plain HTTP), and the direct 64 KiB download has a speed
        val tcp = report.getJSONObject("tcp_checks")
        // Sixteen TCP targets and thirteen TLS targets are expected. Each TCP target connects to
        // the local server, and each TLS check records an error.
        assertEquals(16, tcp.length())
        for (key in tcp.keys()) assertTrue(key, tcp.getJSONObject(key).getBoolean("ok"))
        val tls = report.getJSONObject("tls_checks")
        assertEquals(13, tls.length())
        for (key in tls.keys()) {
            assertFalse(key, tls.getJSONObject(key).getBoolean("ok"))
            assertTrue(key, tls.getJSONObject(key).has("error"))
        }
        val direct = report.getJSONObject("direct_exit_256k")
        assertTrue(direct.getBoolean("ok"))
        // 65536 bytes is the full 64 KiB body the local server returns for the direct download.
        assertEquals(65536L, direct.getLong("bytes_read"))
        assertTrue(direct.getDouble("mbps") > 0.0)
        assertTrue(stand.requests().contains("POST /api/v1/diag 200"))
        val state = AppStateHolder.sharedState.value
        assertFalse(state.diagRunning)
        // Five steps in a fixed order; index 1 is mirror, the step expected to be ok.
        assertEquals(listOf("net", "mirror", "tg", "yt", "proto"), state.diagSteps.map { (it as DiagStep).id })
        assertEquals("ok", (state.diagSteps[1] as DiagStep).state)
        assertTrue(state.diagPlainExplanation.startsWith("Внимание: защита NetShield выключена"))
    }

    @Test
    fun failedUploadKeepsTheReportForLater() {
        // nothing listens at the address the setting names (the build's default): every check and the upload fail

        val result = runBlocking { NetworkDiagnosticsJob(app, "wifi_internet") {}.invoke() }

        // The (1) is the number of reports now queued, matching the single file checked next.
        assertEquals("Сеть режет прямую отправку — сохранено в очередь (1). Уйдёт сам при Wi-Fi!", result.statusMessage)
        val queued = pending().single()
        // Queued file names end with the test type, which is how a report's kind can be told from
        // its file.
        assertTrue(queued.name.endsWith("_wifi_internet.json"))
        assertFalse(AppStateHolder.sharedState.value.diagRunning)

        startServer()
        // Once a backend answers, flush with false is expected to return the pair (1, 0), leave
        // the folder empty, and deliver the report.
        assertEquals(1 to 0, PendingDiagnosticsUploader(app, false).flush())
        assertTrue(pending().isEmpty())
        assertEquals("wifi_internet", OtaDiagEndpoints.reports().single().getString("test_type"))
    }

    @Test
    fun runWhileAnotherIsBusyReturnsAtOnceAndWritesNothing() {
        // Holding the shared busy flag stands for another run in progress.
        ProbeUtils.busy.set(true)
        try {
            val result = runBlocking { NetworkDiagnosticsJob(app, "wifi_internet") {}.invoke() }

            assertEquals("Диагностика уже выполняется...", result.statusMessage)
            assertTrue(pending().isEmpty())
            // The refused run leaves the flag as it found it, so only the holder clears it.
            assertTrue(ProbeUtils.busy.get())
        } finally {
            // Cleared in finally so that a failed assertion cannot leave later tests refused.
            ProbeUtils.busy.set(false)
        }
    }

    @Test
    fun statusRowsComeFromRealChecks() {
        startServer()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Marks the active network as Wi-Fi, which the internet row reads as ok.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)

        val rows = runBlocking { with(StatusCollector(app)) { collect() } }

        // internet: a Wi-Fi network; server: TCP to the stand-in; YouTube and Instagram/AI are not
        // checked without the VPN (warn); Telegram: the stand-in has no such page (fail)
        assertEquals(listOf("internet", "server", "youtube", "telegram", "insta_ai"), rows.map { it.id })
        assertEquals(listOf("ok", "ok", "warn", "fail", "warn"), rows.map { it.state })
        assertEquals(NetworkInfoProvider.current(app).describe(), rows[0].detail)
        // collect also publishes its rows to the shared state's diagSteps, so the screen and the
        // caller see the same list.
        assertEquals(rows, AppStateHolder.sharedState.value.diagSteps)
    }

    @Test
    fun speedProbeThroughAStandInPortMeasuresMbps() {
        val stand = startServer()
        // the stand-in's port serves as the channel's local HTTP proxy
        val spec = TransportSpec("exit-hy2", "Hysteria2 BBR+Hop (HEL ya.ru)", "hysteria2", stand.port(), false)
        // A manager with this one channel, whose default tag is the spec's own; its callback is
        // ignored.
        val owner = ChannelManager(app, listOf(spec), spec.tag) { _, _ -> Unit }

        val result = runBlocking {
            ProxyProbeJob(owner, spec, 1.0, 3000, 5000, 3000L, false, AtomicReference(), "http://probe.internal/probe/64k")
        }

        // result.error is the message reported if ok is false.
        assertTrue(result.error, result.ok)
        assertEquals(65536L, result.bytesRead)
        // 64 KiB from a local server must still measure above 1 Mbps.
        assertTrue(result.throughputMbps > 1.0)
        assertTrue(stand.requests().contains("GET /probe/64k 200"))
    }
}
