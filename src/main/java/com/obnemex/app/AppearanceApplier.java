package com.obnemex.app;

import android.app.Activity;

import androidx.lifecycle.LifecycleCoroutineScopeImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The kind value fixes which setting obj replaces and which type obj must have.
 */
public final class AppearanceApplier implements Q0.l_2 {
    public final int kind;
    public final R0.o_2 settings;
    public final R0.o_2 tokens;
    public final Activity activity;
    public final l0.g dialog;
    public final List sectionLabels;
    public final Q0.l_2 onAppearanceChanged;
    public final Y0.x_2 scope;
    public final float textScale;

    public AppearanceApplier(float textScale, int kind, R0.o_2 settings, R0.o_2 tokens, Activity activity, LifecycleCoroutineScopeImpl scope, AppearanceChangedCallback onAppearanceChanged, ArrayList sectionLabels, l0.g dialog) {
        this.kind = kind;
        this.settings = settings;
        this.tokens = tokens;
        this.activity = activity;
        this.dialog = dialog;
        this.sectionLabels = sectionLabels;
        this.onAppearanceChanged = onAppearanceChanged;
        this.scope = scope;
        this.textScale = textScale;
    }

    /**
     * Each case builds a new settings value from the current one in settings.b and hands it to
     * applyAppearance. Only the chosen field differs between cases.
     */
    @Override
    public final Object f(Object obj) {
        switch (this.kind) {
            case 0: {
                NetworkKind value = (NetworkKind) obj;
                AppSettings updated = AppSettings.copy((AppSettings) this.settings.b, null, null, null, null, false, null, false, 0L, value, null, null, null, false,
                        false, false, -134217729, 3);
                VpnUiHelper.applyAppearance(this.settings, this.tokens, this.activity, this.dialog, this.sectionLabels, this.onAppearanceChanged, this.scope, this.textScale, updated);
                return D0.j_2.a;
            }
            case 1: {
                AccentChoice value = (AccentChoice) obj;
                AppSettings updated = AppSettings.copy((AppSettings) this.settings.b, null, null, null, null, false, null, false, 0L, null, value, null, null, false,
                        false, false, -268435457, 3);
                VpnUiHelper.applyAppearance(this.settings, this.tokens, this.activity, this.dialog, this.sectionLabels, this.onAppearanceChanged, this.scope, this.textScale, updated);
                return D0.j_2.a;
            }
            case 2: {
                FontChoice value = (FontChoice) obj;
                AppSettings updated = AppSettings.copy((AppSettings) this.settings.b, null, null, null, null, false, null, false, 0L, null, null, value, null, false,
                        false, false, -536870913, 3);
                VpnUiHelper.applyAppearance(this.settings, this.tokens, this.activity, this.dialog, this.sectionLabels, this.onAppearanceChanged, this.scope, this.textScale, updated);
                return D0.j_2.a;
            }
            case 3: {
                DialStyle value = (DialStyle) obj;
                AppSettings updated = AppSettings.copy((AppSettings) this.settings.b, null, null, null, null, false, null, false, 0L, null, null, null, value, false,
                        false, false, -1073741825, 3);
                VpnUiHelper.applyAppearance(this.settings, this.tokens, this.activity, this.dialog, this.sectionLabels, this.onAppearanceChanged, this.scope, this.textScale, updated);
                return D0.j_2.a;
            }
            // Any kind above 3 lands here. obj must be a non-null Boolean, because unboxing null
            // throws.
            default: {
                boolean value = (Boolean) obj;
                AppSettings updated = AppSettings.copy((AppSettings) this.settings.b, null, null, null, null, false, null, false, 0L, null, null, null, null,
                        value, false, false, Integer.MAX_VALUE, 3);
                VpnUiHelper.applyAppearance(this.settings, this.tokens, this.activity, this.dialog, this.sectionLabels, this.onAppearanceChanged, this.scope, this.textScale, updated);
                return D0.j_2.a;
            }
        }
    }
}
