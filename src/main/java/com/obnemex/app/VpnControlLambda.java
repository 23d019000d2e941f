package com.obnemex.app;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import app.vpn.util.VpnUtils;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * The main screen's one-argument callbacks handed to the sheets; kind picks the job:
 * 0 settings changed (RelaySettings): restyle the main screen and redraw the current state;
 * 1 routing mode chosen (RoutingMode): a new mode is saved and re-applied when the VPN runs (the app picker
 *   and the domain editor save and apply their own lists), then as 0;
 * 2 dark pause (Integer minutes) and 4 pinned node (String id, null = automatic): sent to the service (the node
 *   also to the screen's settings, as 0);
 * 3 one-tap diagnostics (String test type): run in the activity's lifecycle scope.
 */
public final class VpnControlLambda implements Function1 {
    public final MainScreenBinder binder;
    public final int kind;

    public VpnControlLambda(MainScreenBinder binder, int kind) {
        this.binder = binder;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        MainScreenBinder binder = this.binder;
        AppCompatActivity activity = binder.hostActivity;
        switch (this.kind) {
            case 0:
                binder.applySettings((RelaySettings) value);
                new StatusRenderer(binder, null).invoke(AppStateHolder.sharedState.getValue(), null);
                break;
            case 1: {
                RelaySettings updated = VpnUtils.loadSettings(activity);
                if (updated.routingMode != value) {
                    // Bit 9 of the mask is routingMode: cleared, so the new mode is taken.
                    updated = RelaySettings.copy(updated, (RoutingMode) value, null, null, null, false, null, false, 0L, null, null, null, null, false, false, false, -513, 3);
                    VpnUtils.saveSettings(activity, updated);
                    VpnUiHelper.applyRoutingIfActive(activity);
                }
                new VpnControlLambda(binder, 0).invoke(updated);
                break;
            }
            case 2:
                activity.startService(new Intent(activity, ObneMexService.class).setAction("com.obnemex.app.DARK_PAUSE").putExtra("pause_minutes", ((Integer) value).intValue()));
                break;
            case 3: {
                String testType = (String) value;
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new DiagnosticsStartCoroutine(binder, testType).run(continuation));
                break;
            }
            default:
                activity.startService(new Intent(activity, ObneMexService.class).setAction("com.obnemex.app.SET_PINNED_SERVER").putExtra("pinned_server", (String) value));
                // Bit 24 of the mask is pinnedServer: the screen's settings take the chosen node, as after a routing choice.
                new VpnControlLambda(binder, 0).invoke(RelaySettings.copy(VpnUtils.loadSettings(activity), null, null, null, null, false, (String) value, false, 0L, null, null, null, null, false, false, false, ~(1 << 24), 3));
                break;
        }
        return Unit.INSTANCE;
    }
}
