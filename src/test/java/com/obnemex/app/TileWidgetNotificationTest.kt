/*
 * Robolectric tests for the tile, the home-screen widget and the foreground notification: which
 * Intents each tap sends and what text each shows. setUp gives each test a fresh ServiceHarness
 * and seeds AppStateHolder from the current network info; tearDown closes the harness. With no
 * activation, tile and widget taps open MainActivity and start no service. After
 * h.runStartSequence and h.endStartupRound, both show the connected node and a tap sends
 * ACTION_STOP. The notification's three actions send the pause, switch and stop Intents.
 */
package com.obnemex.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.view.View
import android.widget.TextView
import app.vpn.util.VpnUtils
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, TileWidgetNotificationTest.ShadowTileHost::class])
class TileWidgetNotificationTest {
    /** Robolectric's tile host has only the Intent form of startActivityAndCollapse; the system sends the PendingIntent. */
    @Implements(TileService::class)
    class ShadowTileHost : ShadowTileService() {
        @Implementation
        fun startActivityAndCollapse(pendingIntent: PendingIntent) {
            // Sending the PendingIntent puts the activity start in the shadow application's queue,
            // where tileTapWithoutActivationOpensMainActivity reads it from nextStartedActivity.
            pendingIntent.send()
        }
    }

    private lateinit var h: ServiceHarness

    @Before
    fun setUp() {
        h = ServiceHarness()
        AppStateHolder.updateState(ConnectionStateUpdater(NetworkInfoProvider.current(h.app), 2))
    }

    @After
    fun tearDown() {
        h.close()
    }

    private fun widget(): View {
        val manager = shadowOf(AppWidgetManager.getInstance(h.app))
        // createWidget makes a widget for the provider and layout, and getViewFor gives its
        // current view, so each call shows the state at that moment.
        return manager.getViewFor(manager.createWidget(ObneMexWidgetProvider::class.java, R.layout.widget_obnemex))
    }

    /**
     * The !! fails the test at once if the layout has no view with this id.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun tileTapWithoutActivationOpensMainActivity() {
        val tile = Robolectric.buildService(ObneMexTileService::class.java).create().get()
        tile.onClick()
        // nextStartedActivity takes the entry off the queue, so a second read would give the next
        // start or null.
        assertEquals(MainActivity::class.java.name, shadowOf(h.app).nextStartedActivity.component!!.className)
        // No service may have been started: without activation a tap must not reach
        // ObneMexService.
        assertNull(shadowOf(h.app).nextStartedService)
    }

    @Test
    fun widgetToggleWithoutActivationOpensMainActivity() {
        val view = widget()
        assertEquals("Отключено", view.text(R.id.widget_status))
        view.findViewById<View>(R.id.widget_toggle)!!.performClick()
        // The condition never holds, so this waits the full 500 ms before the start queue is read.
        waitUntil(500) { false }
        assertEquals(MainActivity::class.java.name, shadowOf(h.app).nextStartedActivity.component!!.className)
        assertNull(shadowOf(h.app).nextStartedService)
    }

    @Test
    fun tileAndWidgetShowTheConnectedNodeAndATapStops() {
        h.runStartSequence()
        h.endStartupRound()
        val s = h.state()
        // The expected label comes from the same formatter the tile and widget use, so the asserts
        // hold for whatever node the start sequence chose.
        val node = VpnUtils.formatNodeLabel(s.activeTag, s.activePingMs)
        val tile = Robolectric.buildService(ObneMexTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        // The tile shows only the first 24 characters of the label, while the widget at 91 shows
        // it whole.
        assertEquals(node.take(24), tile.qsTile.subtitle)
        val view = widget()
        assertEquals("Подключено", view.text(R.id.widget_status))
        assertEquals(node, view.text(R.id.widget_node))

        view.findViewById<View>(R.id.widget_toggle)!!.performClick()
        waitUntil(500) { false }
        assertEquals(ObneMexService.ACTION_STOP, shadowOf(h.app).nextStartedService.action)
        tile.onClick()
        // The stop Intent is kept because Robolectric records started services without running
        // them; it is fed to h.service by hand at 101.
        val stop = shadowOf(h.app).nextStartedService
        assertEquals(ObneMexService.ACTION_STOP, stop.action)
        // The tile shows its disconnecting text at once, before the service has handled the stop.
        assertEquals("Отключение...", tile.qsTile.subtitle)

        h.service.onStartCommand(stop, 0, 2)
        assertTrue(waitUntil { shadowOf(h.service).isStoppedBySelf })
        // onStartListening again makes the tile read the state the stop left behind.
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals("Отключено", tile.qsTile.subtitle)
        assertEquals("Отключено", widget().text(R.id.widget_status))
    }

    @Test
    fun notificationActionsSendTheirIntents() {
        h.runStartSequence()
        h.endStartupRound()
        val manager = shadowOf(h.app.getSystemService(NotificationManager::class.java))
        val notification = manager.allNotifications.single()
        assertEquals("Adaptive VPN", shadowOf(notification).contentTitle)
        assertEquals("Подключено • замер каналов...", shadowOf(notification).contentText)
        assertEquals(listOf("Пауза 15м", "Сменить узел", "Отключить"), notification.actions.map { it.title.toString() })
        // Each action's PendingIntent gives back its saved Intent, in title order: pause, switch,
        // stop.
        val (pause, switch, stop) = notification.actions.map { shadowOf(it.actionIntent).savedIntent }

        // The tag is read before the switch so the cooldown check at 125 looks at the node that
        // was left.
        val tag = h.service.router!!.activeTag
        assertEquals(ObneMexService.ACTION_FORCE_SWITCH, switch.action)
        // The service is given a different startId on each of the three calls: 2, 3 and 4.
        val switching = h.launchedBy { h.service.onStartCommand(switch, 0, 2) }
        // The switch ends with a probe round; it is over before the pause, so it rewrites no state after it.
        assertTrue(waitUntil { switching.all(Job::isCompleted) })
        // A tag with no cooldown entry counts as 0 and fails the check.
        assertTrue((h.service.router!!.cooldownUntil[tag] ?: 0L) > System.currentTimeMillis())

        assertEquals(ObneMexService.ACTION_DARK_PAUSE, pause.action)
        h.service.onStartCommand(pause, 0, 3)
        assertEquals("Тёмная пауза (15 мин) — автоподключение", h.state().statusNote)

        assertEquals(ObneMexService.ACTION_STOP, stop.action)
        h.service.onStartCommand(stop, 0, 4)
        assertTrue(waitUntil { shadowOf(h.service).isStoppedBySelf })
        assertEquals("Отключено", h.state().statusNote)

        // In compact mode only "Отключить" stays.
        VpnUtils.saveSettings(h.app, VpnUtils.loadSettings(h.app).copy(notifCompact = true))
        // The notification is rebuilt after the settings change; the "x" text itself is not
        // checked.
        h.service.updateNotification("x")
        assertEquals(listOf("Отключить"), manager.allNotifications.single().actions.map { it.title.toString() })
    }
}
