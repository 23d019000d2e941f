package com.obnemex.app;

/**
 * Dialog click handler selected by kind. 0 passes a node id, 1 passes a routing mode, and any
 * other value runs diagnostics. Each branch calls the callback and then dismisses the dialog.
 */
public final class DialogChoiceAction implements Q0.a_2 {
    public final int kind;

    public final Q0.l_2 callback;

    public final Object argument;

    public final l0.g dialog;

    public DialogChoiceAction(Q0.l_2 callback, Object argument, l0.g dialog, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.argument = argument;
        this.dialog = dialog;
    }

    /**
     * This constructor always uses kind 2, the diagnostics branch.
     */
    public DialogChoiceAction(VpnStateSnapshot st, VpnControlLambda onRunDiag, l0.g dialog) {
        this.kind = 2;
        this.argument = st;
        this.callback = onRunDiag;
        this.dialog = dialog;
    }

    @Override // Q0.a_2
    public final Object a() {
        switch (this.kind) {
            case 0:
                Q0.l_2 onSelectServer = this.callback;
                R0.h.e(onSelectServer, "$onSelectServer");
                String nodeId = (String) this.argument;
                R0.h.e(nodeId, "$nodeId");
                l0.g dlg = this.dialog;
                R0.h.e(dlg, "$dlg");
                // The callback runs before dismiss, while the dialog is still open.
                onSelectServer.f(nodeId);
                dlg.dismiss();
                return D0.j_2.a;
            case 1:
                Q0.l_2 onModeChanged = this.callback;
                R0.h.e(onModeChanged, "$onModeChanged");
                RoutingMode mode = (RoutingMode) this.argument;
                R0.h.e(mode, "$mode");
                l0.g modeDlg = this.dialog;
                R0.h.e(modeDlg, "$dlg");
                onModeChanged.f(mode);
                modeDlg.dismiss();
                return D0.j_2.a;
            default:
                VpnStateSnapshot st = (VpnStateSnapshot) this.argument;
                R0.h.e(st, "$st");
                Q0.l_2 onRunDiag = this.callback;
                R0.h.e(onRunDiag, "$onRunDiag");
                l0.g diagDlg = this.dialog;
                R0.h.e(diagDlg, "$dlg");
                // A cellular network gets the mobile_cellular test. Every other network gets
                // wifi_internet.
                onRunDiag.f(st.networkEnv.isCellular() ? "mobile_cellular" : "wifi_internet");
                diagDlg.dismiss();
                return D0.j_2.a;
        }
    }
}
