package com.obnemex.app;

import android.content.Context;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class UpdateInfoFetcher extends J0.g implements Q0.p_2 {
    public Object coroutineScope;
    public final Context context;
    public final boolean includeProbe;
    public final int timeoutMs;

    public UpdateInfoFetcher(Context context, boolean includeProbe, int timeoutMs, H0.d continuation) {
        super(2, continuation);
        this.context = context;
        this.includeProbe = includeProbe;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final Object c(Object scope, Object continuation) {
        return ((UpdateInfoFetcher) g((Y0.x_2) scope, (H0.d) continuation)).k(D0.j_2.a);
    }

    @Override
    public final H0.d g(Object scope, H0.d continuation) {
        boolean includeProbe = this.includeProbe;
        int timeoutMs = this.timeoutMs;
        UpdateInfoFetcher fetcher = new UpdateInfoFetcher(context, includeProbe, timeoutMs, continuation);
        fetcher.coroutineScope = scope;
        return fetcher;
    }

    @Override
    public final Object k(Object result) {
        a.a_2.a0(result);
        Y0.x_2 scope = (Y0.x_2) this.coroutineScope;
        String packageName = context.getPackageName();
        boolean isLite = X0.o_2.Z(packageName, ".lite", false);
        // Try every mirror first, then the probe host on each port
        Iterator iterator = AppDistributionClient.BASE_URLS.iterator();
        int timeout;
        String json;
        do {
            boolean hasNext = iterator.hasNext();
            timeout = this.timeoutMs;
            if (!hasNext) {
                json = null;
                break;
            }
            String baseUrl = (String) iterator.next();
            List baseUrls = AppDistributionClient.BASE_URLS;
            json = AppDistributionClient.fetchText(baseUrl + "/releases/latest.json", null, timeout);
        } while (json == null);
        found: {
            if (json == null) {
                probe: {
                    if (includeProbe) {
                        Iterator portIterator = AppDistributionClient.PROBE_PORTS.iterator();
                        do {
                            if (!portIterator.hasNext()) {
                                break probe;
                            }
                            int port = ((Number) portIterator.next()).intValue();
                            List baseUrls = AppDistributionClient.BASE_URLS;
                            json = AppDistributionClient.fetchText("http://probe.example/releases/latest.json", new Integer(port), timeout);
                        } while (json == null);
                        break found;
                    }
                }
                json = null;
            }
        }
        if (json == null) {
            return null;
        }
        Object info;
        try {
            JSONObject release = new JSONObject(json);
            JSONObject downloads = release.optJSONObject("downloads");
            if (isLite) {
                JSONObject variant;
                if (downloads != null) {
                    variant = downloads.optJSONObject("lite");
                } else {
                    variant = null;
                }
                String apkName;
                if (variant != null && (apkName = variant.optString("apk_name", "")) != null) {
                    if (X0.g.p0(apkName)) {
                        apkName = "";
                    }
                } else {
                    apkName = release.optString("lite_apk_name", "");
                }
                R0.h.b(apkName);
                if (X0.g.p0(apkName)) {
                    return null;
                }
                long sizeBytes;
                if (variant != null) {
                    long optLong = variant.optLong("size_bytes", 0L);
                    Long size = new Long(optLong);
                    if (size.longValue() <= 0L) {
                        size = null;
                    }
                    if (size != null) {
                        sizeBytes = size;
                    } else {
                        sizeBytes = release.optLong("lite_size_bytes", 0L);
                    }
                } else {
                    sizeBytes = release.optLong("lite_size_bytes", 0L);
                }
                String sha256;
                if (variant != null && (sha256 = variant.optString("sha256", "")) != null) {
                    if (X0.g.p0(sha256)) {
                        sha256 = "";
                    }
                } else {
                    sha256 = release.optString("lite_sha256", "");
                }
                int versionCode = release.getInt("version_code");
                String versionName = release.getString("version_name");
                R0.h.b(sha256);
                String changelog = release.optString("changelog", "");
                String url = "https://downloads.example/releases/" + apkName;
                String tunnelUrl = "http://probe.example/releases/" + apkName;
                info = new ReleaseInfo(versionCode, versionName, apkName, sizeBytes, sha256, changelog, url, tunnelUrl);
            } else {
                JSONObject variant;
                if (downloads != null) {
                    variant = downloads.optJSONObject("test");
                } else {
                    variant = null;
                }
                String apkName;
                if (variant != null && (apkName = variant.optString("apk_name", "")) != null) {
                    if (X0.g.p0(apkName)) {
                        apkName = "";
                    }
                } else {
                    apkName = release.getString("apk_name");
                }
                long sizeBytes;
                if (variant != null) {
                    long optLong = variant.optLong("size_bytes", 0L);
                    Long size = new Long(optLong);
                    if (size.longValue() <= 0L) {
                        size = null;
                    }
                    if (size != null) {
                        sizeBytes = size;
                    } else {
                        sizeBytes = release.optLong("size_bytes", 0L);
                    }
                } else {
                    sizeBytes = release.optLong("size_bytes", 0L);
                }
                String sha256;
                if (variant != null && (sha256 = variant.optString("sha256", "")) != null) {
                    if (X0.g.p0(sha256)) {
                        sha256 = "";
                    }
                } else {
                    sha256 = release.optString("sha256", "");
                }
                int versionCode = release.getInt("version_code");
                String versionName = release.getString("version_name");
                R0.h.b(apkName);
                R0.h.b(sha256);
                String changelog = release.optString("changelog", "");
                String url = "https://downloads.example/releases/" + apkName;
                String tunnelUrl = release.optString("url_tunnel", "http://probe.example/releases/" + apkName);
                info = new ReleaseInfo(versionCode, versionName, apkName, sizeBytes, sha256, changelog, url, tunnelUrl);
            }
        } catch (Throwable e) {
            info = a.a_2.u(e);
        }
        return info instanceof D0.e_2 ? null : info;
    }
}
