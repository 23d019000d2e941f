/*
 * Kotlin Function3 that saves a tag in the adaptive_vpn_prefs SharedPreferences under a
 * per-network key and under a mobile or wifi key.
 */
package com.obnemex.app;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class LastWinnerSaver implements Function3 {
    public final ChannelManager owner;

    public LastWinnerSaver(ChannelManager owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object first, Object second, Object third) {
        String network = (String) first;
        boolean isMobile = ((Boolean) second).booleanValue();
        String tag = (String) third;
        ChannelManager owner = this.owner;
        Intrinsics.checkNotNullParameter(owner, "this$0");
        Intrinsics.checkNotNullParameter(network, "netKey");
        Intrinsics.checkNotNullParameter(tag, "tag");
        Context context = owner.context;
        Intrinsics.checkNotNullParameter(context, "ctx");
        // Blank tags, including whitespace-only ones, are skipped, so an empty value never
        // replaces a stored tag.
        if (!StringsKt.isBlank(tag)) {
            // Example: netKey "home", isMobile false and tag "a" write last_winner_net_home=a and
            // last_winner_wifi=a in one edit. apply() updates memory now and writes to disk
            // asynchronously.
            context.getSharedPreferences("adaptive_vpn_prefs", Context.MODE_PRIVATE).edit().putString("last_winner_net_" + network, tag).putString(isMobile ? "last_winner_mobile" : "last_winner_wifi", tag).apply();
        }
        return Unit.INSTANCE;
    }
}
