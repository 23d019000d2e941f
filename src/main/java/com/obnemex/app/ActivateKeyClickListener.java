/*
 * Relays a click on the activation button to ActivationRepository.onActivationKeyEntered, passing
 * along every object captured at construction unchanged. ActivateOnEditorDoneListener makes the
 * same call from the keyboard's Done action, so both entry points share one activation path.
 */
package com.obnemex.app;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.LifecycleCoroutineScopeImpl;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;
import store.PrefStore;

public final class ActivateKeyClickListener implements View.OnClickListener {
    public final EditText editKey;
    public final TextView statusTv;
    public final ComponentActivity activity;
    public final TextView btnActivate;
    /**
     * A mutable holder rather than a plain value, so a job the activation call stores into it is
     * seen by every other piece of code holding the same Ref.
     */
    public final Ref.ObjectRef activateJob;
    public final CoroutineScope scope;
    public final PrefStore store;
    public final String deviceId;
    public final BottomSheetDialog dlg;
    public final Function0 onActivated;

    public ActivateKeyClickListener(EditText editKey, TextView statusTv, ComponentActivity activity,
            TextView btnActivate, Ref.ObjectRef activateJob, LifecycleCoroutineScopeImpl scope, PrefStore store, String deviceId,
            BottomSheetDialog dlg, ServiceActionRunnable onActivated) {
        this.editKey = editKey;
        this.statusTv = statusTv;
        this.activity = activity;
        this.btnActivate = btnActivate;
        this.activateJob = activateJob;
        this.scope = scope;
        this.store = store;
        this.deviceId = deviceId;
        this.dlg = dlg;
        this.onActivated = onActivated;
    }

    @Override
    public final void onClick(View view) {
        // The casts back to LifecycleCoroutineScopeImpl and ServiceActionRunnable succeed because
        // the constructor only accepts those types, even though the fields are declared more
        // broadly.
        ActivationRepository.onActivationKeyEntered(editKey, statusTv, activity, btnActivate, activateJob,
                (LifecycleCoroutineScopeImpl) scope, store, deviceId, dlg, (ServiceActionRunnable) onActivated);
    }
}
