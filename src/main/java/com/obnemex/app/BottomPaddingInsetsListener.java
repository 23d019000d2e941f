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
        WindowInsetsCompat impl = insets;
        Insets barInsets = impl.getInsets(7);
        Intrinsics.checkNotNullExpressionValue(barInsets, "getInsets(...)");
        Insets tappableInsets = impl.getInsets(64);
        Intrinsics.checkNotNullExpressionValue(tappableInsets, "getInsets(...)");
        int bottom = Math.max(barInsets.bottom, tappableInsets.bottom);
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom + this.extraPadding);
        return insets;
    }
}
