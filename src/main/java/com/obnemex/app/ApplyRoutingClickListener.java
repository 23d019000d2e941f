/*
 * Applies the app selection from a bottom-sheet dialog to the stored relay settings when its
 * button is clicked. The click loads the settings, writes a copy of the selected package names
 * into one of two lists, and saves the result. It then starts a background sync in the given scope
 * and asks the service to reapply routing if the tunnel is connecting or connected. Finally it
 * calls the optional callback and closes the dialog.
 */
package com.obnemex.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Set;

import app.vpn.util.VpnUtils;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.StateFlow;

public final class ApplyRoutingClickListener implements View.OnClickListener {
    public final Activity activity;
    public final boolean selectedAppsMode;
    public final Set selected;
    public final CoroutineScope scope;
    public final Function0 onApplied;
    public final BottomSheetDialog dlg;

    public ApplyRoutingClickListener(Activity activity, boolean selectedAppsMode, Set selected, CoroutineScope scope, ModeChangeAction onApplied, BottomSheetDialog dlg) {
        this.activity = activity;
        this.selectedAppsMode = selectedAppsMode;
        this.selected = selected;
        this.scope = scope;
        this.onApplied = onApplied;
        this.dlg = dlg;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        RelaySettings settings = VpnUtils.loadSettings(activity);
        RelaySettings updated;
        // selectedAppsMode decides which settings list receives the selection. The other list keeps its
        // stored value.
        if (selectedAppsMode) {
            // toSet takes a snapshot of the selection, so later checkbox changes to the shared set
            // do not reach the saved settings.
            updated = RelaySettings.copy(settings, null, null, CollectionsKt.toSet(selected), null, false, null, false, 0L, null, null, null, null, false, false,
                    false, -4097, 3);
        } else {
            updated = RelaySettings.copy(settings, null, CollectionsKt.toSet(selected), null, null, false, null, false, 0L, null, null, null, null, false, false,
                    false, -2049, 3);
        }
        VpnUtils.saveSettings(activity, updated);
        // The sync is launched without being awaited, so the code below does not wait for it.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SettingsSyncCoroutine(activity, updated, null));
        StateFlow vpnState = AppStateHolder.sharedState;
        // A running or starting tunnel picks up the new routing at once
        if (((VpnStateSnapshot) vpnState.getValue()).connecting || ((VpnStateSnapshot) vpnState.getValue()).connected) {
            activity.startService(new Intent(activity, ObneMexService.class).setAction("com.obnemex.app.APPLY_ROUTING"));
        }
        // onApplied may be null, in which case only the save, sync, service request and dismissal
        // take place.
        Function0 onApplied = this.onApplied;
        if (onApplied != null) {
            onApplied.invoke();
        }
        // Dismissal comes last, after the settings are saved and the service is asked to reapply
        // routing.
        dlg.dismiss();
    }
}
