package com.obnemex.app;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class SettingsValueProvider implements Function0 {
    public final int index;
    public final Ref.ObjectRef settings;

    public SettingsValueProvider(Ref.ObjectRef settings, int index) {
        this.index = index;
        this.settings = settings;
    }

    // The index selects which field of the held settings is returned.
    @Override
    public final Object invoke() {
        // Index 0 gives accentPreset, 1 densityMode, 2 dialStyle and 3 notifCompact. Any other
        // value, including negatives, falls to themeMode. Each call reads settings.element again, so
        // later changes are seen. A value that is not RelaySettings fails the cast.
        switch (this.index) {
            case 0:
                {
                    Ref.ObjectRef settings = this.settings;
                    Intrinsics.checkNotNullParameter(settings, "$settings");
                    return ((RelaySettings) settings.element).accentPreset;
                }
            case 1:
                {
                    Ref.ObjectRef settings = this.settings;
                    Intrinsics.checkNotNullParameter(settings, "$settings");
                    return ((RelaySettings) settings.element).densityMode;
                }
            case 2:
                {
                    Ref.ObjectRef settings = this.settings;
                    Intrinsics.checkNotNullParameter(settings, "$settings");
                    return ((RelaySettings) settings.element).dialStyle;
                }
            case 3:
                {
                    Ref.ObjectRef settings = this.settings;
                    Intrinsics.checkNotNullParameter(settings, "$settings");
                    return ((RelaySettings) settings.element).notifCompact;
                }
            default:
                {
                    Ref.ObjectRef settings = this.settings;
                    Intrinsics.checkNotNullParameter(settings, "$settings");
                    return ((RelaySettings) settings.element).themeMode;
                }
        }
    }
}
