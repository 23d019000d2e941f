package com.obnemex.app;

import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Set;

/**
 * Styles a bottom-sheet dialog when it is shown, then adjusts its behavior.
 */
public final class BottomSheetShowListener implements DialogInterface.OnShowListener {

    public final l0.g dlg;

    public final float density;
    public final ThemeTokens tokens;

    public BottomSheetShowListener(l0.g dlg, ThemeTokens tokens, float density) {
        this.dlg = dlg;
        this.tokens = tokens;
        this.density = density;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface it) {
        l0.g dlg = this.dlg;
        R0.h.e(dlg, "$dlg");
        ThemeTokens tokens = this.tokens;
        R0.h.e(tokens, "$tokens");
        Window window = dlg.getWindow();
        if (window != null) {
            Set set = VpnUiHelper.bankAppPackages;
            VpnUiHelper.makeSystemBarsTransparent(window);
        }
        // Without the design_bottom_sheet view, no background or behavior change is applied.
        FrameLayout frameLayout = (FrameLayout) dlg.findViewById(R.id.design_bottom_sheet);
        if (frameLayout != null) {
            float r = this.density;
            GradientDrawable gradientDrawable = new GradientDrawable();
            // Shape 0 is a rectangle, and the corner radius rounds it.
            gradientDrawable.setShape(0);
            // Sizes are dp times density. At density 3.0 the radius is 72 px.
            gradientDrawable.setCornerRadius(24.0f * r);
            gradientDrawable.setColor(tokens.surface);
            // The one-dp stroke is truncated to int and floored at 1 px. Density 0.75 gives 0,
            // which is raised to 1, so the border never disappears.
            int i = (int) (r * 1.0f);
            if (i < 1) {
                i = 1;
            }
            gradientDrawable.setStroke(i, tokens.border);
            frameLayout.setBackground(gradientDrawable);
            // A failure while changing the behavior is caught, so the background stays set and the
            // dialog still shows.
            try {
                BottomSheetBehavior behavior = BottomSheetBehavior.A(frameLayout);
                R0.h.d(behavior, "from(...)");
                behavior.J_3 = true;
                behavior.H(3);
            } catch (Throwable th) {
                a.a_2.u(th);
            }
        }
    }
}
