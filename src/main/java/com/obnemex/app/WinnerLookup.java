/*
 * Function1 adapter over a ChannelManager. Kind 0 returns ConfigFetcher's verdict on whether a
 * Wi-Fi network key is burned for all families. Any other kind returns the last winner tag stored
 * for mobile or Wi-Fi in "adaptive_vpn_prefs".
 */
package com.obnemex.app;

import android.content.Context;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class WinnerLookup implements Function1 {
    public final int kind;
    public final ChannelManager controller;

    public WinnerLookup(ChannelManager controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final Object invoke(Object arg1) {
        ChannelManager router = this.controller;
        switch (this.kind) {
            case 0:
                String netKey = (String) arg1;
                Intrinsics.checkNotNullParameter(router, "this$0");
                Intrinsics.checkNotNullParameter(netKey, "netKey");
                List<Integer> ports = ConfigFetcher.ports;
                return ConfigFetcher.isWifiBurnedForAllFamilies(router.context, netKey);
            default:
                // These are the same keys VpnCallbacks kind 0 writes.
                boolean isMobile = ((Boolean) arg1).booleanValue();
                Intrinsics.checkNotNullParameter(router, "this$0");
                Context ctx = router.context;
                Intrinsics.checkNotNullParameter(ctx, "ctx");
                String key = isMobile ? "last_winner_mobile" : "last_winner_wifi";
                String stored = ctx.getSharedPreferences("adaptive_vpn_prefs", android.content.Context.MODE_PRIVATE).getString(key, "");
                // A missing value comes back as an empty string, never null.
                return stored == null ? "" : stored;
        }
    }
}
