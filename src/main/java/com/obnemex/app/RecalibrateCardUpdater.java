/*
 * Runs as a coroutine lambda that takes a VpnStateSnapshot and hands it, with the card views,
 * theme, shared flags and scope it holds, to VpnUiHelper.updateRecalibrateButton. A call goes
 * through invoke, which uses create to build a fresh instance holding the snapshot, then runs
 * invokeSuspend on it. The Ref holders are shared with the code that built the first instance, so
 * updates to them carry across snapshots.
 */
package com.obnemex.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LifecycleCoroutineScopeImpl;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

public final class RecalibrateCardUpdater extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Set only by create to the incoming argument and read back in invokeSuspend as a
     * VpnStateSnapshot.
     */
    public Object state;
    public final Ref.BooleanRef calibrationRunning;
    public final Ref.ObjectRef hideJob;
    public final LinearLayout probeCard;
    public final TextView headerTitle;
    public final TextView statusText;
    public final ThemeTokens theme;
    public final TextView infoText;
    public final LinearLayout progressRow;
    public final View progressFill;
    public final View progressRest;
    public final Ref.BooleanRef probeTriggered;
    public final CoroutineScope scope;

    public RecalibrateCardUpdater(Ref.BooleanRef calibrationRunning, Ref.ObjectRef hideJob, LinearLayout probeCard,
            TextView headerTitle, TextView statusText, ThemeTokens theme, TextView infoText,
            LinearLayout progressRow, View progressFill, View progressRest, Ref.BooleanRef probeTriggered,
            LifecycleCoroutineScopeImpl scope, Continuation continuation) {
        // Arity 2 matches Function2: the snapshot plus the continuation.
        super(2, continuation);
        this.calibrationRunning = calibrationRunning;
        this.hideJob = hideJob;
        this.probeCard = probeCard;
        this.headerTitle = headerTitle;
        this.statusText = statusText;
        this.theme = theme;
        this.infoText = infoText;
        this.progressRow = progressRow;
        this.progressFill = progressFill;
        this.progressRest = progressRest;
        this.probeTriggered = probeTriggered;
        this.scope = scope;
    }

    @Override
    public final Object invoke(Object snapshot, Object continuation) {
        // A value that is not a VpnStateSnapshot fails here with a ClassCastException.
        RecalibrateCardUpdater updater = (RecalibrateCardUpdater) create((VpnStateSnapshot) snapshot, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        updater.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object state, Continuation<?> continuation) {
        // The field is typed as CoroutineScope, so it is cast back to the type the constructor
        // takes.
        LifecycleCoroutineScopeImpl scope = (LifecycleCoroutineScopeImpl) this.scope;
        RecalibrateCardUpdater updater = new RecalibrateCardUpdater(calibrationRunning, hideJob, probeCard, headerTitle,
                statusText, theme, infoText, progressRow, progressFill, progressRest, probeTriggered, scope,
                continuation);
        updater.state = state;
        return updater;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows the failure if the coroutine was resumed with one.
        ResultKt.throwOnFailure(result);
        VpnStateSnapshot state = (VpnStateSnapshot) this.state;
        LifecycleCoroutineScopeImpl scope = (LifecycleCoroutineScopeImpl) this.scope;
        VpnUiHelper.updateRecalibrateButton(calibrationRunning, hideJob, probeCard, headerTitle, statusText, theme,
                infoText, progressRow, progressFill, progressRest, probeTriggered, scope, state);
        // There is no suspension point, so the work finishes in one call.
        return Unit.INSTANCE;
    }
}
