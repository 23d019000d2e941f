package com.obnemex.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Set;

import app.vpn.util.VpnUtils;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

public final class VpnModeDialog implements Function0 {
    public final BottomSheetDialog dlg;

    public final Activity activity;

    public final CoroutineScope scope;

    public final RelaySettings settings;

    public final Function1 onModeChanged;

    public VpnModeDialog(BottomSheetDialog dlg, Activity activity, CoroutineScope scope, RelaySettings settings, VpnControlLambda onModeChanged) {
        this.dlg = dlg;
        this.activity = activity;
        this.scope = scope;
        this.settings = settings;
        this.onModeChanged = onModeChanged;
    }

    @Override
    public final Object invoke() {
        BottomSheetDialog dlg = this.dlg;
        Intrinsics.checkNotNullParameter(dlg, "$dlg");
        Activity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "$activity");
        CoroutineScope scope = this.scope;
        Intrinsics.checkNotNullParameter(scope, "$scope");
        RelaySettings settings = this.settings;
        Intrinsics.checkNotNullParameter(settings, "$settings");
        Function1 onModeChanged = this.onModeChanged;
        Intrinsics.checkNotNullParameter(onModeChanged, "$onModeChanged");
        dlg.dismiss();
        Set set = VpnUiHelper.bankAppPackages;
        boolean z = settings.routingMode == RoutingMode.SELECTED_APPS;
        ModeChangeAction modeChangeAction = new ModeChangeAction(0, onModeChanged, activity);
        BottomSheetDialog sheet = new BottomSheetDialog(activity);
        View viewInflate = LayoutInflater.from(activity).inflate(2131427379, null);
        sheet.setContentView(viewInflate);
        Intrinsics.checkNotNull(viewInflate);
        VpnUiHelper.setupDialogInsets(sheet, viewInflate);
        TextView textView = (TextView) viewInflate.findViewById(2131231239);
        TextView textView2 = (TextView) viewInflate.findViewById(2131231238);
        Button button = (Button) viewInflate.findViewById(2131230835);
        EditText editText = (EditText) viewInflate.findViewById(2131230905);
        ProgressBar progressBar = (ProgressBar) viewInflate.findViewById(2131231087);
        LinearLayout linearLayout = (LinearLayout) viewInflate.findViewById(2131230977);
        Button button2 = (Button) viewInflate.findViewById(2131230834);
        Button button3 = (Button) viewInflate.findViewById(2131230836);
        RelaySettings appSettingsLoadSettings = VpnUtils.loadSettings(activity);
        Set set2 = CollectionsKt.toMutableSet(z ? appSettingsLoadSettings.selectedPackages : appSettingsLoadSettings.excludedPackages);
        if (z) {
            if (textView != null) {
                textView.setText("ТОЛЬКО ВЫБРАННЫЕ // ONLY VPN");
            }
            if (textView2 != null) {
                textView2.setText("Отмеченные приложения работают через VPN, всё остальное идёт напрямую.");
            }
            button.setVisibility(8);
        }
        Ref.ObjectRef loadedState = new Ref.ObjectRef();
        loadedState.element = EmptyList.INSTANCE;
        button.setOnClickListener(new ListClickHandler(loadedState, set2, editText, activity, linearLayout));
        editText.addTextChangedListener(new AppSearchWatcher(linearLayout, loadedState, activity, set2));
        button2.setOnClickListener(new DismissClickListener(sheet, 1));
        button3.setOnClickListener(new ApplyRoutingClickListener(activity, z, set2, scope, modeChangeAction, sheet));
        sheet.show();
        Job loadJob = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (loadScope, continuation) -> ListLoadCoroutineKt.loadList(sheet, activity, loadedState, progressBar, editText, linearLayout, set2, continuation));
        sheet.setOnDismissListener(new ResetOnDismissListener(new Ref.ObjectRef(), loadJob));
        return Unit.INSTANCE;
    }
}
