/*
 * Kotlin function-reference object. When invoked, it calls VpnUiHelper.refreshOptionGroup with the
 * state provider, style list and token holder captured at construction, then returns Unit.
 */
package com.obnemex.app;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class ShowSettingsSheetAction extends FunctionReferenceImpl implements Function0 {
    public final Function0 currentStateProvider;
    public final List styles;
    public final Ref.ObjectRef tokensHolder;

    public ShowSettingsSheetAction(Function0 currentStateProvider, ArrayList styles, Ref.ObjectRef tokensHolder) {
        // The name and signature passed to the superclass only describe the referenced function
        // for Kotlin's reference machinery; invoke does not consult them.
        super(0, Intrinsics.Kotlin.class, "updateStyles",
                "showSettingsSheet$addChipRow$updateStyles(Lkotlin/jvm/functions/Function0;Ljava/util/List;Lkotlin/jvm/internal/Ref$ObjectRef;)V",
                0);
        this.currentStateProvider = currentStateProvider;
        this.styles = styles;
        this.tokensHolder = tokensHolder;
    }

    @Override
    public final Object invoke() {
        List styles = this.styles;
        Ref.ObjectRef tokensHolder = this.tokensHolder;
        VpnUiHelper.refreshOptionGroup(currentStateProvider, styles, tokensHolder);
        return Unit.INSTANCE;
    }
}
