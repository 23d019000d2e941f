/*
 * Keeps a shared set of package names in step with one app row's checkbox: checking adds the row's
 * packageName and unchecking removes it. Adding a name already present, or removing one that is
 * absent, leaves the set unchanged.
 */
package com.obnemex.app;

import android.widget.CompoundButton;

import java.util.Set;

public final class AppSelectionListener implements CompoundButton.OnCheckedChangeListener {
    public final Set selected;
    public final AppRow app;

    public AppSelectionListener(Set selected, AppRow app) {
        this.selected = selected;
        this.app = app;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        String packageName = app.packageName;
        if (isChecked) {
            selected.add(packageName);
        } else {
            selected.remove(packageName);
        }
    }
}
