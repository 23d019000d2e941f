package com.obnemex.app;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import app.vpn.util.VpnUtils;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * The main screen's no-argument actions handed to the sheets; kind picks the job:
 * 0 check for an update (with the dialog, or a Toast when none); 1 open the activation sheet;
 * 2 self-heal and 3 re-probe all channels (sent to the service); 4 after a successful activation,
 * restyle and redraw the main screen with the stored settings, which the activation may have synced.
 */
public final class ServiceActionRunnable implements Function0 {
    public final MainScreenBinder binder;
    public final int kind;

    public ServiceActionRunnable(MainScreenBinder binder, int kind) {
        this.binder = binder;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        MainScreenBinder binder = this.binder;
        AppCompatActivity activity = binder.hostActivity;
        switch (this.kind) {
            case 0:
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> OtaUpdateCheckCoroutineKt.checkOtaUpdate(binder, true, continuation));
                break;
            case 1:
                binder.promptActivation();
                break;
            case 2:
                activity.startService(new Intent(activity, ObneMexService.class).setAction("com.obnemex.app.SELF_HEAL_FIX"));
                break;
            case 3:
                activity.startService(new Intent(activity, ObneMexService.class).setAction("com.obnemex.app.FORCE_PROBE"));
                break;
            default:
                new VpnControlLambda(binder, 0).invoke(VpnUtils.loadSettings(activity));
                break;
        }
        return Unit.INSTANCE;
    }
}
