package com.obnemex.app;

import android.app.Activity;

import androidx.lifecycle.LifecycleCoroutineScopeImpl;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

import java.util.ArrayList;
import java.util.List;

/**
 * One class serves two dialog actions, chosen by kind. Both read RelaySettings from settings.element
 * when invoked, not when constructed. Each passes a modified copy to
 * VpnUiHelper.applyThemeSettings, then dismisses the dialog.
 */
public final class AppearanceApplyAction implements Function0 {
    public final int kind;
    public final Ref.ObjectRef settings;
    public final BottomSheetDialog dialog;
    public final Ref.ObjectRef tokens;
    public final Activity activity;
    public final List sectionLabels;
    public final Function1 onAppearanceChanged;
    public final CoroutineScope scope;
    public final float scale;

    /**
     * Arguments arrive in a different order from the fields. f is scale and i is kind, the lambda
     * becomes onAppearanceChanged, and the lifecycle scope becomes scope.
     */
    public AppearanceApplyAction(float f, int i, Ref.ObjectRef settingsHolder, Ref.ObjectRef settingsHolder2, Activity activity, LifecycleCoroutineScopeImpl lifecycleCoroutineScopeImpl, VpnControlLambda vpnControlLambda, ArrayList arrayList, BottomSheetDialog dialog) {
        this.kind = i;
        this.settings = settingsHolder;
        this.dialog = dialog;
        this.tokens = settingsHolder2;
        this.activity = activity;
        this.sectionLabels = arrayList;
        this.onAppearanceChanged = vpnControlLambda;
        this.scope = lifecycleCoroutineScopeImpl;
        this.scale = f;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            // Kind 0 passes the negation of the current expertMode to RelaySettings.copy.
            case 0:
                Ref.ObjectRef settingsHolder = this.settings;
                Intrinsics.checkNotNullParameter(settingsHolder, "$settings");
                BottomSheetDialog dlg = this.dialog;
                Intrinsics.checkNotNullParameter(dlg, "$dlg");
                Ref.ObjectRef settingsHolder2 = this.tokens;
                Intrinsics.checkNotNullParameter(settingsHolder2, "$tokens");
                Activity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "$activity");
                List list = this.sectionLabels;
                Intrinsics.checkNotNullParameter(list, "$sectionLabels");
                Function1 oneArgFunction = this.onAppearanceChanged;
                Intrinsics.checkNotNullParameter(oneArgFunction, "$onAppearanceChanged");
                CoroutineScope coroutineScope = this.scope;
                Intrinsics.checkNotNullParameter(coroutineScope, "$scope");
                RelaySettings settings = (RelaySettings) settingsHolder.element;
                VpnUiHelper.applyThemeSettings(settingsHolder, settingsHolder2, activity, dlg, list, oneArgFunction, coroutineScope, this.scale, RelaySettings.copy(settings, null, null, null, null, false, null, false, 0L, null, null, null, null, false, !settings.expertMode, false, -1, 2));
                // The dialog is dismissed only after applyThemeSettings returns, so it stays open
                // if that call throws.
                dlg.dismiss();
                return Unit.INSTANCE;
            // Any kind other than 0 passes the negation of the current adblockEnabled instead.
            default:
                Ref.ObjectRef settingsHolder3 = this.settings;
                Intrinsics.checkNotNullParameter(settingsHolder3, "$settings");
                BottomSheetDialog dlg2 = this.dialog;
                Intrinsics.checkNotNullParameter(dlg2, "$dlg");
                Ref.ObjectRef settingsHolder4 = this.tokens;
                Intrinsics.checkNotNullParameter(settingsHolder4, "$tokens");
                Activity activity2 = this.activity;
                Intrinsics.checkNotNullParameter(activity2, "$activity");
                List list2 = this.sectionLabels;
                Intrinsics.checkNotNullParameter(list2, "$sectionLabels");
                Function1 oneArgFunction2 = this.onAppearanceChanged;
                Intrinsics.checkNotNullParameter(oneArgFunction2, "$onAppearanceChanged");
                CoroutineScope coroutineScope2 = this.scope;
                Intrinsics.checkNotNullParameter(coroutineScope2, "$scope");
                RelaySettings settings2 = (RelaySettings) settingsHolder3.element;
                VpnUiHelper.applyThemeSettings(settingsHolder3, settingsHolder4, activity2, dlg2, list2, oneArgFunction2, coroutineScope2, this.scale, RelaySettings.copy(settings2, null, null, null, null, !settings2.adblockEnabled, null, false, 0L, null, null, null, null, false, false, false, -16385, 3));
                dlg2.dismiss();
                return Unit.INSTANCE;
        }
    }
}
