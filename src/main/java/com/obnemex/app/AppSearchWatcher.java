package com.obnemex.app;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;

import java.util.Set;

import kotlin.jvm.internal.Ref;

/**
 * Filters the app picker's list by the search text after every edit.
 */
public final class AppSearchWatcher implements TextWatcher {
    public final LinearLayout list;
    public final Ref.ObjectRef loaded;
    public final Activity activity;
    public final Set selected;

    public AppSearchWatcher(LinearLayout list, Ref.ObjectRef loaded, Activity activity, Set selected) {
        this.list = list;
        this.loaded = loaded;
        this.activity = activity;
        this.selected = selected;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        VpnUiHelper.filterAppList(this.list, this.loaded, this.activity, this.selected, editable != null ? editable.toString() : "");
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
    }
}
