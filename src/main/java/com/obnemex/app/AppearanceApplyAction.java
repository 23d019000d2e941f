/*
 * Toggles one flag in the current relay settings and applies the result for a bottom-sheet action.
 * invoke reads the settings held in the shared holder, builds an altered copy through
 * RelaySettings.copy, and passes that copy to VpnUiHelper.applyThemeSettings. The settings holder,
 * tokens holder, activity, dialog, labels, callback, scope and density go along with it. The
 * dialog is dismissed only after the apply call returns, so an exception thrown while applying
 * leaves it open.
 */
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
    /**
     * 0 selects the branch that negates expertMode. Every other value, not just 1, falls to the
     * default branch, which negates adblockEnabled.
     */
    public final int kind;
    /**
     * Shared holder whose element is cast to RelaySettings at invoke time. A non-RelaySettings
     * element would fail the cast before anything is applied.
     */
    public final Ref.ObjectRef settings;
    public final BottomSheetDialog dialog;
    public final Ref.ObjectRef tokens;
    public final Activity activity;
    public final List sectionLabels;
    /**
     * Declared as the general one-argument function type. The constructor accepts only a
     * VpnControlLambda, so that type must implement Function1.
     */
    public final Function1 onAppearanceChanged;
    /**
     * The constructor supplies a LifecycleCoroutineScopeImpl, which is stored here under the
     * CoroutineScope interface.
     */
    public final CoroutineScope scope;
    /**
     * Forwarded unchanged as the float argument of applyThemeSettings. It is never used in any
     * computation in this class.
     */
    public final float density;

    /**
     * Arguments arrive in a different order from the fields.
     */
    public AppearanceApplyAction(float density, int kind, Ref.ObjectRef settings, Ref.ObjectRef tokens, Activity activity, LifecycleCoroutineScopeImpl scope, VpnControlLambda onAppearanceChanged, ArrayList sectionLabels, BottomSheetDialog dialog) {
        this.kind = kind;
        this.settings = settings;
        this.dialog = dialog;
        this.tokens = tokens;
        this.activity = activity;
        this.sectionLabels = sectionLabels;
        this.onAppearanceChanged = onAppearanceChanged;
        this.scope = scope;
        this.density = density;
    }

    /**
     * Both branches first pass every captured reference through checkNotNullParameter, so a null
     * capture fails before the settings are read or changed. Only the negated flag depends on the
     * current settings. The other copy arguments are constants, and what they mean is decided
     * inside RelaySettings.copy. Returns Unit.INSTANCE because Function0 must return an Object.
     */
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                Ref.ObjectRef settingsHolder = this.settings;
                Intrinsics.checkNotNullParameter(settingsHolder, "$settings");
                BottomSheetDialog dlg = this.dialog;
                Intrinsics.checkNotNullParameter(dlg, "$dlg");
                Ref.ObjectRef tokensHolder = this.tokens;
                Intrinsics.checkNotNullParameter(tokensHolder, "$tokens");
                Activity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "$activity");
                List sectionLabels = this.sectionLabels;
                Intrinsics.checkNotNullParameter(sectionLabels, "$sectionLabels");
                Function1 onAppearanceChanged = this.onAppearanceChanged;
                Intrinsics.checkNotNullParameter(onAppearanceChanged, "$onAppearanceChanged");
                CoroutineScope scope = this.scope;
                Intrinsics.checkNotNullParameter(scope, "$scope");
                RelaySettings settings = (RelaySettings) settingsHolder.element;
                // The copy negates expertMode taken from the same settings snapshot read just
                // above. For example, expertMode false yields a copy built with true.
                VpnUiHelper.applyThemeSettings(settingsHolder, tokensHolder, activity, dlg, sectionLabels, onAppearanceChanged, scope, this.density, RelaySettings.copy(settings, null, null, null, null, false, null, false, 0L, null, null, null, null, false, !settings.expertMode, false, -1, 2));
                dlg.dismiss();
                return Unit.INSTANCE;
            }
            default: {
                Ref.ObjectRef settingsHolder = this.settings;
                Intrinsics.checkNotNullParameter(settingsHolder, "$settings");
                BottomSheetDialog dlg = this.dialog;
                Intrinsics.checkNotNullParameter(dlg, "$dlg");
                Ref.ObjectRef tokensHolder = this.tokens;
                Intrinsics.checkNotNullParameter(tokensHolder, "$tokens");
                Activity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "$activity");
                List sectionLabels = this.sectionLabels;
                Intrinsics.checkNotNullParameter(sectionLabels, "$sectionLabels");
                Function1 onAppearanceChanged = this.onAppearanceChanged;
                Intrinsics.checkNotNullParameter(onAppearanceChanged, "$onAppearanceChanged");
                CoroutineScope scope = this.scope;
                Intrinsics.checkNotNullParameter(scope, "$scope");
                RelaySettings settings = (RelaySettings) settingsHolder.element;
                // Same sequence as the first branch, but the negated value passed into the copy is
                // adblockEnabled. The trailing constant arguments also differ from the first
                // branch.
                VpnUiHelper.applyThemeSettings(settingsHolder, tokensHolder, activity, dlg, sectionLabels, onAppearanceChanged, scope, this.density, RelaySettings.copy(settings, null, null, null, null, !settings.adblockEnabled, null, false, 0L, null, null, null, null, false, false, false, -16385, 3));
                dlg.dismiss();
                return Unit.INSTANCE;
            }
        }
    }
}
