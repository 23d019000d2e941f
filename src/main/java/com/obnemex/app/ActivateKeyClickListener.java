package com.obnemex.app;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.LifecycleCoroutineScopeImpl;

public final class ActivateKeyClickListener implements View.OnClickListener {
    public final EditText editKey;
    public final TextView statusTv;
    public final androidx.activity.m_2 activity;
    public final TextView btnActivate;
    public final R0.o_2 activateJob;
    public final Y0.x_2 scope;
    public final A.g store;
    public final String deviceId;
    public final l0.g dlg;
    public final Q0.a_2 onActivated;

    public ActivateKeyClickListener(EditText editKey, TextView statusTv, androidx.activity.m_2 activity,
            TextView btnActivate, R0.o_2 activateJob, LifecycleCoroutineScopeImpl scope, A.g store, String deviceId,
            l0.g dlg, ActivatedCallback onActivated) {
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
        ActivationRepository.onActivationKeyEntered(editKey, statusTv, activity, btnActivate, activateJob,
                (LifecycleCoroutineScopeImpl) scope, store, deviceId, dlg, (ActivatedCallback) onActivated);
    }
}
