/*
 * Advances an onboarding bottom sheet by one slide per click. On the last slide it saves a
 * modified copy of the stored settings and closes the sheet. The step index lives in a Ref.IntRef,
 * so the listener and bindOnboardingStep share it, and each increment is visible to both.
 */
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

public final class SlideNextClickListener implements View.OnClickListener {
    public final TextView btnNext;
    public final BottomSheetDialog dialog;
    public final Ref.IntRef counter;
    public final List slides;
    public final Activity activity;
    public final TextView txtStep;
    public final TextView txtTitle;
    public final TextView txtBody;

    public SlideNextClickListener(Ref.IntRef counter, List slides, Activity activity, BottomSheetDialog dialog, TextView txtStep, TextView txtTitle, TextView txtBody, TextView btnNext) {
        this.counter = counter;
        this.slides = slides;
        this.activity = activity;
        this.dialog = dialog;
        this.txtStep = txtStep;
        this.txtTitle = txtTitle;
        this.txtBody = txtBody;
        this.btnNext = btnNext;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Ref.IntRef counter = this.counter;
        // The captured values are checked only when a click happens, not at construction, so a
        // null surfaces on the first tap.
        Intrinsics.checkNotNullParameter(counter, "$idx");
        List slides = this.slides;
        Intrinsics.checkNotNullParameter(slides, "$slides");
        Activity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "$activity");
        AppCompatDialog dialog = this.dialog;
        Intrinsics.checkNotNullParameter(dialog, "$dlg");
        TextView txtStep = this.txtStep;
        Intrinsics.checkNotNullParameter(txtStep, "$txtStep");
        TextView txtTitle = this.txtTitle;
        Intrinsics.checkNotNullParameter(txtTitle, "$txtTitle");
        TextView txtBody = this.txtBody;
        Intrinsics.checkNotNullParameter(txtBody, "$txtBody");
        TextView btnNext = this.btnNext;
        Intrinsics.checkNotNullParameter(btnNext, "$btnNext");
        // getLastIndex is size minus one. With 3 slides, clicks at indices 0 and 1 advance, and a
        // click at index 2 finishes. With an empty list the limit is -1, so the first click
        // finishes at once.
        if (counter.element < CollectionsKt.getLastIndex(slides)) {
            counter.element++;
            VpnUiHelper.bindOnboardingStep(slides, counter, txtStep, txtTitle, txtBody, btnNext);
            return;
        }
        // Last slide: persist the onboarding flag and close the dialog
        RelaySettings settings = VpnUtils.loadSettings(activity);
        // Settings are reloaded from storage at click time. The saved copy therefore starts from
        // current values, not from any copy held when the sheet opened.
        VpnUtils.saveSettings(activity, RelaySettings.copy(settings, null, null, null, null, false, null, false, 0L, null, null, null, null, false, false, true, -1, 1));
        dialog.dismiss();
    }
}
