/*
 * Drives a Quick Settings tile from the shared app state. A tap while connected or connecting
 * sends ACTION_STOP to ObneMexService. Otherwise the tap starts the service in the foreground with
 * ACTION_START, but only when VPN consent is granted and the activation check passes. If either is
 * missing, it opens MainActivity instead. After a start or stop request, the tile is redrawn at
 * once with the expected state and subtitle, and each later onStartListening redraws it from the
 * shared state.
 */
package com.obnemex.app

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.core.content.ContextCompat
import app.vpn.util.VpnUtils

class ObneMexTileService : TileService() {
    override fun onStartListening() {
        super.onStartListening()
        syncTileUi()
    }

    @SuppressLint("StartActivityAndCollapseDeprecated")
    override fun onClick() {
        super.onClick()
        val state = AppStateHolder.sharedState.value
        if (state.connected || state.connecting) {
            val stopIntent = Intent(this, ObneMexService::class.java).setAction(ObneMexService.ACTION_STOP)
            startService(stopIntent)
            syncTileUi(state = Tile.STATE_INACTIVE, subtitle = "Отключение...")
            return
        }

        VpnUtils.loadSettings(this)
        // VpnService.prepare returns null only when VPN consent is already granted. Without
        // consent, the activation check is not run.
        val vpnPrepared = VpnService.prepare(this) == null
        val activated = vpnPrepared && ActivationRepository.isActivatedNow(this)
        if (!vpnPrepared || !activated) {
            val open = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // From Android 14 the tile passes a PendingIntent. The plain Intent overload is used
            // only on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val pendingIntent = PendingIntent.getActivity(this, 102, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                startActivityAndCollapse(pendingIntent)
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(open)
            }
            return
        }

        val start = Intent(this, ObneMexService::class.java).setAction(ObneMexService.ACTION_START)
        ContextCompat.startForegroundService(this, start)
        syncTileUi(state = Tile.STATE_ACTIVE, subtitle = "Подключение...")
    }

    /**
     * An explicit state or subtitle overrides the derived one, which lets onClick show the
     * expected result before the service updates the shared state. Returns without drawing when
     * qsTile is null.
     */
    private fun syncTileUi(state: Int? = null, subtitle: String? = null) {
        val tile = qsTile ?: return
        val vpnState = AppStateHolder.sharedState.value
        val isConnecting = vpnState.connecting
        val isConnected = vpnState.connected
        val pauseUntil = vpnState.darkPauseUntilMs
        val isPaused = pauseUntil > System.currentTimeMillis()
        tile.label = "Adaptive VPN"
        tile.icon = Icon.createWithResource(this, R.drawable.ic_shield)
        tile.state = when {
            state != null -> state
            isConnected || isConnecting -> Tile.STATE_ACTIVE
            else -> Tile.STATE_INACTIVE
        }
        // Connecting takes precedence over connected. The pause text shows only when neither holds
        // and darkPauseUntilMs is still in the future. The node label is cut to 24 characters.
        tile.subtitle = subtitle ?: when {
            isConnecting -> "Подключение..."
            isConnected -> VpnUtils.formatNodeLabel(vpnState.activeTag, vpnState.activePingMs).take(24)
            isPaused -> "Пауза (таймер)"
            else -> "Отключено"
        }
        tile.updateTile()
    }

    companion object {
        /** Asks the system to bind the tile again, so onStartListening redraws it from the state. */
        @JvmStatic
        fun requestTileUpdate(context: Context) {
            runCatching { TileService.requestListeningState(context, ComponentName(context, ObneMexTileService::class.java)) }
        }
    }
}
