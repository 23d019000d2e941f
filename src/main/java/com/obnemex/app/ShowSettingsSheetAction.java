package com.obnemex.app;

import java.util.ArrayList;
import java.util.List;

public final class ShowSettingsSheetAction extends R0.f_2 implements Q0.a_2 {
    public final Q0.a_2 updateStyles;
    public final List styles;
    public final R0.o_2 ref;

    public ShowSettingsSheetAction(Q0.a_2 updateStyles, ArrayList styles, R0.o_2 ref) {
        super(0, R0.g.class, "updateStyles",
                "showSettingsSheet$addChipRow$updateStyles(Lkotlin/jvm/functions/Function0;Ljava/util/List;Lkotlin/jvm/internal/Ref$ObjectRef;)V",
                0);
        this.updateStyles = updateStyles;
        this.styles = styles;
        this.ref = ref;
    }

    @Override
    public final Object a() {
        List styles = this.styles;
        R0.o_2 ref = this.ref;
        VpnUiHelper.refreshOptionHighlights(updateStyles, styles, ref);
        return D0.j_2.a;
    }
}
