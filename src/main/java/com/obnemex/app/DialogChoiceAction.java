/*
 * Click action for bottom-sheet choices: invoke passes the chosen value to a callback and then
 * dismisses the dialog. Kind 0 passes a node id string and kind 1 passes a RoutingMode. Any other
 * kind derives a diagnostic name from a VpnStateSnapshot, and the second constructor always builds
 * that kind.
 */
package com.obnemex.app;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class DialogChoiceAction implements Function0 {
    public final int kind;

    public final Function1 callback;

    /**
     * Its runtime type must match kind: String for 0, RoutingMode for 1 and VpnStateSnapshot
     * otherwise. invoke casts it without checking, and a mismatch throws ClassCastException.
     */
    public final Object argument;

    public final BottomSheetDialog dialog;

    public DialogChoiceAction(Function1 callback, Object argument, BottomSheetDialog dialog, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.argument = argument;
        this.dialog = dialog;
    }

    public DialogChoiceAction(VpnStateSnapshot snapshot, VpnControlLambda onRunDiag, BottomSheetDialog dialog) {
        this.kind = 2;
        this.argument = snapshot;
        this.callback = onRunDiag;
        this.dialog = dialog;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                Function1 onSelectServer = this.callback;
                Intrinsics.checkNotNullParameter(onSelectServer, "$onSelectServer");
                String nodeId = (String) this.argument;
                Intrinsics.checkNotNullParameter(nodeId, "$nodeId");
                BottomSheetDialog dlg = this.dialog;
                Intrinsics.checkNotNullParameter(dlg, "$dlg");
                // The callback runs first and dismiss second, so if the callback throws, the
                // dialog stays open.
                onSelectServer.invoke(nodeId);
                dlg.dismiss();
                return Unit.INSTANCE;
            case 1:
                Function1 onModeChanged = this.callback;
                Intrinsics.checkNotNullParameter(onModeChanged, "$onModeChanged");
                // Example: kind 1 with argument SMART_RU calls onModeChanged(SMART_RU) and then
                // closes the sheet.
                RoutingMode mode = (RoutingMode) this.argument;
                Intrinsics.checkNotNullParameter(mode, "$mode");
                BottomSheetDialog modeDlg = this.dialog;
                Intrinsics.checkNotNullParameter(modeDlg, "$dlg");
                onModeChanged.invoke(mode);
                modeDlg.dismiss();
                return Unit.INSTANCE;
            default:
                VpnStateSnapshot snapshot = (VpnStateSnapshot) this.argument;
                Intrinsics.checkNotNullParameter(snapshot, "$st");
                Function1 onRunDiag = this.callback;
                Intrinsics.checkNotNullParameter(onRunDiag, "$onRunDiag");
                BottomSheetDialog diagDlg = this.dialog;
                Intrinsics.checkNotNullParameter(diagDlg, "$dlg");
                // A cellular network maps to "mobile_cellular"; any network for which isCellular()
                // is false maps to "wifi_internet".
                onRunDiag.invoke(snapshot.networkEnv.isCellular() ? "mobile_cellular" : "wifi_internet");
                diagDlg.dismiss();
                return Unit.INSTANCE;
        }
    }
}
