/*
 * Coroutine body that downloads a release APK into the app cache and returns the File. It builds
 * candidate URLs from each base in NetworkUtils.serverUrls plus the release's own url and tries
 * them in order through NetworkUtils.downloadFile. If all of them fail and probing is enabled, it
 * retries the tunnel URL through each port in NetworkUtils.proxyPorts. A non-blank expected
 * SHA-256 is then checked, and any failure ends in an IllegalStateException.
 */
package com.obnemex.app;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

public final class ApkDownloader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;
    public final ReleaseInfo info;
    public final Function1 progressCallback;
    public final Function1 statusCallback;
    public final boolean enableTunnelProbe;

    public ApkDownloader(Context context, ReleaseInfo info, ProgressPoster progressCallback, DownloadStatusPoster statusCallback,
            boolean enableTunnelProbe, Continuation continuation) {
        super(2, continuation);
        this.context = context;
        this.info = info;
        this.progressCallback = progressCallback;
        this.statusCallback = statusCallback;
        this.enableTunnelProbe = enableTunnelProbe;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ApkDownloader) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    /**
     * Each invocation gets a fresh instance carrying the same captured values, so the state
     * machine is never shared between runs. The casts succeed because the constructor only accepts
     * these callback types.
     */
    @Override
    public final Continuation create(Object value, Continuation<?> continuation) {
        ProgressPoster progressCallback = (ProgressPoster) this.progressCallback;
        DownloadStatusPoster statusCallback = (DownloadStatusPoster) this.statusCallback;
        return new ApkDownloader(context, info, progressCallback, statusCallback, enableTunnelProbe, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        File dir = new File(context.getCacheDir(), "updates");
        dir.mkdirs();
        // The name is fixed, so every download overwrites the previous file in the updates folder.
        File apkFile = new File(dir, "update.apk");
        Iterable baseUrls = NetworkUtils.serverUrls;
        ArrayList urls = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(baseUrls, 10));
        Iterator iterator = baseUrls.iterator();
        ReleaseInfo info;
        while (true) {
            boolean hasNext = iterator.hasNext();
            info = this.info;
            if (!hasNext) {
                break;
            }
            // For example, a base B with apkName x.apk gives B/releases/x.apk.
            urls.add((String) iterator.next() + "/releases/" + info.apkName);
        }
        // The release's own url goes last, so every mirror is tried before it.
        List candidates = CollectionsKt.plus(urls, CollectionsKt.listOf(info.url));
        ArrayList nonBlank = new ArrayList<>();
        for (Object candidate : candidates) {
            // Blank entries, such as an empty info.url, are dropped. distinct then removes repeats
            // while keeping first-seen order, so a URL listed twice is tried only once.
            if (!StringsKt.isBlank((String) candidate)) {
                nonBlank.add(candidate);
            }
        }
        // Try each distinct direct URL, then the tunnel URL on each probe port
        Iterator urlIterator = CollectionsKt.distinct(nonBlank).iterator();
        int downloaded;
        while (true) {
            if (!urlIterator.hasNext()) {
                downloaded = 0;
                break;
            }
            String url = (String) urlIterator.next();
            // Passes null as the port, unlike the tunnel pass below. The first success stops the
            // loop and leaves downloaded at 1.
            if (NetworkUtils.downloadFile(url, null, apkFile, info.sizeBytes, this.progressCallback, statusCallback)) {
                downloaded = 1;
                break;
            }
        }
        tunnel: {
            // The tunnel pass runs only when no direct URL succeeded, probing is enabled and a
            // tunnel URL is present. It stops at the first port that succeeds, and running out of
            // ports leaves downloaded at 0.
            if (downloaded == 0 && enableTunnelProbe && !StringsKt.isBlank(info.tunnelUrl)) {
                Iterator portIterator = NetworkUtils.proxyPorts.iterator();
                Integer port;
                do {
                    if (!portIterator.hasNext()) {
                        break tunnel;
                    }
                    int portValue = ((Number) portIterator.next()).intValue();
                    port = new Integer(portValue);
                } while (!NetworkUtils.downloadFile(info.tunnelUrl, port, apkFile, info.sizeBytes, progressCallback, statusCallback));
                downloaded = 1;
            }
        }
        // Also requires the file to exist, so a reported success with no file on disk still fails.
        if (downloaded == 0 || !apkFile.exists()) {
            throw new IllegalStateException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043a\u0430\u0447\u0430\u0442\u044c APK \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
        }
        String sha256 = info.sha256;
        // A blank expected hash skips verification. The comparison ignores case, so upper- and
        // lower-case hex digests match.
        if (!StringsKt.isBlank(sha256)) {
            if (!NetworkUtils.computeSha256(apkFile).equalsIgnoreCase(sha256)) {
                // The mismatching file is deleted before throwing, so it cannot be used later.
                apkFile.delete();
                throw new IllegalStateException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u044c\u043d\u043e\u0439 \u0441\u0443\u043c\u043c\u044b SHA-256");
            }
        }
        return apkFile;
    }
}
