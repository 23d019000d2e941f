/*
 * Keeps a view's bottom padding clear of the system bars and tappable elements each time window
 * insets are applied, plus a fixed extra amount, while the left, top and right padding stay as
 * they were.
 */
package com.obnemex.app;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import kotlin.jvm.internal.Intrinsics;

public final class BottomPaddingInsetsListener implements OnApplyWindowInsetsListener {
    public final int extraPadding;

    public BottomPaddingInsetsListener(int extraPadding) {
        this.extraPadding = extraPadding;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Intrinsics.checkNotNullParameter(v, "v");
        Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Intrinsics.checkNotNullExpressionValue(barInsets, "getInsets(...)");
        Insets tappableInsets = insets.getInsets(WindowInsetsCompat.Type.tappableElement());
        Intrinsics.checkNotNullExpressionValue(tappableInsets, "getInsets(...)");
        // The larger of the two bottom insets is used so the padding covers whichever reaches
        // higher; e.g. system bars 48, tappable 0 and extraPadding 16 give a bottom padding of 64.
        int bottom = Math.max(barInsets.bottom, tappableInsets.bottom);
        // The bottom padding is replaced, not added to, so repeated inset passes do not
        // accumulate; the insets are returned as received, not consumed.
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom + this.extraPadding);
        return insets;
    }
}
