package com.obnemex.app;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class ShowSettingsSheetAction extends FunctionReferenceImpl implements Function0 {
    public final Function0 updateStyles;
    public final List styles;
    public final Ref.ObjectRef ref;

    public ShowSettingsSheetAction(Function0 updateStyles, ArrayList styles, Ref.ObjectRef ref) {
        super(0, Intrinsics.Kotlin.class, "updateStyles",
                "showSettingsSheet$addChipRow$updateStyles(Lkotlin/jvm/functions/Function0;Ljava/util/List;Lkotlin/jvm/internal/Ref$ObjectRef;)V",
                0);
        this.updateStyles = updateStyles;
        this.styles = styles;
        this.ref = ref;
    }

    @Override
    public final Object invoke() {
        List styles = this.styles;
        Ref.ObjectRef ref = this.ref;
        VpnUiHelper.refreshOptionGroup(updateStyles, styles, ref);
        return Unit.INSTANCE;
    }
}
