package com.obnemex.app;

import java.util.Set;

public final class EmptySelectionAction implements Q0.a_2 {
    @Override
    public final Object a() {
        Set bankApps = VpnUiHelper.bankAppPackages;
        return D0.j_2.a;
    }
}
