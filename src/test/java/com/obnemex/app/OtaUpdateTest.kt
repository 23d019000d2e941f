/*
 * Robolectric tests of the in-app update flow against a local BackendServer that the app is
 * pointed at. setUp saves the shared state, marks onboarding done and confirms no key is
 * activated; tearDown closes the server and restores that state so nothing leaks between tests.
 * publishNewer puts the build's APK on the server with a version code one above the installed one,
 * so MainActivity's start check finds it and shows a banner. Tests open the update sheet from the
 * banner or the settings row, tap the download button and then check the progress text, the
 * SHA-256 result, the installer hand-off and the downloaded file left in the cache.
 */
package com.obnemex.app

import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import app.vpn.util.VpnUtils
import java.io.File
import java.io.RandomAccessFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.BackendServer
import standin.OtaDiagEndpoints

/** The update check at start and from settings, the update sheet, download, SHA-256 check, install hand-off. */
@RunWith(RobolectricTestRunner::class)
class OtaUpdateTest {
    private lateinit var app: Application
    private lateinit var server: BackendServer
    /**
     * The shared state at the start of the test, written back in tearDown because the tests change
     * the process-wide holder.
     */
    private lateinit var initialState: VpnStateSnapshot

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        initialState = AppStateHolder.sharedState.value
        // pointAppHere makes the app's update requests go to this server, whose request log the
        // tests read.
        server = BackendServer.start().pointAppHere()
        // The app's first load runs the one-time legacy scan on empty prefs; the tour is marked done.
        VpnUtils.saveSettings(app, VpnUtils.loadSettings(app).copy(onboardingDone = true))
        // The tests assume a device with no activated key.
        assertFalse(ActivationRepository.isActivatedNow(app))
    }

    @After
    fun tearDown() {
        server.close()
        AppStateHolder.sharedState.value = initialState
    }

    /** Publishes a copy of the build's APK on the stand-in as the next version; returns that file. */
    private fun publishNewer(): File {
        val apk = File(app.cacheDir, "published.apk")
        OtaDiagEndpoints.buildApk().copyTo(apk, overwrite = true)
        // The version code is the installed one plus 1, so the check counts it as newer; "3.6.0"
        // and the changelog are what the banner and the sheet show.
        OtaDiagEndpoints.publish(apk, NetworkUtils.getVersionCode(app).toInt() + 1, "3.6.0", "Быстрее выбор канала")
        return apk
    }

    /**
     * Runs queued main-looper tasks so click handlers finish and their dialogs appear.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** MainActivity's start; its update check runs because no check is stored yet. */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun startWithBanner(): MainActivity {
        val activity = start()
        // The update check runs off the main thread, so the test waits for updateInfo instead of
        // reading it right after setup.
        assertTrue("timed out waiting for update banner", waitUntil { activity.controller.updateInfo != null })
        return activity
    }

    /** Taps the settings sheet row "⬆ Проверить обновления" (the row, not its title, holds the click). */
    private fun tapCheckForUpdates(activity: MainActivity) {
        // Opens the settings sheet, then taps the row found by its text in the dialog now on top.
        activity.view<View>(R.id.btnSettings).performClick()
        idle()
        tap(ShadowDialog.getLatestDialog(), "⬆ Проверить обновления")
    }

    private fun <T : View> Dialog.view(id: Int): T = findViewById<T>(id)!!

    private fun <T : View> MainActivity.view(id: Int): T = findViewById<T>(id)!!

    /** The installer hand-off among the activities started so far (the start also asks for permissions). */
    private fun installIntent(activity: MainActivity): Intent? =
        generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }

    private fun updateSheet(): Dialog? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.btnNow) != null }

    @Test
    fun startCheckShowsTheUpdateBanner() {
        publishNewer()
        val activity = startWithBanner()

        val banner = activity.controller.bannerPrioritySlot
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("⬆ Обновление v3.6.0 готово • Установить →", banner.text.toString())
        assertTrue(server.requests().contains("GET /releases/latest.json 200"))
    }

    @Test
    fun bannerAndSettingsRowOpenTheDialogWithVersionAndChangelog() {
        val apk = publishNewer()
        val activity = startWithBanner()
        // The title shows the size in MiB with one decimal; for example 3,670,016 bytes /
        // 1,048,576 = 3.5, giving " (3.5 МБ)".
        val size = " (${"%.1f".format(apk.length() / (1024.0 * 1024.0))} МБ)"

        activity.controller.bannerPrioritySlot.performClick()
        idle()
        val fromBanner = updateSheet()!!
        assertEquals("ОБНОВЛЕНИЕ // v3.6.0$size", fromBanner.view<TextView>(R.id.updateTitle).text.toString())
        assertEquals("Быстрее выбор канала", fromBanner.view<TextView>(R.id.updateChangelog).text.toString())
        fromBanner.view<Button>(R.id.btnLater).performClick()
        idle()
        // Later dismisses the sheet, so the settings path must show a fresh one.
        assertNull(updateSheet())

        tapCheckForUpdates(activity)
        // The settings check runs in the background, so the sheet shows up later.
        assertTrue("timed out waiting for update sheet from settings", waitUntil { updateSheet() != null })
        val fromSettings = updateSheet()!!
        assertEquals("ОБНОВЛЕНИЕ // v3.6.0$size", fromSettings.view<TextView>(R.id.updateTitle).text.toString())
        assertEquals("Быстрее выбор канала", fromSettings.view<TextView>(R.id.updateChangelog).text.toString())
    }

    @Test
    fun nowDownloadsWithProgressChecksTheHashAndHandsTheApkToTheInstaller() {
        val apk = publishNewer()
        val activity = startWithBanner()
        activity.controller.bannerPrioritySlot.performClick()
        idle()
        val sheet = updateSheet()!!
        val status = sheet.view<TextView>(R.id.updatePercentage)
        val shown = mutableListOf<String>()
        // Every text set on the status view is recorded, because progress lines overwrite each
        // other and only the last would be left to read.
        status.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { shown.add(s.toString()) }
        })

        sheet.view<Button>(R.id.btnNow).performClick()
        // The button is disabled as soon as it is tapped, so a second tap cannot start a second
        // download.
        assertFalse(sheet.view<Button>(R.id.btnNow).isEnabled)
        assertEquals("Скачиваем APK с ближайшего зеркала...", shown.first())
        var started: Intent? = null
        assertTrue("timed out waiting for installer intent", waitUntil { installIntent(activity)?.also { started = it } != null })

        val install = started!!
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over through the app's FileProvider URI for
        // cacheDir/updates/update.apk, with read permission granted to the installer.
        assertEquals("content://com.obnemex.lite.fileprovider/updates/update.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // progress: percent, speed and the mirror's label, up to 100
        val progress = shown.filter { Regex("""\d+% • \d+\.\d МБ/с • PRG""").matches(it) }
        assertTrue(shown.toString(), progress.isNotEmpty() && progress.last().startsWith("100% "))
        assertEquals(100, sheet.view<ProgressBar>(R.id.updateProgressBar).progress)
        assertEquals("APK загружен и проверен, открываем установщик...", status.text.toString())
        // the file handed over is the published one (its SHA-256 is the one latest.json gave)
        assertEquals(NetworkUtils.computeSha256(apk), NetworkUtils.computeSha256(File(app.cacheDir, "updates/update.apk")))
        assertFalse(sheet.isShowing)
    }

    @Test
    fun corruptedApkIsRejectedWithTheChecksumMessage() {
        val apk = publishNewer()
        // the file changes after its SHA-256 went into latest.json: the mirror now serves other bytes
        RandomAccessFile(apk, "rw").use { it.seek(apk.length() / 2); it.write(ByteArray(64) { 0x5A }) }
        val activity = startWithBanner()
        activity.controller.bannerPrioritySlot.performClick()
        idle()
        val sheet = updateSheet()!!
        val status = sheet.view<TextView>(R.id.updatePercentage)

        sheet.view<Button>(R.id.btnNow).performClick()
        assertTrue("timed out waiting for download error", waitUntil { status.text.toString() == "Ошибка проверки контрольной суммы SHA-256" })

        // After the failure both buttons are enabled again so the user can retry or close, no
        // installer is started and the rejected file is deleted.
        assertTrue(sheet.view<Button>(R.id.btnNow).isEnabled)
        assertTrue(sheet.view<Button>(R.id.btnLater).isEnabled)
        assertNull(installIntent(activity))
        assertFalse(File(app.cacheDir, "updates/update.apk").exists())
    }

    @Test
    fun manualCheckWithoutNewerReleaseSaysTheInstalledVersionIsCurrent() {
        // the stand-in's default release is the build's own APK at the installed version
        val activity = start()
        tapCheckForUpdates(activity)
        assertTrue("timed out waiting for toast", waitUntil { ShadowToast.getTextOfLatestToast() != null })

        assertEquals("Установлена актуальная версия " + NetworkUtils.getVersionName(app), ShadowToast.getTextOfLatestToast())
        // With no newer release there is no update info and no sheet, only the toast with the
        // installed version name.
        assertNull(activity.controller.updateInfo)
        assertNull(updateSheet())
        assertNotNull(server.requests().firstOrNull { it == "GET /releases/latest.json 200" })
    }
}
