package com.obnemex.app;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.vpn.util.VpnUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Kind 2 (server sheet, "Автовыбор"): hands null to the node callback, which means automatic
 * selection, then closes the dialog held in target. Any other kind (after the app picker or the
 * domain editor saved): hands the saved routing mode to the routing callback again, so the main
 * screen and a running tunnel take up the new lists; target is the activity.
 */
public final class ModeChangeAction implements Function0 {
    public final int kind;
    public final Function1 callback;
    public final Object target;

    public ModeChangeAction(int kind, Function1 callback, Object target) {
        this.kind = kind;
        this.callback = callback;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 2:
                this.callback.invoke(null);
                ((BottomSheetDialog) this.target).dismiss();
                return Unit.INSTANCE;
            default:
                this.callback.invoke(VpnUtils.loadSettings((Context) this.target).routingMode);
                return Unit.INSTANCE;
        }
    }
}
