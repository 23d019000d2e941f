/*
 * Opens the update dialog when the banner is clicked, passing VpnUiHelper.showUpdateDialog the
 * binder's host activity, that activity's lifecycle scope, the release and the snapshot's
 * connected flag. All three references are fixed when the listener is built, so the dialog sees
 * the connection state of that snapshot, not the current one.
 */
package com.obnemex.app;

import android.view.View;

import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateBannerClickListener implements View.OnClickListener {
    public final MainScreenBinder binder;
    public final ReleaseInfo release;
    public final VpnStateSnapshot snapshot;

    public UpdateBannerClickListener(MainScreenBinder binder, ReleaseInfo release, VpnStateSnapshot snapshot) {
        this.binder = binder;
        this.release = release;
        this.snapshot = snapshot;
    }

    @Override
    public final void onClick(View view) {
        MainScreenBinder binder = this.binder;
        // These checks throw if any captured reference is null.
        Intrinsics.checkNotNullParameter(binder, "this$0");
        ReleaseInfo release = this.release;
        Intrinsics.checkNotNullParameter(release, "$rel");
        VpnStateSnapshot snapshot = this.snapshot;
        Intrinsics.checkNotNullParameter(snapshot, "$st");
        // The activity's lifecycle scope is cancelled when the activity is destroyed.
        VpnUiHelper.showUpdateDialog(binder.hostActivity, LifecycleOwnerKt.getLifecycleScope(binder.hostActivity), release, snapshot.connected);
    }
}
