package com.obnemex.app;

import android.view.View;

import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Click handler that opens the update dialog for the stored release. The VPN connected flag comes
 * from the snapshot captured when the listener was built, not from the state at click time.
 */
public final class RouteTapListener implements View.OnClickListener {
    public final MainScreenBinder host;
    public final ReleaseInfo relation;
    public final VpnStateSnapshot state;

    public RouteTapListener(MainScreenBinder mainScreenBinder, ReleaseInfo releaseInfo, VpnStateSnapshot vpnStateSnapshot) {
        this.host = mainScreenBinder;
        this.relation = releaseInfo;
        this.state = vpnStateSnapshot;
    }

    @Override
    public final void onClick(View view) {
        MainScreenBinder mainScreenBinder = this.host;
        Intrinsics.checkNotNullParameter(mainScreenBinder, "this$0");
        ReleaseInfo releaseInfo = this.relation;
        Intrinsics.checkNotNullParameter(releaseInfo, "$rel");
        VpnStateSnapshot vpnStateSnapshot = this.state;
        Intrinsics.checkNotNullParameter(vpnStateSnapshot, "$st");
        VpnUiHelper.showUpdateDialog(mainScreenBinder.hostActivity, LifecycleOwnerKt.getLifecycleScope(mainScreenBinder.hostActivity), releaseInfo, vpnStateSnapshot.connected);
    }
}
