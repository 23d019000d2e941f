/*
 * Coroutine body that fetches the latest release description and turns it into a ReleaseInfo, or
 * null. It asks each base in NetworkUtils.serverUrls for latest.json. If all fail and includeProbe
 * is set, it then asks the fixed probe host on each port in NetworkUtils.proxyPorts. The package
 * name decides whether the lite or the test variant is read, with per-variant values under
 * downloads falling back to top-level keys. Any missing required key or parse error yields null
 * instead of an exception.
 */
package com.obnemex.app;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONObject;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

public final class UpdateInfoFetcher extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object coroutineScope;
    public final Context context;
    public final boolean includeProbe;
    public final int timeoutMs;

    public UpdateInfoFetcher(Context context, boolean includeProbe, int timeoutMs, Continuation continuation) {
        super(2, continuation);
        this.context = context;
        this.includeProbe = includeProbe;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((UpdateInfoFetcher) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation<?> continuation) {
        UpdateInfoFetcher fetcher = new UpdateInfoFetcher(context, includeProbe, timeoutMs, continuation);
        // The scope passed to create is kept so that invokeSuspend can read it, and each run gets
        // its own instance.
        fetcher.coroutineScope = scope;
        return fetcher;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        CoroutineScope scope = (CoroutineScope) this.coroutineScope;
        String packageName = context.getPackageName();
        // A case-sensitive suffix test: a package name ending in .lite selects the lite keys, and
        // any other name selects the test keys.
        boolean isLite = StringsKt.endsWith(packageName, ".lite", false);
        // Try every mirror first, then the probe host on each port
        Iterator iterator = NetworkUtils.serverUrls.iterator();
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
            // A null port means a direct request. A null result moves on to the next mirror, and
            // the first non-null body ends the loop.
            json = NetworkUtils.fetchText(baseUrl + "/releases/latest.json", null, timeout);
        } while (json == null);
        found: {
            if (json == null) {
                probe: {
                    // Runs only when every mirror returned null. The first port that gives a body
                    // jumps past the reset below, while running out of ports or having probing off
                    // leaves json null.
                    if (includeProbe) {
                        Iterator portIterator = NetworkUtils.proxyPorts.iterator();
                        do {
                            if (!portIterator.hasNext()) {
                                break probe;
                            }
                            int port = ((Number) portIterator.next()).intValue();
                            json = NetworkUtils.fetchText("http://probe.example/releases/latest.json", new Integer(port), timeout);
                        } while (json == null);
                        break found;
                    }
                }
                json = null;
            }
        }
        // Getting no body from any source means there is no update information, not an error.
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
                // The apk_name under downloads.lite wins when it is non-blank; otherwise the
                // top-level lite_apk_name is used.
                if (variant != null && (apkName = variant.optString("apk_name", "")) != null) {
                    if (StringsKt.isBlank(apkName)) {
                        apkName = release.optString("lite_apk_name", "");
                    }
                } else {
                    apkName = release.optString("lite_apk_name", "");
                }
                Intrinsics.checkNotNull(apkName);
                // A blank name after both lookups leaves nothing to download, so null is returned.
                if (StringsKt.isBlank(apkName)) {
                    return null;
                }
                long sizeBytes;
                if (variant != null) {
                    long optLong = variant.optLong("size_bytes", 0L);
                    Long size = new Long(optLong);
                    // Zero or negative sizes count as missing. For example, a variant size_bytes
                    // of 0 with lite_size_bytes 5000 gives 5000, and if both are absent the size
                    // stays 0.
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
                // The hash falls back the same way and may end up blank, in which case
                // ApkDownloader skips the checksum check.
                if (variant != null && (sha256 = variant.optString("sha256", "")) != null) {
                    if (StringsKt.isBlank(sha256)) {
                        sha256 = release.optString("lite_sha256", "");
                    }
                } else {
                    sha256 = release.optString("lite_sha256", "");
                }
                // getInt and getString throw when the key is missing or has the wrong type, and
                // the catch below turns that into a null result.
                int versionCode = release.getInt("version_code");
                String versionName = release.getString("version_name");
                Intrinsics.checkNotNull(sha256);
                String changelog = release.optString("changelog", "");
                String url = "https://downloads.example/releases/" + apkName;
                // The lite tunnel URL is always built from the probe host, while the test branch
                // prefers the url_tunnel key.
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
                    if (StringsKt.isBlank(apkName)) {
                        // Here the fallback uses getString, so a release with no apk_name at
                        // either level fails and yields null.
                        apkName = release.getString("apk_name");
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
                    if (StringsKt.isBlank(sha256)) {
                        sha256 = release.optString("sha256", "");
                    }
                } else {
                    sha256 = release.optString("sha256", "");
                }
                int versionCode = release.getInt("version_code");
                String versionName = release.getString("version_name");
                Intrinsics.checkNotNull(apkName);
                Intrinsics.checkNotNull(sha256);
                String changelog = release.optString("changelog", "");
                String url = "https://downloads.example/releases/" + apkName;
                // A url_tunnel value from the JSON wins; the probe-host URL is only the default
                // when that key is absent.
                String tunnelUrl = release.optString("url_tunnel", "http://probe.example/releases/" + apkName);
                info = new ReleaseInfo(versionCode, versionName, apkName, sizeBytes, sha256, changelog, url, tunnelUrl);
            }
        } catch (Throwable e) {
            // The failure wrapper only serves as a marker for the null return below.
            info = ResultKt.createFailure(e);
        }
        return info instanceof Result.Failure ? null : info;
    }
}
