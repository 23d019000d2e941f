/*
 * Closes the calling dialog and opens a bottom sheet where the user ticks apps to route through or
 * around the VPN. The routing mode picks which saved package list is edited: selected packages in
 * selected-apps mode, excluded packages otherwise. Listeners for the bank shortcut, search, close
 * and apply buttons share one mutable checked-package set and one holder for the loaded app list.
 * That holder starts empty and is handed to a coroutine launched after the sheet is shown.
 */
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

/**
 * Runs as a no-argument Kotlin function, so invoke must return Unit.
 */
public final class AppPickerSheetAction implements Function0 {
    public final BottomSheetDialog dlg;

    public final Activity activity;

    public final CoroutineScope scope;

    public final RelaySettings settings;

    public final Function1 onModeChanged;

    /**
     * The callback arrives as a VpnControlLambda and is kept as a Function1, so that type must
     * implement Function1.
     */
    public AppPickerSheetAction(BottomSheetDialog dlg, Activity activity, CoroutineScope scope, RelaySettings settings, VpnControlLambda onModeChanged) {
        this.dlg = dlg;
        this.activity = activity;
        this.scope = scope;
        this.settings = settings;
        this.onModeChanged = onModeChanged;
    }

    @Override
    public final Object invoke() {
        BottomSheetDialog dlg = this.dlg;
        // Each check throws if a captured value is null, before any dialog is dismissed or view is
        // built.
        Intrinsics.checkNotNullParameter(dlg, "$dlg");
        Activity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "$activity");
        CoroutineScope scope = this.scope;
        Intrinsics.checkNotNullParameter(scope, "$scope");
        RelaySettings settings = this.settings;
        Intrinsics.checkNotNullParameter(settings, "$settings");
        Function1 onModeChanged = this.onModeChanged;
        Intrinsics.checkNotNullParameter(onModeChanged, "$onModeChanged");
        // The launching dialog closes first, so only the picker sheet stays on screen.
        dlg.dismiss();
        Set bankApps = VpnUiHelper.bankAppPackages;
        // The passed settings decide the mode, but the package set below comes from settings
        // freshly loaded from the activity.
        boolean selectedAppsMode = settings.routingMode == RoutingMode.SELECTED_APPS;
        ModeChangeAction modeChangeAction = new ModeChangeAction(0, onModeChanged, activity);
        BottomSheetDialog sheet = new BottomSheetDialog(activity);
        View sheetView = LayoutInflater.from(activity).inflate(R.layout.sheet_app_picker, null);
        sheet.setContentView(sheetView);
        Intrinsics.checkNotNull(sheetView);
        VpnUiHelper.setupDialogInsets(sheet, sheetView);
        TextView title = sheetView.findViewById(R.id.txtAppPickerTitle);
        TextView description = sheetView.findViewById(R.id.txtAppPickerDesc);
        Button banksButton = sheetView.findViewById(R.id.btnAppPickerBanks);
        EditText searchInput = sheetView.findViewById(R.id.editAppSearch);
        ProgressBar progressBar = sheetView.findViewById(R.id.progressApps);
        LinearLayout appList = sheetView.findViewById(R.id.listApps);
        Button closeButton = sheetView.findViewById(R.id.btnAppPickerClose);
        Button applyButton = sheetView.findViewById(R.id.btnAppPickerApply);
        RelaySettings currentSettings = VpnUtils.loadSettings(activity);
        // Ticking boxes edits a copy, not the stored settings. In selected-apps mode the copy
        // starts from selectedPackages, otherwise from excludedPackages.
        Set checkedPackages = CollectionsKt.toMutableSet(selectedAppsMode ? currentSettings.selectedPackages : currentSettings.excludedPackages);
        // Only selected-apps mode replaces the title and description and hides the bank shortcut.
        // The other mode keeps the layout's own texts.
        if (selectedAppsMode) {
            if (title != null) {
                title.setText("ТОЛЬКО ВЫБРАННЫЕ // ONLY VPN");
            }
            if (description != null) {
                description.setText("Отмеченные приложения работают через VPN, всё остальное идёт напрямую.");
            }
            banksButton.setVisibility(View.GONE);
        }
        // A shared holder lets the listeners see the list once the loader fills it. Until then
        // they work on an empty list.
        Ref.ObjectRef loadedApps = new Ref.ObjectRef();
        loadedApps.element = EmptyList.INSTANCE;
        banksButton.setOnClickListener(new BankAppsClickListener(loadedApps, checkedPackages, searchInput, activity, appList));
        searchInput.addTextChangedListener(new AppSearchWatcher(appList, loadedApps, activity, checkedPackages));
        closeButton.setOnClickListener(new DismissClickListener(sheet, 1));
        applyButton.setOnClickListener(new ApplyRoutingClickListener(activity, selectedAppsMode, checkedPackages, scope, modeChangeAction, sheet));
        sheet.show();
        // The load runs in the given scope with default start. It receives the sheet, the views,
        // the list holder and the checked set.
        Job loadJob = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (loadScope, continuation) -> ListLoadCoroutineKt.loadList(sheet, activity, loadedApps, progressBar, searchInput, appList, checkedPackages, continuation));
        // The dismiss listener gets a new empty holder and the load job.
        sheet.setOnDismissListener(new ResetOnDismissListener(new Ref.ObjectRef(), loadJob));
        return Unit.INSTANCE;
    }
}
