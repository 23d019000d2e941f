package com.obnemex.app;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Set;

import kotlin.jvm.internal.Ref;

/**
 * The app picker's bank button: checks every installed app of VpnUiHelper.bankAppPackages, then
 * redraws the list under the current search text.
 */
public final class BankAppsClickListener implements View.OnClickListener {
    public final Ref.ObjectRef loaded;
    public final Set selected;
    public final EditText search;
    public final Activity activity;
    public final LinearLayout list;

    public BankAppsClickListener(Ref.ObjectRef loaded, Set selected, EditText search, Activity activity, LinearLayout list) {
        this.loaded = loaded;
        this.selected = selected;
        this.search = search;
        this.activity = activity;
        this.list = list;
    }

    @Override
    public final void onClick(View view) {
        for (AppRow app : (List<AppRow>) this.loaded.element) {
            if (VpnUiHelper.bankAppPackages.contains(app.packageName)) {
                this.selected.add(app.packageName);
            }
        }
        VpnUiHelper.filterAppList(this.list, this.loaded, this.activity, this.selected, String.valueOf(this.search.getText()));
    }
}
