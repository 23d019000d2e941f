/*
 * Handles a click on a fixed pause-duration button. It passes its stored minute count to the pause
 * callback and then closes the bottom sheet, so the callback always runs before dismissal.
 */
package com.obnemex.app;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import kotlin.jvm.functions.Function1;

public final class PauseMinutesClickListener implements View.OnClickListener {
    public final Function1 onPauseMinutes;
    public final int minutes;
    public final BottomSheetDialog dlg;

    public PauseMinutesClickListener(VpnControlLambda onPauseMinutes, int minutes, BottomSheetDialog dlg) {
        this.onPauseMinutes = onPauseMinutes;
        this.minutes = minutes;
        this.dlg = dlg;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        onPauseMinutes.invoke(minutes);
        dlg.dismiss();
    }
}
