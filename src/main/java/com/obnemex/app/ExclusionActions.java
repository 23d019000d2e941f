package com.obnemex.app;

import android.app.Activity;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.LinkedHashSet;
import java.util.Set;

import app.vpn.util.VpnUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The two routing-sheet rows chosen by the constructor. Kind 0 adds the Russian bank and service
 * apps to the excluded apps in one tap; kind 1 opens the editor of domains forced through the VPN.
 * Both close the routing sheet and hand the routing mode on to the routing callback.
 */
public final class ExclusionActions implements Function0 {
    public final int kind;
    public final Activity activity;
    public final Function1 onModeChanged;
    public final BottomSheetDialog dialog;

    public ExclusionActions(Activity activity, Function1 onModeChanged, BottomSheetDialog dialog) {
        this.kind = 0;
        this.activity = activity;
        this.onModeChanged = onModeChanged;
        this.dialog = dialog;
    }

    public ExclusionActions(BottomSheetDialog dialog, Activity activity, Function1 onModeChanged) {
        this.kind = 1;
        this.dialog = dialog;
        this.activity = activity;
        this.onModeChanged = onModeChanged;
    }

    @Override
    public final Object invoke() {
        this.dialog.dismiss();
        if (this.kind == 0) {
            RelaySettings settings = VpnUtils.loadSettings(this.activity);
            Set excluded = new LinkedHashSet(settings.excludedPackages);
            excluded.addAll(VpnUiHelper.bankAppPackages);
            VpnUtils.saveSettings(this.activity, RelaySettings.copy(settings, null, excluded, null, null, false, null, false, 0L, null, null, null, null, false, false,
                    false, -2049, 3));
            VpnUiHelper.applyRoutingIfActive(this.activity);
            Toast.makeText(this.activity, "Банки и сервисы РФ идут напрямую (исключено: " + excluded.size() + ")", Toast.LENGTH_SHORT).show();
            new ModeChangeAction(0, this.onModeChanged, this.activity).invoke();
        } else {
            VpnUiHelper.showDomainEditor(this.activity, new ModeChangeAction(0, this.onModeChanged, this.activity));
        }
        return Unit.INSTANCE;
    }
}
