/*
 * Turns one appearance choice from a picker into a full settings update. invoke takes the picked
 * value and builds a new RelaySettings from the current one in the shared settings holder, with
 * only that choice replaced. It then passes the result, with the UI context stored at
 * construction, to VpnUiHelper.applyThemeSettings. The kind field picks what the value is: 0 a
 * theme mode, 1 an accent preset, 2 a density mode, 3 a dial style, and any other number a boolean
 * flag.
 */
package com.obnemex.app;

import android.app.Activity;

import androidx.lifecycle.LifecycleCoroutineScopeImpl;

import java.util.ArrayList;
import java.util.List;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

public final class AppearanceApplier implements Function1 {
    /**
     * Fixed for the life of the instance; any value outside 0 to 3 falls to the boolean case in
     * invoke.
     */
    public final int kind;
    /**
     * A shared mutable cell whose element is read at each invoke, so every call starts from
     * whatever value the cell holds at that moment, not the value seen at construction.
     */
    public final Ref.ObjectRef settings;
    public final Ref.ObjectRef tokens;
    public final Activity activity;
    public final BottomSheetDialog dialog;
    public final List sectionLabels;
    public final Function1 onAppearanceChanged;
    public final CoroutineScope scope;
    /**
     * A plain float passed through unchanged to applyThemeSettings, separate from the DensityMode
     * value handled in case 2.
     */
    public final float density;

    /**
     * Parameters come in a different order from the fields, so callers must match this signature
     * and not the field layout.
     */
    public AppearanceApplier(float density, int kind, Ref.ObjectRef settings, Ref.ObjectRef tokens, Activity activity, LifecycleCoroutineScopeImpl scope, VpnControlLambda onAppearanceChanged, ArrayList sectionLabels, BottomSheetDialog dialog) {
        this.kind = kind;
        this.settings = settings;
        this.tokens = tokens;
        this.activity = activity;
        this.dialog = dialog;
        this.sectionLabels = sectionLabels;
        this.onAppearanceChanged = onAppearanceChanged;
        this.scope = scope;
        this.density = density;
    }

    /**
     * Each case builds a new settings value from the current one in settings.element and hands it to
     * applyThemeSettings. Only the chosen field differs between cases.
     */
    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                // A value of any other type throws ClassCastException here, before any settings
                // are built; a null passes the cast.
                ThemeMode value = (ThemeMode) obj;
                // Apart from the cast value, every argument is the same null, false or zero in all
                // cases; the cases differ only in where the value goes and in the trailing
                // integers passed to copy.
                RelaySettings updated = RelaySettings.copy((RelaySettings) this.settings.element, null, null, null, null, false, null, false, 0L, value, null, null, null, false,
                        false, false, -134217729, 3);
                // The same context arguments are passed in every case, so only updated changes
                // what the call receives.
                VpnUiHelper.applyThemeSettings(this.settings, this.tokens, this.activity, this.dialog, this.sectionLabels, this.onAppearanceChanged, this.scope, this.density, updated);
                return Unit.INSTANCE;
            }
            case 1: {
                AccentPreset value = (AccentPreset) obj;
                RelaySettings updated = RelaySettings.copy((RelaySettings) this.settings.element, null, null, null, null, false, null, false, 0L, null, value, null, null, false,
                        false, false, -268435457, 3);
                VpnUiHelper.applyThemeSettings(this.settings, this.tokens, this.activity, this.dialog, this.sectionLabels, this.onAppearanceChanged, this.scope, this.density, updated);
                return Unit.INSTANCE;
            }
            case 2: {
                DensityMode value = (DensityMode) obj;
                RelaySettings updated = RelaySettings.copy((RelaySettings) this.settings.element, null, null, null, null, false, null, false, 0L, null, null, value, null, false,
                        false, false, -536870913, 3);
                VpnUiHelper.applyThemeSettings(this.settings, this.tokens, this.activity, this.dialog, this.sectionLabels, this.onAppearanceChanged, this.scope, this.density, updated);
                return Unit.INSTANCE;
            }
            case 3: {
                DialStyle value = (DialStyle) obj;
                RelaySettings updated = RelaySettings.copy((RelaySettings) this.settings.element, null, null, null, null, false, null, false, 0L, null, null, null, value, false,
                        false, false, -1073741825, 3);
                VpnUiHelper.applyThemeSettings(this.settings, this.tokens, this.activity, this.dialog, this.sectionLabels, this.onAppearanceChanged, this.scope, this.density, updated);
                return Unit.INSTANCE;
            }
            default: {
                // Unboxing throws NullPointerException on a null argument, unlike kinds 0 to 3,
                // which only cast.
                boolean value = (Boolean) obj;
                // Unlike the other cases, the value goes into a boolean position and the trailing
                // integer is Integer.MAX_VALUE.
                RelaySettings updated = RelaySettings.copy((RelaySettings) this.settings.element, null, null, null, null, false, null, false, 0L, null, null, null, null,
                        value, false, false, Integer.MAX_VALUE, 3);
                VpnUiHelper.applyThemeSettings(this.settings, this.tokens, this.activity, this.dialog, this.sectionLabels, this.onAppearanceChanged, this.scope, this.density, updated);
                return Unit.INSTANCE;
            }
        }
    }
}
