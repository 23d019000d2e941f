/*
 * Applies the outcome of an activation request to the activation sheet, as a two-argument
 * coroutine body. invoke builds a fresh copy through create, bound to the given continuation, and
 * runs invokeSuspend on it at once; the copy shares the same activity, views, dialog and callback.
 * The body first re-enables the activate button. On success it shows the message and a toast,
 * dismisses the dialog and calls onActivated; otherwise it shows an error message in the status
 * text.
 */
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

public final class ActivationResultUpdater extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TextView activateButton;
    public final ActivationResult activationResult;
    public final BottomSheetDialog dialog;
    /**
     * Typed as Function0 but always holds the ServiceActionRunnable passed to the constructor,
     * which create relies on when it casts it back.
     */
    public final Function0 onActivated;
    public final ComponentActivity activity;
    public final TextView statusText;

    public ActivationResultUpdater(ComponentActivity activity, TextView activateButton, ActivationResult activationResult, TextView statusText, BottomSheetDialog dialog, ServiceActionRunnable onActivated, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.activateButton = activateButton;
        this.activationResult = activationResult;
        this.statusText = statusText;
        this.dialog = dialog;
        this.onActivated = onActivated;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // All view work is skipped once the activity is finishing or destroyed, so a late result
        // changes nothing and the callback never runs.
        if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
            this.activateButton.setEnabled(true);
            this.activateButton.setAlpha(1.0f);
            this.activateButton.setText("АКТИВИРОВАТЬ");
            // Success needs both ok and a status of exactly "active"; an ok result whose status
            // is, say, "pending" takes the error branch.
            if (this.activationResult.ok && Intrinsics.areEqual(this.activationResult.status, "active")) {
                this.statusText.setTextColor(ContextCompat.getColor(this.activity, R.color.success_color));
                String message = this.activationResult.message;
                if (StringsKt.isBlank(message)) {
                    message = "Устройство активировано";
                }
                statusText.setText(message);
                Toast.makeText(this.activity, "A.VPN активирован", Toast.LENGTH_SHORT).show();
                if (this.dialog.isShowing()) {
                    this.dialog.dismiss();
                }
                // The callback runs only after the dialog has been dismissed.
                this.onActivated.invoke();
            } else {
                this.statusText.setTextColor(ContextCompat.getColor(this.activity, R.color.error_color));
                String message = this.activationResult.message;
                if (StringsKt.isBlank(message)) {
                    // With a blank message and status "expired", the text becomes the fixed
                    // failure phrase followed by (expired).
                    message = "Не удалось активировать ключ (" + this.activationResult.status + ')';
                }
                statusText.setText(message);
            }
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Continuation create(Object value, Continuation<?> continuation) {
        ServiceActionRunnable onActivated = (ServiceActionRunnable) this.onActivated;
        return new ActivationResultUpdater(this.activity, this.activateButton, this.activationResult, statusText, this.dialog, onActivated, continuation);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((ActivationResultUpdater) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
