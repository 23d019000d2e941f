package com.obnemex.app;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import app.vpn.util.VpnUtils;

/**
 * Handles the onboarding Next button. The counter is shared with whoever built the dialog, so the
 * step index persists between taps.
 */
public final class SlideNextClickListener implements View.OnClickListener {
    public final TextView btnNext;
    public final BottomSheetDialog dialog;
    public final Ref.IntRef counter;
    public final List slides;
    public final Activity activity;
    public final TextView txtStep;
    public final TextView txtTitle;
    public final TextView txtBody;

    public SlideNextClickListener(Ref.IntRef intCounter, List list, Activity activity, BottomSheetDialog gVar, TextView textView, TextView textView2, TextView textView3, TextView textView4) {
        this.counter = intCounter;
        this.slides = list;
        this.activity = activity;
        this.dialog = gVar;
        this.txtStep = textView;
        this.txtTitle = textView2;
        this.txtBody = textView3;
        this.btnNext = textView4;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Ref.IntRef intCounter = this.counter;
        Intrinsics.checkNotNullParameter(intCounter, "$idx");
        List list = this.slides;
        Intrinsics.checkNotNullParameter(list, "$slides");
        Activity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "$activity");
        AppCompatDialog dialog = this.dialog;
        Intrinsics.checkNotNullParameter(dialog, "$dlg");
        TextView textView = this.txtStep;
        Intrinsics.checkNotNullParameter(textView, "$txtStep");
        TextView textView2 = this.txtTitle;
        Intrinsics.checkNotNullParameter(textView2, "$txtTitle");
        TextView textView3 = this.txtBody;
        Intrinsics.checkNotNullParameter(textView3, "$txtBody");
        TextView textView4 = this.btnNext;
        Intrinsics.checkNotNullParameter(textView4, "$btnNext");
        // While the counter is below the bound computed from the slide list, a tap advances one
        // step and rebinds the texts. Only at the bound does it finish.
        if (intCounter.element < CollectionsKt.getLastIndex(list)) {
            intCounter.element++;
            VpnUiHelper.bindOnboardingStep(list, intCounter, textView, textView2, textView3, textView4);
            return;
        }
        // Last slide: persist the onboarding flag and close the dialog
        RelaySettings vpnUtils = VpnUtils.loadSettings(activity);
        // Settings are reloaded from storage right before the copy, so values saved elsewhere
        // since the dialog opened are kept. The save happens before dismiss.
        VpnUtils.saveSettings(activity, RelaySettings.copy(vpnUtils, null, null, null, null, false, null, false, 0L, null, null, null, null, false, false, true, -1, 1));
        dialog.dismiss();
    }
}
