/*
 * Home-screen widget receiver. A toggle broadcast starts or stops ObneMexService according to the
 * shared VPN state, and update requests redraw each widget through WidgetUpdater.
 */
package com.obnemex.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import androidx.core.content.ContextCompat;

import app.vpn.util.VpnUtils;
import kotlin.jvm.internal.Intrinsics;

public final class ObneMexWidgetProvider extends AppWidgetProvider {
    private static final String ACTION_TOGGLE = "com.obnemex.app.WIDGET_TOGGLE";
    public static final WidgetUpdater Companion = new WidgetUpdater();

    @Override // android.appwidget.AppWidgetProvider, android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Calling super first keeps the standard widget broadcasts routed to onUpdate and the
        // other AppWidgetProvider callbacks.
        super.onReceive(context, intent);
        if (Intrinsics.areEqual(intent.getAction(), ACTION_TOGGLE)) {
            VpnStateSnapshot state = AppStateHolder.sharedState.getValue();
            // A connecting state counts as on, so a tap while connecting stops the service instead
            // of starting a second connect.
            if (!state.connected && !state.connecting) {
                VpnUtils.loadSettings(context);
                // The service starts directly only when VpnService.prepare returns null, which
                // means VPN consent is already granted, and the app is activated; otherwise
                // MainActivity opens instead.
                if (VpnService.prepare(context) == null && ActivationRepository.isActivatedNow(context)) {
                    ContextCompat.startForegroundService(context, new Intent(context, ObneMexService.class).setAction(ObneMexService.ACTION_START));
                } else {
                    // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context has no
                    // activity task.
                    context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } else {
                context.startService(new Intent(context, ObneMexService.class).setAction(ObneMexService.ACTION_STOP));
            }
            WidgetUpdater widgetUpdater = Companion;
            widgetUpdater.getClass();
            // Widgets are refreshed right after the start or stop request, from whatever state is
            // current at that moment.
            WidgetUpdater.updateAllWidgets(context);
        }
    }

    @Override // android.appwidget.AppWidgetProvider
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        for (int i : appWidgetIds) {
            WidgetUpdater widgetUpdater = Companion;
            widgetUpdater.getClass();
            WidgetUpdater.updateWidget(context, appWidgetManager, i);
        }
    }
}
