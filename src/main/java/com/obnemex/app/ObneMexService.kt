/*
 * Runs the VPN as a foreground service and turns the intent actions it receives into starting,
 * stopping, a timed pause, probing, channel switching and settings changes. Starting shows the
 * foreground notification, opens the loopback diagnostic server, checks activation and then
 * launches the start coroutine on the shared IO scope; stopping launches a stop coroutine that is
 * handed the previous start and stop jobs. The tunnel descriptor, the tproxy flag and the xray and
 * sing-box processes are changed only under coreLock, and stopCoreOnly cancels the probe, sync,
 * handover and traffic jobs together before closing the tunnel. New core processes start only
 * after the old ones are destroyed and their loopback ports stop accepting connections. Self-heal
 * regenerates the config and restarts the cores when the shared state asks for TLS fragmentation,
 * the all-blocked mode or new port overrides that the running config lacks.
 */
package com.obnemex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.vpn.util.VpnUtils
import hev.htproxy.TProxyService
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ObneMexService : VpnService() {

    companion object {
        /**
         * One id is used by both startForeground and updateNotification, so each update replaces
         * the foreground notification instead of adding a second one.
         */
        private const val NOTIF_ID = 1001
        /**
         * ensureNotificationChannel creates this channel with low importance, and every
         * notification from buildNotification is posted to it.
         */
        private const val CHANNEL_ID = "adaptive_vpn_channel"

        // Actions
        const val ACTION_START              = "com.obnemex.app.START"
        /**
         * STOP is the only handled action that returns START_NOT_STICKY; the other handled actions
         * return START_STICKY so the system may restart the service with a null intent.
         */
        const val ACTION_STOP               = "com.obnemex.app.STOP"
        /**
         * The minutes come from EXTRA_PAUSE_MINUTES, default 15, clamped to 1..180 in
         * onStartCommand.
         */
        const val ACTION_DARK_PAUSE         = "com.obnemex.app.DARK_PAUSE"
        const val ACTION_CANCEL_DARK_PAUSE  = "com.obnemex.app.CANCEL_DARK_PAUSE"
        const val ACTION_FORCE_PROBE        = "com.obnemex.app.FORCE_PROBE"
        const val ACTION_FORCE_SWITCH       = "com.obnemex.app.FORCE_SWITCH"
        const val ACTION_APPLY_ROUTING      = "com.obnemex.app.APPLY_ROUTING"
        const val ACTION_SELF_HEAL_FIX      = "com.obnemex.app.SELF_HEAL_FIX"
        const val ACTION_ADOPT_CHANNEL      = "com.obnemex.app.ADOPT_CHANNEL"
        const val ACTION_SET_PROFILE        = "com.obnemex.app.SET_PROFILE"
        const val ACTION_SET_PINNED_SERVER  = "com.obnemex.app.SET_PINNED_SERVER"
        const val ACTION_SET_LOW_DATA_MODE  = "com.obnemex.app.SET_LOW_DATA_MODE"
        /**
         * When this extra is absent, the stored preference value is kept rather than reset.
         */
        const val EXTRA_LOW_DATA_ENABLED     = "low_data_enabled"

        // Extras for ACTION_ADOPT_CHANNEL
        const val EXTRA_TAG      = "channel_tag"
        /**
         * Missing extras default to 0.0 Mbps, 0 ms TTFB and force=false; an intent with a blank or
         * missing tag is ignored.
         */
        const val EXTRA_MBPS     = "channel_mbps"
        const val EXTRA_TTFB_MS  = "channel_ttfb_ms"
        const val EXTRA_FORCE    = "channel_force"

        // Extras for ACTION_DARK_PAUSE
        const val EXTRA_PAUSE_MINUTES = "pause_minutes"

        // Extras for ACTION_SET_PROFILE / ACTION_SET_PINNED_SERVER
        const val EXTRA_PROFILE_ID    = "profile_id"
        const val EXTRA_PINNED_SERVER = "pinned_server"
        // Extra for ACTION_SET_LOW_DATA_MODE
        const val EXTRA_LOW_DATA_AUTO_ON_YC = "low_data_auto_on_yc"

        const val DIAG_HTTP_PORT = 19847

        const val POLL_FOREGROUND_MS = 1_500L
        const val POLL_IDLE_MS       = 10_000L
        const val POLL_CALL_GUARD_MS = 2_000L

        // Low data mode is on when enabled explicitly, or automatically while a YC channel is active.
        fun resolveLowDataMode(enabled: Boolean, autoOnYc: Boolean, activeChannelTag: String): Boolean =
            enabled || (autoOnYc && activeChannelTag.startsWith("yc", ignoreCase = true))
    }

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings; onDestroy cancels the
     * whole scope, after which nothing launched here keeps running.
     */
    @JvmField internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Decoded on the first notification build and reused by every later rebuild.
     */
    private val largeLogoBitmap: Bitmap? by lazy { BitmapFactory.decodeResource(resources, R.mipmap.ic_vpn_logo_large) }

    /**
     * Both process handles are set in startCoreProcesses and cleared in stopCoreProcessesOnly,
     * each time under coreLock.
     */
    private var singboxProcess: Process? = null
    private var xrayProcess: Process? = null
    /**
     * Each of these jobs is cancelled and cleared by stopCoreOnly before the cores go down.
     */
    internal var probeJob: Job? = null
    internal var bgSyncJob: Job? = null
    private var trafficJob: Job? = null
    internal var diagServerSocket: ServerSocket? = null
    private var diagServerJob: Job? = null
    private var darkPauseJob: Job? = null
    private var handoverJob: Job? = null
    /**
     * Set by stopVpn and cleared by startVpn, which hands the old stop job to the start sequence
     * to wait on.
     */
    private var stopJob: Job? = null
    /**
     * Together with tlsFragApplied, records what the running config was generated with, so
     * self-heal regenerates only when the shared state asks for more.
     */
    @Volatile internal var allVpnBlockedApplied: Boolean = false
    @Volatile internal var tlsFragApplied: Boolean = false
    /**
     * Timestamp of the last self-heal regeneration; it limits regenerations to one per 60 seconds.
     */
    @Volatile private var lastSelfHealRegenMs: Long = 0L
    /**
     * While true, scheduleHandoverCheck does nothing.
     */
    internal var captivePortalPaused: Boolean = false
    /**
     * Holding the callback and the receiver lets the unregister methods find them; null means
     * nothing is registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var wakeReceiver: BroadcastReceiver? = null
    /**
     * Closed and cleared under coreLock in stopCoreOnly, together with the tproxy stop.
     */
    internal var tunInterface: ParcelFileDescriptor? = null
    /**
     * Lets stopCoreOnly call TProxyStopService once per run and not again on repeated stops.
     */
    internal var tproxyRunning = false

    @JvmField internal var router: ChannelManager? = null
    internal var generatedFiles: GeneratedFiles? = null
    @JvmField internal var startJob: Job? = null
    @JvmField internal val logHandlerInFlight = AtomicInteger(0)

    // Applied config tracking
    internal var lastTransportType: String = ""
    internal var lastDnsSignature: String = ""
    internal val metroDebouncer = MetroDebouncer()
    /**
     * Guards tunInterface, tproxyRunning and the two process fields, so a stop and a start cannot
     * swap the cores halfway.
     */
    internal val coreLock = Any()
    /**
     * While set, device-wake handling and self-heal regeneration are skipped.
     */
    internal val handoverInProgress = AtomicBoolean(false)
    /**
     * Compared with the router's current overrides so an unchanged map does not trigger a
     * regeneration.
     */
    @Volatile internal var lastAppliedPortOverrides: Map<String, Int> = emptyMap()

    /**
     * Runs on the main thread, so the slow actions launch coroutines on scope and return at once;
     * the return value decides whether the system may restart the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart delivers a null intent; treat it like ACTION_START.
        val action = intent?.action
        // Every start path first cancels a pending dark pause, so a restart never leaves the pause
        // timer running next to a live tunnel.
        if (intent == null || action == null) {
            cancelDarkPauseTimer()
            startVpn()
            return START_STICKY
        }
        when (action) {
            ACTION_START -> {
                cancelDarkPauseTimer()
                startVpn()
            }
            ACTION_STOP -> {
                cancelDarkPauseTimer()
                stopVpn()
                return START_NOT_STICKY
            }
            ACTION_DARK_PAUSE -> {
                // A missing extra gives 15; 0 becomes 1 and 500 becomes 180 through coerceIn.
                val minutes = (intent.getIntExtra(EXTRA_PAUSE_MINUTES, 15))
                    .coerceIn(1, 180)
                enterDarkPause(minutes)
            }
            ACTION_CANCEL_DARK_PAUSE -> {
                cancelDarkPauseTimer()
                startVpn()
            }
            // Does nothing when no router exists yet.
            ACTION_FORCE_PROBE -> triggerImmediateProbe()
            ACTION_FORCE_SWITCH -> {
                // Launched on the IO scope so the main thread is not held while the channel
                // switches.
                scope.launch { forceSwitchChannel() }
            }
            ACTION_APPLY_ROUTING -> {
                // Routing is re-applied by a full startVpn, and only when the tunnel is up or
                // coming up; an idle service stays idle.
                val state = AppStateHolder.sharedState
                if (state.value.connected || state.value.connecting) {
                    startVpn()
                }
            }
            ACTION_SELF_HEAL_FIX -> runSelfHealFix()
            ACTION_ADOPT_CHANNEL -> {
                val tag = intent.getStringExtra(EXTRA_TAG) ?: ""
                val mbps = intent.getDoubleExtra(EXTRA_MBPS, 0.0)
                val ttfb = intent.getLongExtra(EXTRA_TTFB_MS, 0L)
                val force = intent.getBooleanExtra(EXTRA_FORCE, false)
                // Only a non-blank tag is adopted; with a blank tag the intent is dropped and
                // nothing is probed.
                if (!tag.isBlank()) {
                    scope.launch { adoptChannel(tag, mbps, ttfb, force) }
                }
            }
            ACTION_SET_PROFILE -> {
                val profileId = intent.getStringExtra(EXTRA_PROFILE_ID)
                // An unknown id falls back to the standard profile; no id means automatic selection.
                val profile = if (profileId.isNullOrEmpty()) {
                    null
                } else {
                    ConnectionProfile.entries.firstOrNull { it.id == profileId } ?: ConnectionProfile.STANDARD_SPEED
                }
                // With no router the choice is not stored anywhere, and the probe that follows
                // also does nothing.
                val activeRouter = router
                if (activeRouter != null) {
                    activeRouter.manualProfile = profile
                    // Choosing auto (null) clears manualProfile only; manualPolicy is left as it
                    // was.
                    if (profile != null) {
                        activeRouter.manualPolicy = profile.policy
                    }
                    ChannelManager.log.add("manualProfile=" + (profile?.id ?: "auto"))
                    AppStateHolder.updateState(StateReducer(6, profile))
                }
                triggerImmediateProbe()
            }
            ACTION_SET_PINNED_SERVER -> {
                // The value is trimmed and lowercased: " DE-1 " becomes "de-1", while "", "  " and
                // " Auto " all become null, which clears the pin.
                val pinned = intent.getStringExtra(EXTRA_PINNED_SERVER)
                    ?.trim()
                    ?.lowercase(Locale.ROOT)
                    ?.takeUnless { it.isBlank() || it == "auto" }
                val settings = VpnUtils.loadSettings(applicationContext)
                // The pin is persisted in the settings before the shared state is updated.
                VpnUtils.saveSettings(applicationContext, settings.copy(pinnedServer = pinned))
                // Publishes the new pin in the shared state, keeping the other fields.
                AppStateHolder.updateState { VpnStateSnapshot.copy(it, false, false, null, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L, null, null, false, false, null, null, null, false, 0, null, null, pinned, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -134217729, 4095) }
                // Only a connected tunnel gets its active tag cleared and a new probe; otherwise
                // the pin just waits in settings.
                if (AppStateHolder.sharedState.value.connected) {
                    router?.activeTag = ""
                    triggerImmediateProbe()
                }
            }
            ACTION_SET_LOW_DATA_MODE -> {
                // Both flags are written back; a missing extra keeps the stored value, and
                // auto-on-YC defaults to true when nothing is stored yet.
                val prefs = applicationContext.getSharedPreferences("adaptive_vpn_prefs", MODE_PRIVATE)
                val storedEnabled = prefs.getBoolean("low_data_mode", false)
                val storedAutoOnYc = prefs.getBoolean("low_data_auto_on_yc", true)
                val enabled = intent.getBooleanExtra(EXTRA_LOW_DATA_ENABLED, storedEnabled)
                val autoOnYc = intent.getBooleanExtra(EXTRA_LOW_DATA_AUTO_ON_YC, storedAutoOnYc)
                prefs.edit()
                    .putBoolean("low_data_mode", enabled)
                    .putBoolean("low_data_auto_on_yc", autoOnYc)
                    .apply()
                val state = AppStateHolder.sharedState
                // The YC check uses the channel tag active at this moment; a later channel change
                // does not re-run it here.
                val activeChannelTag = state.value.activeTag
                // The generator's static flags are set before any restart, so the config built by
                // the next start sees the new mode.
                ConfigGenerator.lowDataAutoOnYc = autoOnYc
                ConfigGenerator.lowDataMode = resolveLowDataMode(enabled, autoOnYc, activeChannelTag)
                // A running or starting tunnel is restarted so the regenerated config takes
                // effect.
                if (state.value.connected || state.value.connecting) {
                    startVpn()
                }
            }
            else -> return START_NOT_STICKY
        }
        return START_STICKY
    }

    /**
     * The diagnostic socket is closed and the cores force-killed before the scope is cancelled, so
     * no launched job outlives the processes it watches.
     */
    override fun onDestroy() {
        stopLoopbackDiagServer()
        stopCoreOnly(true, true)
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The system revokes the VPN when the user turns it off or another VPN takes over; this runs
     * the same full stop as ACTION_STOP.
     */
    override fun onRevoke() {
        stopVpn()
        super.onRevoke()
    }

    /**
     * Each PendingIntent uses a distinct request code (0 to 3), so the system keeps them apart
     * instead of merging them into one.
     */
    private fun buildNotification(text: String?): Notification {
        val mainIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val darkPauseIntent = PendingIntent.getService(
            this, 2,
            Intent(this, ObneMexService::class.java)
                .setAction(ACTION_DARK_PAUSE)
                .putExtra(EXTRA_PAUSE_MINUTES, 15),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val switchIntent = PendingIntent.getService(
            this, 3,
            Intent(this, ObneMexService::class.java).setAction(ACTION_FORCE_SWITCH),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // This intent carries no extras, so it is created without FLAG_UPDATE_CURRENT.
        val stopIntent = PendingIntent.getService(
            this, 1,
            Intent(this, ObneMexService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Settings are read on every build so a change to the compact option shows on the next
        // update.
        val settings = VpnUtils.loadSettings(applicationContext)
        // If the string resource cannot be read, the fixed title is used instead.
        val title = runCatching { getString(R.string.notification_title) }
            .getOrDefault("Adaptive VPN")
        val darkPauseLabel = "Пауза 15м"
        val switchLabel = "Сменить узел"
        val stopLabel   = "Отключить"
        val notificationColor = ContextCompat.getColor(this, R.color.accent)
        val builder = NotificationCompat.Builder(this@ObneMexService, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(mainIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        // Pause and switch are hidden in simple mode; Disconnect is always shown.
        if (!settings.notifCompact) {
            builder.addAction(android.R.drawable.ic_media_pause, darkPauseLabel, darkPauseIntent)
            builder.addAction(android.R.drawable.ic_menu_rotate, switchLabel, switchIntent)
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, stopLabel, stopIntent)
        builder.setColor(notificationColor)
        builder.setLargeIcon(largeLogoBitmap)
        return builder.build()
    }

    /**
     * Re-posting under NOTIF_ID replaces the foreground notification in place; a null text leaves
     * the body line empty.
     */
    fun updateNotification(text: String?) {
        getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, buildNotification(text))
    }

    /**
     * Called before each startForeground; creating a channel that already exists does not create a
     * second one.
     */
    private fun ensureNotificationChannel() {
        val mgr = getSystemService(NotificationManager::class.java)
        val importance = NotificationManager.IMPORTANCE_LOW
        mgr?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Adaptive VPN", importance),
        )
    }

    /**
     * A second start while the server job is active does not open another socket.
     */
    private fun startLoopbackDiagServer() {
        if (diagServerJob?.isActive == true) return
        diagServerJob = scope.launch { serveLoopbackDiagnostics() }
    }

    /**
     * Cancelling the job alone does not unblock accept(); closing the socket makes accept fail,
     * which ends the serving loop.
     */
    private fun stopLoopbackDiagServer() {
        diagServerJob?.cancel()
        diagServerJob = null
        runCatching { diagServerSocket?.close() }
        diagServerSocket = null
    }

    /**
     * Cores are force-killed but the service stays in the foreground, so the pause timer keeps
     * running and the notification shows when it ends.
     */
    private fun enterDarkPause(minutes: Int) {
        cancelDarkPauseTimer()
        stopCoreOnly(true, true)

        // For 15 minutes: now + 15 × 60000 = now + 900000 ms, stored as darkPauseUntilMs.
        val until = System.currentTimeMillis() + minutes * 60_000L
        val settings = VpnUtils.loadSettings(applicationContext)
        VpnUtils.saveSettings(applicationContext, settings.copy(darkPauseUntilMs = until))

        ensureNotificationChannel()
        val notif = buildNotification("Тёмная пауза • возобновится через $minutes мин")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, notif)
        }

        AppStateHolder.updateState {
            // Publishes a disconnected state carrying the pause message and the resume time.
            VpnStateSnapshot.copy(it, false, false, null, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L, "Тёмная пауза ($minutes мин) — автоподключение", null, false, false, null, null, null, false, 0, null, null, null, null, until, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -536903684, 4095)
        }
        ObneMexTileService.requestTileUpdate(applicationContext)
        WidgetUpdater.updateAllWidgets(applicationContext)

        // This timer job is the one cancelTimer clears; a new pause cancels the old timer first.
        darkPauseJob = scope.launch { awaitDarkPauseEnd(minutes) }
    }

    /**
     * Runs on every start path; settings and state are written only when a pause is recorded, so a
     * normal start does no extra write.
     */
    private fun cancelDarkPauseTimer() {
        darkPauseJob?.cancel()
        darkPauseJob = null

        val settings = VpnUtils.loadSettings(applicationContext)
        if (settings.darkPauseUntilMs != 0L) {
            VpnUtils.saveSettings(applicationContext, settings.copy(darkPauseUntilMs = 0L))
        }

        AppStateHolder.updateState {
            if (it.darkPauseUntilMs != 0L) StateTransform2(0).invoke(it) else it
        }
    }

    /**
     * The old start and stop jobs are captured and handed to the new start sequence instead of
     * being cancelled here.
     */
    internal fun startVpn() {
        val previousStart = startJob
        val previousStop = stopJob
        stopJob = null

        ensureNotificationChannel()
        val notif = buildNotification("Подключение...")
        // Android 14 and later require a foreground service type, so the special-use type is
        // passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, notif)
        }

        // The diagnostic server is opened before the activation check; if activation fails,
        // stopSelf leads to onDestroy, which closes it.
        startLoopbackDiagServer()

        val settings = VpnUtils.loadSettings(applicationContext)

        // Without activation the previous start is cancelled, the reason is published, the
        // notification is removed and the service stops itself.
        if (!ActivationRepository.isActivatedNow(applicationContext)) {
            previousStart?.cancel()
            startJob = null
            AppStateHolder.updateState {
                VpnStateSnapshot.copy(it, false, false, null, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L, "Требуется активация ключа", null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -32772, 4095)
            }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }

        // Publishes a connecting, not yet connected state so the UI and the tile show progress
        // before the cores start.
        AppStateHolder.updateState {
            VpnStateSnapshot.copy(it, false, true, null, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L, "Запускаем защищённые ядра...", null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -32771, 4095)
        }
        ObneMexTileService.requestTileUpdate(applicationContext)

        // The start sequence waits on previousStop and previousStart, which keeps the stop and
        // start steps in order.
        startJob = scope.launch { runStartSequence(previousStop, previousStart, settings) }
    }

    /**
     * was_connected is cleared at once, before the stop sequence runs, and startJob is cleared so
     * a later start does not wait on it.
     */
    internal fun stopVpn() {
        val previousStart = startJob
        startJob = null
        val previousStop = stopJob
        applicationContext.getSharedPreferences("adaptive_vpn_prefs", MODE_PRIVATE).edit()
            .putBoolean("was_connected", false)
            .apply()
        // The stop sequence receives the start job that may still be running and the earlier stop
        // job.
        stopJob = scope.launch(Dispatchers.IO) { runStopSequence(previousStop, previousStart) }
    }

    /**
     * The receivers and the network callback are removed first so wake and handover events cannot
     * launch new work while the core goes down.
     */
    internal fun stopCoreOnly(cancelStart: Boolean = true, forceKill: Boolean = false) {
        unregisterWakeReceivers()
        unregisterNetworkHandoverCallback()
        // Passing false leaves startJob running; every other background job is always cancelled.
        if (cancelStart) {
            startJob?.cancel()
            startJob = null
        }
        bgSyncJob?.cancel()
        bgSyncJob = null
        handoverJob?.cancel()
        handoverJob = null
        probeJob?.cancel()
        probeJob = null
        trafficJob?.cancel()
        trafficJob = null
        synchronized(coreLock) {
            if (tproxyRunning) {
                runCatching { TProxyService.TProxyStopService() }
                tproxyRunning = false
            }
            // Underlying networks are cleared and the tunnel closed under coreLock, together with
            // the tproxy stop.
            runCatching { setUnderlyingNetworks(null) }
            runCatching { tunInterface?.close() }
            tunInterface = null
        }
        // Ask the system to re-evaluate the underlying network once the tunnel is gone.
        runCatching {
            // Reporting the active network as working asks the system to re-check connectivity now
            // that the tunnel is gone; any failure is ignored.
            val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (manager != null) {
                val activeNetwork = manager.activeNetwork
                if (activeNetwork != null) {
                    manager.reportNetworkConnectivity(activeNetwork, true)
                }
            }
        }
        stopCoreProcessesOnly(forceKill)
    }

    /**
     * With forceKill, each process gets destroy then destroyForcibly at once; otherwise each gets
     * 450 ms to exit and then 350 ms after a forced kill, so up to about 1.6 s for both while
     * coreLock is held.
     */
    private fun stopCoreProcessesOnly(forceKill: Boolean = false) {
        synchronized(coreLock) {
            for (process in listOf(singboxProcess, xrayProcess)) {
                if (process == null) continue
                runCatching {
                    process.destroy()
                    if (forceKill) {
                        process.destroyForcibly()
                    } else if (!process.waitFor(450L, TimeUnit.MILLISECONDS)) {
                        process.destroyForcibly()
                        process.waitFor(350L, TimeUnit.MILLISECONDS)
                    }
                    // Unit keeps the runCatching result type the same in every branch.
                    Unit
                }
            }
            singboxProcess = null
            xrayProcess = null
        }
    }

    /**
     * Old processes are stopped gracefully and their ports given up to 1.5 s to free up, so the
     * new cores can bind to them.
     */
    internal suspend fun startCoreProcesses(files: GeneratedFiles) {
        stopCoreProcessesOnly(false)
        // 19090 is the clash API port that waitForCoreReady and purgeClashConnections use.
        waitForPortsReleased(listOf(11800, 11826, 11832, 19090), 1500L)
        synchronized(coreLock) {
            val nativeLibraryDir = applicationInfo.nativeLibraryDir
            // The first supported ABI decides which hash pin the verifier is given.
            val primaryAbi = Build.SUPPORTED_ABIS.firstOrNull()
            val xrayBinary = File(nativeLibraryDir, "libxray.so")
            // NativeBinaryVerifier checks each binary before ProcessBuilder starts it, against the pin of the
            // device's primary ABI (BuildConfig leaves the x86_64 emulator build unpinned: location check only).
            NativeBinaryVerifier.verify(xrayBinary, nativeLibraryDir, if (primaryAbi == "x86_64") BuildConfig.XRAY_SHA256_X86_64 else BuildConfig.XRAY_SHA256)
            val xray = ProcessBuilder(xrayBinary.absolutePath, "run", "-c", files.xrayConfig.absolutePath)
                .redirectErrorStream(true)
                .start()
            xrayProcess = xray
            // xray is started and its logs captured before sing-box starts.
            captureProcessLogs("xray", xray)
            val singboxBinary = File(nativeLibraryDir, "libsingbox.so")
            NativeBinaryVerifier.verify(singboxBinary, nativeLibraryDir, if (primaryAbi == "x86_64") BuildConfig.SINGBOX_SHA256_X86_64 else BuildConfig.SINGBOX_SHA256)
            val singbox = ProcessBuilder(singboxBinary.absolutePath, "run", "-c", files.singboxConfig.absolutePath)
                .redirectErrorStream(true)
                .start()
            singboxProcess = singbox
            captureProcessLogs("singbox", singbox)
        }
    }

    /**
     * Only true when both processes exist and are running; a missing handle counts as dead.
     */
    internal fun isCoreAlive(): Boolean {
        val singboxAlive = singboxProcess?.isAlive == true
        val xrayAlive = xrayProcess?.isAlive == true
        return singboxAlive && xrayAlive
    }

    private fun captureProcessLogs(tag: String, process: Process) {
        scope.launch { pumpProcessLogs(process, tag) }
    }

    // Polls the local clash API port until it accepts connections or the timeout runs out.
    internal suspend fun waitForCoreReady(timeoutMs: Long = 2500L) {
        // Each attempt waits up to 120 ms to connect and then 40 ms, so at most about 15 slow
        // attempts fit in 2500 ms; on timeout it returns without any sign, and callers go on
        // regardless.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val open = runCatching {
                Socket().use { it.connect(InetSocketAddress("127.0.0.1", 19090), 120) }
                true
            }.getOrDefault(false)
            if (open) {
                delay(50L)
                return
            }
            delay(40L)
        }
    }

    // Waits until none of the given loopback ports accepts connections, or the timeout runs out.
    internal suspend fun waitForPortsReleased(ports: List<Int>, timeoutMs: Long) {
        // An empty list returns at once, and the timeout also returns quietly with ports still
        // open.
        val deadline = System.currentTimeMillis() + timeoutMs
        outer@ while (true) {
            if (System.currentTimeMillis() >= deadline || ports.isEmpty()) return
            for (port in ports) {
                val open = runCatching {
                    Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 60) }
                    true
                }.getOrDefault(false)
                // Any open port pauses 40 ms and restarts the scan from the first port, so all
                // ports must be closed in the same pass.
                if (open) {
                    delay(40L)
                    continue@outer
                }
            }
            return
        }
    }

    /**
     * Returns true only when it regenerated the config and restarted the cores; every gate below
     * returns false without side effects.
     */
    internal suspend fun applySelfHealCoreRegenIfNeeded(
        router: ChannelManager,
        pool: NetworkEnvInfo,
        settings: RelaySettings,
    ): Boolean {
        if (handoverInProgress.get() || ProbeUtils.busy.get()) return false
        val state = AppStateHolder.sharedState.value
        if (state.connecting) return false
        if (state.probeInProgress) return false
        val now = System.currentTimeMillis()
        // With the last regeneration at 100000 ms and now at 150000 ms, 50000 < 60000, so it
        // returns false.
        if (now - lastSelfHealRegenMs < 60_000L) return false

        // Both values are read under the router's monitor, in two separate blocks.
        val portOverrides = synchronized(router) { router.portOverrides.toMap() }
        val overridesChanged = synchronized(router) { router.portOverridesChanged }
        // Ports count as changed only when the router flagged a change and the map differs from
        // the one last applied.
        val portsChanged = overridesChanged && portOverrides != lastAppliedPortOverrides
        val needTlsFrag = state.tlsFallbackActive && !tlsFragApplied
        val needAllBlocked = state.allVpnBlocked && !allVpnBlockedApplied
        // New port overrides alone trigger a restart only while the active channel has no
        // throughput or a blocked or TLS-fallback state is active.
        val needPorts = portsChanged && (state.activeMbps <= 0.0 || state.allVpnBlocked || state.tlsFallbackActive)
        if (!needTlsFrag && !needAllBlocked && !needPorts) return false

        // The timestamp is set before generating, so a generation that throws still starts the 60
        // s throttle.
        lastSelfHealRegenMs = now
        val newGen = ConfigGenerator.generate(
            applicationContext,
            settings,
            pool.isCellular,
            pool.dnsServers,
            pool.groupKey(),
            state.tlsFallbackActive,
            portOverrides,
            state.allVpnBlocked,
        )
        // The new files and the applied flags are recorded before the restart, so the next call
        // compares against this config.
        generatedFiles = newGen
        tlsFragApplied = state.tlsFallbackActive
        allVpnBlockedApplied = state.allVpnBlocked
        lastAppliedPortOverrides = portOverrides
        synchronized(router) { router.portOverridesChanged = false }
        AppStateHolder.updateState(StateReducer(0, newGen))
        ProbeUtils.appendLog(
            "singbox",
            "[self-heal-regen] tlsFrag=${state.tlsFallbackActive} allBlocked=${state.allVpnBlocked} ports=${portOverrides.size}"
        )
        // The cores restart with the new config, then the router is reset to the default tag and
        // runs a full startup probe cycle.
        startCoreProcesses(newGen)
        waitForCoreReady(2500L)
        router.activeTag = newGen.defaultTag
        router.runProbeCycle(LaunchTrigger.STARTUP)
        return true
    }

    internal fun purgeClashConnections() {
        runCatching {
            // Sends DELETE /connections to the local clash API with the bearer secret; reading
            // responseCode is what sends the request.
            val connection = URL("http://127.0.0.1:19090/connections").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "DELETE"
                // Timeouts of 600 ms each, and any failure is swallowed, so a dead core only
                // delays the caller briefly.
                connection.connectTimeout = 600
                connection.readTimeout = 600
                connection.setRequestProperty("Authorization", "Bearer " + ConfigGenerator.clashSecret)
                connection.responseCode
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * The old callback is removed first, so at most one callback is registered at a time.
     */
    internal fun registerNetworkHandoverCallback() {
        unregisterNetworkHandoverCallback()
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val callback = NetworkChangeCallback(this)
        networkCallback = callback
        // If registration throws, the field still holds the callback, and the later unregister
        // also ignores its own failure.
        runCatching { manager.registerNetworkCallback(request, callback) }
    }

    private fun unregisterNetworkHandoverCallback() {
        val callback = networkCallback ?: return
        networkCallback = null
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        runCatching { manager.unregisterNetworkCallback(callback) }
    }

    /**
     * Screen-on and leaving doze are both treated as a wake; the receiver is not exported, so only
     * system broadcasts reach it.
     */
    internal fun registerWakeReceivers() {
        unregisterWakeReceivers()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    Intent.ACTION_SCREEN_ON -> onDeviceWake("screen_on")
                    PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED -> {
                        val power = getSystemService(Context.POWER_SERVICE) as? PowerManager
                        // The idle-mode broadcast fires on both entering and leaving doze; only
                        // leaving it counts as a wake.
                        if (power != null && !power.isDeviceIdleMode) {
                            onDeviceWake("doze_exit")
                        }
                    }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
        }
        wakeReceiver = receiver
        runCatching {
            registerReceiver(receiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED)
        }
    }

    private fun unregisterWakeReceivers() {
        val receiver = wakeReceiver ?: return
        wakeReceiver = null
        runCatching { unregisterReceiver(receiver) }
    }

    /**
     * Wake handling runs only with a router, a connected tunnel and no handover in progress.
     */
    private fun onDeviceWake(reason: String) {
        val router = router ?: return
        if (AppStateHolder.sharedState.value.connected && !handoverInProgress.get()) {
            scope.launch { handleDeviceWake(router, reason) }
        }
    }

    /**
     * Each call cancels the previous check, so after a burst of network events only the latest
     * check runs.
     */
    internal fun scheduleHandoverCheck() {
        // A captive-portal pause keeps the cores down until the portal is passed: no handover starts them.
        if (captivePortalPaused) return
        handoverJob?.cancel()
        handoverJob = scope.launch { checkNetworkHandover() }
    }

    /**
     * Restarting cancels the previous monitor, so at most one traffic loop is running.
     */
    internal fun startTrafficMonitor() {
        trafficJob?.cancel()
        trafficJob = scope.launch { monitorTraffic() }
    }

    private fun runSelfHealFix() {
        scope.launch { performSelfHealFix(this@ObneMexService) }
    }

    /**
     * Does nothing without a router; the probe runs on the IO scope.
     */
    private fun triggerImmediateProbe() {
        val router = router ?: return
        scope.launch { router.probeNow() }
    }

    // The service's steps whose bodies live in their own files.
    internal suspend fun CoroutineScope.runStartSequence(previousStop: Job?, previousStart: Job?, settings: RelaySettings) =
        with(VpnStartCoroutine(previousStop, previousStart, this@ObneMexService, settings)) { this@runStartSequence.run() }

    /**
     * The stop steps get the same previous-job handles as the start steps.
     */
    internal suspend fun CoroutineScope.runStopSequence(previousStop: Job?, previousStart: Job?) =
        with(VpnStopCoroutine(previousStop, previousStart, this@ObneMexService)) { this@runStopSequence.run() }

    /**
     * Runs on the scope launched by captureProcessLogs, one reader per core process.
     */
    private fun CoroutineScope.pumpProcessLogs(process: Process, tag: String) {
        ProcessLogReader(process, tag, this@ObneMexService, null).invoke(this, null)
    }

    private suspend fun awaitDarkPauseEnd(minutes: Int) = VpnRestartCoroutine(minutes, this).run()

    /**
     * The body of the forced switch is in initRouter, called with this service.
     */
    private suspend fun forceSwitchChannel() = initRouter(this)

    /**
     * The adopt parameters are passed unchanged to probeRouter.
     */
    private suspend fun adoptChannel(tag: String, mbps: Double, ttfbMs: Long, force: Boolean) = probeRouter(this, tag, mbps, ttfbMs, force)

    private suspend fun handleDeviceWake(router: ChannelManager, reason: String) = SelfHealCoroutine(this, router, reason).run()

    private suspend fun checkNetworkHandover() = NetworkHandoverCoroutine(this).run()

    private suspend fun CoroutineScope.monitorTraffic() = TrafficMonitorLoop(this@ObneMexService).run(this)

    /**
     * Answers each loopback request on DIAG_HTTP_PORT with the status JSON (state, active channel, recent core
     * logs) until stopLoopbackDiagServer closes the socket. A port already taken leaves it off.
     */
    private fun serveLoopbackDiagnostics() {
        // If the port is already taken or the bind fails, the job ends and no diagnostics are
        // served; the socket is published so stopLoopbackDiagServer can close it.
        val server = runCatching { ServerSocket(DIAG_HTTP_PORT, 8, InetAddress.getByName("127.0.0.1")) }.getOrNull() ?: return
        diagServerSocket = server
        while (!server.isClosed) {
            // After the socket is closed, accept fails and the loop breaks.
            val client = runCatching { server.accept() }.getOrNull() ?: break
            runCatching {
                client.use {
                    it.soTimeout = 2000
                    // Only the request line is read and its path is ignored, so every request gets
                    // the same status JSON.
                    it.getInputStream().bufferedReader().readLine()
                    val body = ProbeUtils.getStatusJson().toByteArray()
                    // Content-Length counts the encoded bytes, not the characters, so non-ASCII
                    // text in the JSON is sized correctly.
                    val head = "HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n"
                    it.getOutputStream().write(head.toByteArray() + body)
                }
            }
        }
    }
}
