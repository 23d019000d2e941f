package com.obnemex.app;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * Lazy loader for a ChannelManager, selected by kind. 0 gives the score cache, 1 the count of
 * pending diagnostic files, 2 the detected network info, 3 the result of VpnUtils.loadSettings, and any other
 * value the routing policy.
 */
public final class DeferredLoader implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final ChannelManager owner;

    public DeferredLoader(ChannelManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Object obj = null;
        int i = this.kind;
        ChannelManager owner = this.owner;
        switch (i) {
            case 0:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(owner, "this$0");
                try {
                    File file = new File(owner.context.getFilesDir(), "avpn");
                    // The mkdirs result is not checked. It does nothing when the directory already
                    // exists.
                    file.mkdirs();
                    ScoreCache scoreCache = new ScoreCache(new File(file, "ewma_quality_journal.json"));
                    scoreCache.load();
                    obj = scoreCache;
                } catch (Throwable th) {
                    Object failure = kotlin.ResultKt.createFailure(th);
                    // a failed load yields no cache
                    if (!(failure instanceof kotlin.Result.Failure)) {
                        obj = failure;
                    }
                }
                return (ScoreCache) obj;
            case 1:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(owner, "this$0");
                ProbeUtils probeUtils = ProbeUtils.INSTANCE;
                Context context = owner.context;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "ctx");
                File file2 = new File(context.getFilesDir(), "pending_diag");
                file2.mkdirs();
                File[] listFiles = file2.listFiles(new JsonFileFilter(0));
                // listFiles returns null if the directory cannot be listed, and that case counts
                // as zero pending files.
                if (listFiles != null) {
                    return Integer.valueOf(listFiles.length);
                }
                return 0;
            case 2:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(owner, "this$0");
                return NetworkInfoProvider.detect(owner.context);
            case 3:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(owner, "this$0");
                return app.vpn.util.VpnUtils.loadSettings(owner.context);
            default:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(owner, "this$0");
                List list = ConfigFetcher.ports;
                return ConfigFetcher.loadRoutingPolicy(owner.context);
        }
    }
}
