/*
 * Runs once the dialog is on screen. It turns off system-window fitting on the bottom sheet's
 * coordinator, container and sheet views, gives the sheet a rounded-top background, and forces it
 * fully expanded at its content height. It then requests insets again so the views lay out without
 * the default fitting. The dialog and content view are fixed at construction and only read in
 * onShow.
 */
package com.obnemex.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

public final class BottomSheetShowListener2 implements DialogInterface.OnShowListener {
    public final Dialog dialog;
    public final View contentView;
    public BottomSheetShowListener2(Dialog dialog, View contentView) {
        this.dialog = dialog;
        this.contentView = contentView;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        Dialog dialog = this.dialog;
        Intrinsics.checkNotNullParameter(dialog, "$dialog");
        View contentView = this.contentView;
        Intrinsics.checkNotNullParameter(contentView, "$contentView");
        Window window = dialog.getWindow();
        // getWindow can return null, and then the system-bar styling is skipped.
        if(window != null) VpnUiHelper.makeSystemBarsTransparent(window);
        View coordinator = dialog.findViewById(R.id.coordinator);
        View container = dialog.findViewById(R.id.container);
        FrameLayout sheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
        // Each lookup returns null when the dialog layout has no view with that id, so each view
        // is guarded on its own.
        if(coordinator != null) coordinator.setFitsSystemWindows(false);
        if(container != null) container.setFitsSystemWindows(false);
        if(sheet != null) {
            sheet.setFitsSystemWindows(false);
            sheet.setBackground(ContextCompat.getDrawable(dialog.getContext(), R.drawable.bs_bg_rounded_top));
            // BottomSheetBehavior.from throws IllegalArgumentException when the sheet's layout
            // params carry no BottomSheetBehavior. Catching here keeps the background and inset
            // steps running.
            try {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
                Intrinsics.checkNotNullExpressionValue(behavior, "from(...)");
                behavior.setFitToContents(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } catch (Throwable e) {
                // The wrapped failure is discarded, so the sheet is simply left in whatever state
                // it had.
                ResultKt.createFailure(e);
            }
            // Fitting flags were changed after layout, so insets must be dispatched again for the
            // new flags to take effect.
            ViewCompat.requestApplyInsets(sheet);
        }
        // With no background on the content, the sheet's rounded drawable is the one that shows.
        contentView.setBackground(null);
        ViewCompat.requestApplyInsets(contentView);
    }


}
