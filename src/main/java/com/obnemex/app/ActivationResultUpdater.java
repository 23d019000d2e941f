package com.obnemex.app;

import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

/**
 * Applies an activation result to the key dialog on the UI.
 */
public final class ActivationResultUpdater extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TextView $btn;
    public final ActivationResult $keyState;
    public final BottomSheetDialog $progressDialog;
    public final Function0 $onActivated;
    public final ComponentActivity $this_activateKey;
    public final TextView $txtMsg;

    public ActivationResultUpdater(ComponentActivity activity, TextView textView, ActivationResult keyState, TextView textView2, BottomSheetDialog progressDialog, ServiceActionRunnable onActivated, Continuation continuation) {
        super(2, continuation);
        this.$this_activateKey = activity;
        this.$btn = textView;
        this.$keyState = keyState;
        this.$txtMsg = textView2;
        this.$progressDialog = progressDialog;
        this.$onActivated = onActivated;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // A finishing or destroyed activity gets no UI updates, and onActivated is not called.
        if (!this.$this_activateKey.isFinishing() && !this.$this_activateKey.isDestroyed()) {
            // The button is re-enabled whatever the outcome.
            this.$btn.setEnabled(true);
            this.$btn.setAlpha(1.0f);
            this.$btn.setText("АКТИВИРОВАТЬ");
            // Success needs both ok and status "active"; ok with any other status is handled as a
            // failure.
            if (this.$keyState.ok && Intrinsics.areEqual(this.$keyState.status, "active")) {
                this.$txtMsg.setTextColor(ContextCompat.getColor(this.$this_activateKey, 2131034880));
                String message = this.$keyState.message;
                TextView textView = this.$txtMsg;
                if (StringsKt.isBlank(message)) {
                    message = "Устройство активировано";
                }
                textView.setText(message);
                Toast.makeText(this.$this_activateKey, "A.VPN активирован", 0).show();
                // The dialog is dismissed only if it is still showing. onActivated runs after all
                // UI updates.
                if (this.$progressDialog.isShowing()) {
                    this.$progressDialog.dismiss();
                }
                this.$onActivated.invoke();
            } else {
                this.$txtMsg.setTextColor(ContextCompat.getColor(this.$this_activateKey, 2131034881));
                String message = this.$keyState.message;
                TextView textView2 = this.$txtMsg;
                if (StringsKt.isBlank(message)) {
                    message = "Не удалось активировать ключ (" + this.$keyState.status + ')';
                }
                textView2.setText(message);
            }
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Continuation create(Object obj, Continuation<?> continuation) {
        TextView textView = this.$txtMsg;
        // onActivated must be a ServiceActionRunnable, or this cast throws ClassCastException.
        ServiceActionRunnable onActivated = (ServiceActionRunnable) this.$onActivated;
        return new ActivationResultUpdater(this.$this_activateKey, this.$btn, this.$keyState, textView, this.$progressDialog, onActivated, continuation);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((ActivationResultUpdater) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
