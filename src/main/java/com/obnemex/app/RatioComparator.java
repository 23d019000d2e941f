package com.obnemex.app;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class RatioComparator implements Comparator {
    public final boolean mobile;

    public RatioComparator(boolean mobile) {
        this.mobile = mobile;
    }

    @Override
    public final int compare(Object first, Object second) {
        // Results are ordered by ttfbMs divided by the channel factor for their tag, smallest
        // first. For example, 200 with weight 2 gives 100 and sorts before 150 with weight 1.
        return ComparisonsKt.compareValues(Double.valueOf(((ProbeResult) first).ttfbMs / ChannelManager.channelFactor(((ProbeResult) first).tag, this.mobile)), Double.valueOf(((ProbeResult) second).ttfbMs / ChannelManager.channelFactor(((ProbeResult) second).tag, this.mobile)));
    }
}
