package com.obnemex.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.Set;

/**
 * Saves the app selection to one of two settings lists, syncs it, tells a live tunnel to use it,
 * then closes the dialog.
 */
public final class ApplyRoutingClickListener implements View.OnClickListener {
    public final Activity activity;
    public final boolean alternate;
    public final Set selected;
    public final Y0.x_2 scope;
    public final Q0.a_2 onApplied;
    public final l0.g dlg;

    public ApplyRoutingClickListener(Activity activity, boolean alternate, Set selected, Y0.x_2 scope, OnAppliedAction onApplied, l0.g dlg) {
        this.activity = activity;
        this.alternate = alternate;
        this.selected = selected;
        this.scope = scope;
        this.onApplied = onApplied;
        this.dlg = dlg;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        AppSettings settings = U0.d.D(activity);
        AppSettings updated;
        // alternate decides which settings list receives the selection. The other list keeps its
        // stored value.
        if (alternate) {
            updated = AppSettings.copy(settings, null, null, E0.j_2.B0(selected), null, false, null, false, 0L, null, null, null, null, false, false,
                    false, -4097, 3);
        } else {
            updated = AppSettings.copy(settings, null, E0.j_2.B0(selected), null, null, false, null, false, 0L, null, null, null, null, false, false,
                    false, -2049, 3);
        }
        // The settings are saved before the sync starts and before the service is told to apply
        // routing.
        U0.d.O(activity, updated);
        Y0.A_2.o(scope, null, null, new SettingsSyncCoroutine(activity, updated, null), 3);
        b1.l_2 vpnState = VpnStateStore.state;
        // A running or starting tunnel picks up the new routing at once
        if (((VpnStateSnapshot) vpnState.g()).connecting || ((VpnStateSnapshot) vpnState.g()).connected) {
            // An idle tunnel gets no intent and picks up the saved settings on its next start.
            activity.startService(new Intent(activity, ObneMexService.class).setAction("com.obnemex.app.APPLY_ROUTING"));
        }
        Q0.a_2 onApplied = this.onApplied;
        // onApplied may be null. In that case only the dialog closes.
        if (onApplied != null) {
            onApplied.a();
        }
        dlg.dismiss();
    }
}
