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

/**
 * Adjusts the Material bottom sheet on show, because its internal views are found only once the
 * dialog is displayed.
 */
public final class BottomSheetShowListener2 implements DialogInterface.OnShowListener {
    public final Dialog dialog;
    public final View contentView;
    public BottomSheetShowListener2(Dialog dialog, View contentView) {
        this.dialog = dialog;
        this.contentView = contentView;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        Dialog this$0 = this.dialog;
        Intrinsics.checkNotNullParameter(this$0, "$dialog");
        View contentView = this.contentView;
        Intrinsics.checkNotNullParameter(contentView, "$contentView");
        Window w = this$0.getWindow();
        if(w != null) VpnUiHelper.makeSystemBarsTransparent(w);
        View coordinator = this$0.findViewById(R.id.coordinator);
        View container = this$0.findViewById(R.id.container);
        FrameLayout frameLayout = (FrameLayout) this$0.findViewById(R.id.design_bottom_sheet);
        // The wrapper views stop fitting system windows so they don't pad for bars drawn over the
        // transparent window. Insets are re-requested afterwards.
        if(coordinator != null) coordinator.setFitsSystemWindows(false);
        if(container != null) container.setFitsSystemWindows(false);
        if(frameLayout != null) {
            frameLayout.setFitsSystemWindows(false);
            frameLayout.setBackground(ContextCompat.getDrawable(this$0.getContext(), R.drawable.bs_bg_rounded_top));
            // A behavior lookup failure is reported but not rethrown, so the background and insets
            // are still applied.
            try {
                BottomSheetBehavior from = BottomSheetBehavior.from(frameLayout);
                Intrinsics.checkNotNullExpressionValue(from, "from(...)");
                // The sheet opens fully expanded at its content height instead of peeking.
                from.setFitToContents(true);
                from.setState(BottomSheetBehavior.STATE_EXPANDED);
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
            ViewCompat.requestApplyInsets(frameLayout);
        }
        // The rounded background sits on the sheet container, and clearing the content's own
        // background keeps the corners visible.
        contentView.setBackground(null);
        ViewCompat.requestApplyInsets(contentView);
    }


}
