package com.obnemex.app;

import functions.ValueProvider;
import runtime.Intrinsics;
import runtime.SettingsHolder;

public final class SettingsValueProvider implements ValueProvider {
    public final int index;
    public final SettingsHolder settings;

    public SettingsValueProvider(SettingsHolder settings, int index) {
        this.index = index;
        this.settings = settings;
    }

    // The index selects which field of the held settings is returned.
    @Override
    public final Object get() {
        // Index 0 gives accentPreset, 1 densityMode, 2 dialStyle and 3 notifCompactMode. Any other
        // value, including negatives, falls to themeMode. Each call reads settings.value again, so
        // later changes are seen. A value that is not AppSettings fails the cast.
        switch (this.index) {
            case 0:
                {
                    SettingsHolder settings = this.settings;
                    Intrinsics.checkNotNullParameter(settings, "$settings");
                    return ((AppSettings) settings.value).accentPreset;
                }
            case 1:
                {
                    SettingsHolder settings = this.settings;
                    Intrinsics.checkNotNullParameter(settings, "$settings");
                    return ((AppSettings) settings.value).densityMode;
                }
            case 2:
                {
                    SettingsHolder settings = this.settings;
                    Intrinsics.checkNotNullParameter(settings, "$settings");
                    return ((AppSettings) settings.value).dialStyle;
                }
            case 3:
                {
                    SettingsHolder settings = this.settings;
                    Intrinsics.checkNotNullParameter(settings, "$settings");
                    return ((AppSettings) settings.value).notifCompactMode;
                }
            default:
                {
                    SettingsHolder settings = this.settings;
                    Intrinsics.checkNotNullParameter(settings, "$settings");
                    return ((AppSettings) settings.value).themeMode;
                }
        }
    }
}
