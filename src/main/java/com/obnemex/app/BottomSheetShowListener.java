/*
 * Styles a BottomSheetDialog when it is shown. It clears the system bar backgrounds of the
 * dialog's window, gives the sheet container a rounded, bordered background in ThemeTokens colors,
 * and forces the sheet open at full height. The constructor captures the dialog, the tokens and
 * the screen density so that onShow can scale dp sizes to pixels.
 */
package com.obnemex.app;

import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Set;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

public final class BottomSheetShowListener implements DialogInterface.OnShowListener {

    public final BottomSheetDialog dlg;

    /**
     * Pixels per dp, used to scale the corner radius and the border width.
     */
    public final float density;
    public final ThemeTokens tokens;

    public BottomSheetShowListener(BottomSheetDialog dlg, ThemeTokens tokens, float density) {
        this.dlg = dlg;
        this.tokens = tokens;
        this.density = density;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface it) {
        BottomSheetDialog dlg = this.dlg;
        Intrinsics.checkNotNullParameter(dlg, "$dlg");
        ThemeTokens tokens = this.tokens;
        Intrinsics.checkNotNullParameter(tokens, "$tokens");
        Window window = dlg.getWindow();
        // Dialog.getWindow() can return null, and in that case bar styling is skipped.
        if (window != null) {
            Set bankApps = VpnUiHelper.bankAppPackages;
            VpnUiHelper.makeSystemBarsTransparent(window);
        }
        FrameLayout sheet = (FrameLayout) dlg.findViewById(R.id.design_bottom_sheet);
        if (sheet != null) {
            float density = this.density;
            GradientDrawable background = new GradientDrawable();
            // A rectangle, rounded by the corner radius.
            background.setShape(GradientDrawable.RECTANGLE);
            // Corner radius is 24 dp; at density 2.75 this is 66 px.
            background.setCornerRadius(24.0f * density);
            background.setColor(tokens.surface);
            // Border is 1 dp truncated to whole pixels and clamped to at least 1. Density 0.75
            // gives 0, which becomes 1; density 2.75 gives 2.
            int strokeWidth = (int) (density * 1.0f);
            if (strokeWidth < 1) {
                strokeWidth = 1;
            }
            background.setStroke(strokeWidth, tokens.border);
            sheet.setBackground(background);
            // The background is set before this block, so a failure here still leaves the sheet
            // styled.
            try {
                // BottomSheetBehavior.from throws IllegalArgumentException when the view's layout
                // params carry no BottomSheetBehavior; the catch below ignores that throw.
                BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
                Intrinsics.checkNotNullExpressionValue(behavior, "from(...)");
                // With the collapsed state skipped and STATE_EXPANDED requested, the sheet opens
                // at full height, and dragging it down hides it without stopping at a peek height.
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
        }
    }
}
