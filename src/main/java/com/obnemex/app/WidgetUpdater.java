package com.obnemex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.vpn.util.VpnUtils;

/**
 * Draws the home-screen widget from the shared state: a status line, the node line and a toggle that sends
 * WIDGET_TOGGLE to ObneMexWidgetProvider. ObneMexWidgetProvider.Companion is an instance of it.
 */
public final class WidgetUpdater {
    public static void updateAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        for (int id : manager.getAppWidgetIds(new ComponentName(context, ObneMexWidgetProvider.class))) {
            updateWidget(context, manager, id);
        }
    }

    public static void updateWidget(Context context, AppWidgetManager manager, int widgetId) {
        VpnStateSnapshot state = AppStateHolder.sharedState.getValue();
        boolean paused = state.darkPauseUntilMs > System.currentTimeMillis();
        // The same texts as the quick-settings tile: connecting outranks connected, the pause shows while it lasts.
        String status = state.connecting ? "Подключение..." : state.connected ? "Подключено" : paused ? "Пауза (таймер)" : "Отключено";
        String node = state.connected ? VpnUtils.formatNodeLabel(state.activeTag, state.activePingMs) : "Adaptive VPN";
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_obnemex);
        views.setTextViewText(R.id.widget_status, status);
        views.setTextViewText(R.id.widget_node, node);
        views.setTextViewText(R.id.widget_toggle, state.connected || state.connecting ? "Отключить" : "Подключить");
        Intent toggle = new Intent(context, ObneMexWidgetProvider.class).setAction("com.obnemex.app.WIDGET_TOGGLE");
        views.setOnClickPendingIntent(R.id.widget_toggle, PendingIntent.getBroadcast(context, 0, toggle,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        manager.updateAppWidget(widgetId, views);
    }
}
