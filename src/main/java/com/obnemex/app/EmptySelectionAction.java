/*
 * Zero-argument callback whose body only reads VpnUiHelper.bankAppPackages and returns
 * Unit.INSTANCE.
 */
package com.obnemex.app;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class EmptySelectionAction implements Function0 {
    @Override
    public final Object invoke() {
        Set bankApps = VpnUiHelper.bankAppPackages;
        return Unit.INSTANCE;
    }
}
