package com.obnemex.app;

import android.content.Context;

/**
 * Stores the winning transport tag per network key and per network kind.
 */
public final class LastWinnerSaver implements Q0.q_2 {
    public final ChannelManager owner;

    public LastWinnerSaver(ChannelManager owner) {
        this.owner = owner;
    }

    @Override // Q0.q_2
    public final Object b(Object obj, Object obj2, Object obj3) {
        String network = (String) obj;
        boolean isMobile = ((Boolean) obj2).booleanValue();
        String tag = (String) obj3;
        ChannelManager owner = this.owner;
        R0.h.e(owner, "this$0");
        R0.h.e(network, "netKey");
        R0.h.e(tag, "tag");
        Context context = owner.context;
        R0.h.e(context, "ctx");
        if (!X0.g.p0(tag)) {
            // One apply writes two keys: last_winner_net_ plus the network key, and either the
            // mobile or the wifi key. apply persists asynchronously.
            context.getSharedPreferences("adaptive_vpn_prefs", 0).edit().putString("last_winner_net_" + network, tag).putString(isMobile ? "last_winner_mobile" : "last_winner_wifi", tag).apply();
        }
        return D0.j_2.a;
    }
}
