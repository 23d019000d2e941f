package com.obnemex.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LifecycleCoroutineScopeImpl;

import java.util.Set;

import app.vpn.util.VpnUtils;

public final class VpnModeDialog implements Q0.a_2 {
    public final l0.g dlg;

    public final Activity activity;

    public final Y0.x_2 scope;

    public final AppSettings settings;

    public final Q0.l_2 onModeChanged;

    public VpnModeDialog(l0.g dlg, Activity activity, LifecycleCoroutineScopeImpl scope, AppSettings settings, VpnControlLambda onModeChanged) {
        this.dlg = dlg;
        this.activity = activity;
        this.scope = scope;
        this.settings = settings;
        this.onModeChanged = onModeChanged;
    }

    @Override
    public final Object a() {
        l0.g dlg = this.dlg;
        R0.h.e(dlg, "$dlg");
        Activity activity = this.activity;
        R0.h.e(activity, "$activity");
        Y0.x_2 scope = this.scope;
        R0.h.e(scope, "$scope");
        AppSettings settings = this.settings;
        R0.h.e(settings, "$settings");
        Q0.l_2 onModeChanged = this.onModeChanged;
        R0.h.e(onModeChanged, "$onModeChanged");
        dlg.dismiss();
        Set set = VpnUiHelper.bankAppPackages;
        boolean z = settings.routingMode == RoutingMode.SELECTED_APPS;
        ModeChangeAction modeChangeAction = new ModeChangeAction(0, onModeChanged, activity);
        l0.g sheet = new l0.g(activity);
        View viewInflate = LayoutInflater.from(activity).inflate(2131427379, null);
        sheet.setContentView(viewInflate);
        R0.h.b(viewInflate);
        VpnUiHelper.setupDialogInsets(sheet, viewInflate);
        TextView textView = (TextView) viewInflate.findViewById(2131231239);
        TextView textView2 = (TextView) viewInflate.findViewById(2131231238);
        Button button = (Button) viewInflate.findViewById(2131230835);
        EditText editText = (EditText) viewInflate.findViewById(2131230905);
        ProgressBar progressBar = (ProgressBar) viewInflate.findViewById(2131231087);
        LinearLayout linearLayout = (LinearLayout) viewInflate.findViewById(2131230977);
        Button button2 = (Button) viewInflate.findViewById(2131230834);
        Button button3 = (Button) viewInflate.findViewById(2131230836);
        AppSettings appSettingsLoadSettings = VpnUtils.loadSettings(activity);
        Set set2 = E0.j_2.A0(z ? appSettingsLoadSettings.selectedPackages : appSettingsLoadSettings.excludedPackages);
        if (z) {
            if (textView != null) {
                textView.setText("ТОЛЬКО ВЫБРАННЫЕ // ONLY VPN");
            }
            if (textView2 != null) {
                textView2.setText("Отмеченные приложения работают через VPN, всё остальное идёт напрямую.");
            }
            button.setVisibility(8);
        }
        R0.o_2 loadedState = new R0.o_2(0);
        loadedState.b = E0.r_2.b;
        button.setOnClickListener(new ListClickHandler(loadedState, set2, editText, activity, linearLayout));
        editText.addTextChangedListener(new AppSearchWatcher(linearLayout, loadedState, activity, set2));
        button2.setOnClickListener(new DismissClickListener(sheet, 1));
        button3.setOnClickListener(new ApplyRoutingClickListener(activity, z, set2, scope, modeChangeAction, sheet));
        sheet.show();
        Y0.q0_2 loadJob = Y0.A_2.o(scope, null, null, new ListLoadCoroutine(sheet, activity, loadedState, progressBar, editText, linearLayout, set2, null), 3);
        sheet.setOnDismissListener(new DismissListener(2, loadJob));
        return D0.j_2.a;
    }
}
