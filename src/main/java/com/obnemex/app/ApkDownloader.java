package com.obnemex.app;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ApkDownloader extends J0.g implements Q0.p_2 {
    public final Context context;
    public final ReleaseInfo info;
    public final Q0.l_2 progressCallback;
    public final Q0.l_2 cancelCheck;
    public final boolean enableTunnelProbe;

    public ApkDownloader(Context context, ReleaseInfo info, ProgressCallback progressCallback, CancelCheck cancelCheck,
            boolean enableTunnelProbe, H0.d continuation) {
        super(2, continuation);
        this.context = context;
        this.info = info;
        this.progressCallback = progressCallback;
        this.cancelCheck = cancelCheck;
        this.enableTunnelProbe = enableTunnelProbe;
    }

    @Override
    public final Object c(Object scope, Object continuation) {
        return ((ApkDownloader) g((Y0.x_2) scope, (H0.d) continuation)).k(D0.j_2.a);
    }

    @Override
    public final H0.d g(Object value, H0.d continuation) {
        ProgressCallback progressCallback = (ProgressCallback) this.progressCallback;
        CancelCheck cancelCheck = (CancelCheck) this.cancelCheck;
        return new ApkDownloader(context, info, progressCallback, cancelCheck, enableTunnelProbe, continuation);
    }

    @Override
    public final Object k(Object result) {
        a.a_2.a0(result);
        File dir = new File(context.getCacheDir(), "updates");
        dir.mkdirs();
        File apkFile = new File(dir, "update.apk");
        Iterable baseUrls = AppDistributionClient.BASE_URLS;
        ArrayList urls = new ArrayList<>(E0.l_2.k0(baseUrls));
        Iterator iterator = baseUrls.iterator();
        ReleaseInfo info;
        while (true) {
            boolean hasNext = iterator.hasNext();
            info = this.info;
            if (!hasNext) {
                break;
            }
            urls.add((String) iterator.next() + "/releases/" + info.apkName);
        }
        ArrayList candidates = E0.j_2.t0(urls, a.a_2.H(info.url));
        ArrayList nonBlank = new ArrayList<>();
        for (Object candidate : candidates) {
            if (!X0.g.p0((String) candidate)) {
                nonBlank.add(candidate);
            }
        }
        // Try each distinct direct URL, then the tunnel URL on each probe port
        Iterator urlIterator = E0.j_2.n0(nonBlank).iterator();
        int downloaded;
        while (true) {
            if (!urlIterator.hasNext()) {
                downloaded = 0;
                break;
            }
            String url = (String) urlIterator.next();
            List mirrorList = AppDistributionClient.BASE_URLS;
            Q0.l_2 cancelCheck = this.cancelCheck;
            if (AppDistributionClient.downloadTo(url, null, apkFile, info.sizeBytes, this.progressCallback, cancelCheck)) {
                downloaded = 1;
                break;
            }
        }
        tunnel: {
            if (downloaded == 0 && enableTunnelProbe && !X0.g.p0(info.tunnelUrl)) {
                Iterator portIterator = AppDistributionClient.PROBE_PORTS.iterator();
                Integer port;
                Q0.l_2 progressCallback;
                Q0.l_2 cancelCheck;
                do {
                    if (!portIterator.hasNext()) {
                        break tunnel;
                    }
                    int portValue = ((Number) portIterator.next()).intValue();
                    List mirrorList = AppDistributionClient.BASE_URLS;
                    port = new Integer(portValue);
                    progressCallback = this.progressCallback;
                    cancelCheck = this.cancelCheck;
                } while (!AppDistributionClient.downloadTo(info.tunnelUrl, port, apkFile, info.sizeBytes, progressCallback, cancelCheck));
                downloaded = 1;
            }
        }
        if (downloaded == 0 || !apkFile.exists()) {
            throw new IllegalStateException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043a\u0430\u0447\u0430\u0442\u044c APK \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
        }
        String sha256 = info.sha256;
        if (!X0.g.p0(sha256)) {
            List mirrorList = AppDistributionClient.BASE_URLS;
            if (!AppDistributionClient.sha256Of(apkFile).equalsIgnoreCase(sha256)) {
                apkFile.delete();
                throw new IllegalStateException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u044c\u043d\u043e\u0439 \u0441\u0443\u043c\u043c\u044b SHA-256");
            }
        }
        return apkFile;
    }
}
