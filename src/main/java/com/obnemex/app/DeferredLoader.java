/*
 * Wraps one of five load operations for a ChannelManager as a Kotlin Function0 that runs nothing
 * until invoke is called. invoke switches on kind, reads the manager's context and returns the
 * loaded object typed as Object. Each caller must therefore cast the result to the type its kind
 * produces.
 */
package com.obnemex.app;

import android.content.Context;

import java.io.File;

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
        Object loaded = null;
        int kind = this.kind;
        ChannelManager owner = this.owner;
        switch (kind) {
            case 0:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(owner, "this$0");
                try {
                    File avpnDir = new File(owner.context.getFilesDir(), "avpn");
                    // mkdirs returns false when the directory already exists; the result is
                    // ignored because an existing directory is the normal case.
                    avpnDir.mkdirs();
                    ScoreCache scoreCache = new ScoreCache(new File(avpnDir, "ewma_quality_journal.json"));
                    scoreCache.load();
                    loaded = scoreCache;
                } catch (Throwable th) {
                    // createFailure always wraps the throwable in Result.Failure, so the check
                    // below is false and loaded keeps its initial null.
                    Object failure = kotlin.ResultKt.createFailure(th);
                    // a failed load yields no cache
                    if (!(failure instanceof kotlin.Result.Failure)) {
                        loaded = failure;
                    }
                }
                // Each invocation builds a fresh ScoreCache and loads it from disk; this class
                // caches nothing.
                return (ScoreCache) loaded;
            case 1:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(owner, "this$0");
                ProbeUtils probeUtils = ProbeUtils.INSTANCE;
                Context context = owner.context;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "ctx");
                File pendingDir = new File(context.getFilesDir(), "pending_diag");
                pendingDir.mkdirs();
                // Counts the entries accepted by JsonFileFilter(0). listFiles returns null when
                // the path cannot be listed, and that case is reported as 0 rather than as an
                // error.
                File[] pendingFiles = pendingDir.listFiles(new JsonFileFilter(0));
                if (pendingFiles != null) {
                    return Integer.valueOf(pendingFiles.length);
                }
                return 0;
            case 2:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(owner, "this$0");
                return NetworkInfoProvider.current(owner.context);
            case 3:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(owner, "this$0");
                return app.vpn.util.VpnUtils.loadSettings(owner.context);
            default:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(owner, "this$0");
                return ConfigFetcher.loadRoutingPolicy(owner.context);
        }
    }
}
