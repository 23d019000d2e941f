package com.obnemex.app;

import android.graphics.drawable.Drawable;

/**
 * One launchable app in the split-tunnel picker: its label, its package name and its icon.
 */
public final class AppRow {
    public final String label;
    public final String packageName;
    public final Drawable icon;

    public AppRow(String label, String packageName, Drawable icon) {
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
    }
}
