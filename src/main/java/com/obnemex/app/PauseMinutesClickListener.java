package com.obnemex.app;

import android.view.View;

public final class PauseMinutesClickListener implements View.OnClickListener {
    public final Q0.l_2 onPauseMinutes;
    public final int minutes;
    public final l0.g dlg;

    public PauseMinutesClickListener(VpnControlLambda onPauseMinutes, int minutes, l0.g dlg) {
        this.onPauseMinutes = onPauseMinutes;
        this.minutes = minutes;
        this.dlg = dlg;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        onPauseMinutes.f(minutes);
        dlg.dismiss();
    }
}
