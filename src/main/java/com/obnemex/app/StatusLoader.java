package com.obnemex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;

public final class StatusLoader extends J0.g implements Q0.p_2 {
    public Object scope;
    public final Context context;
    public final boolean allowProbe = true;

    public StatusLoader(Context context, H0.d continuation) {
        super(2, continuation);
        this.context = context;
    }

    @Override
    public final Object c(Object obj, Object obj2) {
        return ((StatusLoader) g((Y0.x_2) obj, (H0.d) obj2)).k(D0.j_2.a);
    }

    @Override
    public final H0.d g(Object obj, H0.d continuation) {
        StatusLoader loader = new StatusLoader(this.context, continuation);
        loader.scope = obj;
        return loader;
    }

    @Override
    public final Object k(Object obj) {
        a.a_2.a0(obj);
        Context context = this.context;
        SharedPreferences sharedPreferences = context.getSharedPreferences("avpn_etag_prefs", 0);
        String savedEtag = sharedPreferences.getString("status_etag", null);
        EtagFetchResult fetchResult = ConfigFetcher.httpGet("https://node1.example:8443/status.json", null, savedEtag, false);
        if (fetchResult == null) {
            fetchResult = ConfigFetcher.httpGet("https://node2.example/status.json", null, savedEtag, false);
        }
        if (fetchResult == null) {
            fetchResult = ConfigFetcher.httpGet("https://node3.example/status.json", null, savedEtag, false);
        }
        if (fetchResult == null) {
            fetchResult = ConfigFetcher.httpGet("https://node4.example/status.json", null, savedEtag, false);
        }
        EtagFetchResult etagFetchResult = fetchResult;
        if (etagFetchResult == null && this.allowProbe) {
            Iterator iterator = ConfigFetcher.ports.iterator();
            while (iterator.hasNext()) {
                int port = ((Number) iterator.next()).intValue();
                etagFetchResult = ConfigFetcher.httpGet("http://probe.internal/status.json", new Integer(port), savedEtag, false);
                if (etagFetchResult != null) {
                    break;
                }
            }
        }
        if (etagFetchResult != null && etagFetchResult.notModified) {
            return ConfigFetcher.loadClusterStatus(context);
        }
        if (etagFetchResult == null || etagFetchResult.body == null) {
            return ConfigFetcher.loadClusterStatus(context);
        }
        // parsing, caching and storing the new ETag succeed or fail together
        Object result;
        try {
            JSONObject jSONObject = new JSONObject(etagFetchResult.body);
            result = jSONObject;
            File file = ConfigFetcher.getClusterStatusFile(context);
            String text = jSONObject.toString(2);
            R0.h.d(text, "toString(...)");
            O0.c_2.h0(file, text);
            String etag = etagFetchResult.etag;
            if (etag != null && !X0.g.p0(etag)) {
                sharedPreferences.edit().putString("status_etag", etag).apply();
            }
        } catch (Throwable th) {
            result = a.a_2.u(th);
        }
        if (!(result instanceof D0.e_2)) {
            return result;
        }
        return ConfigFetcher.loadClusterStatus(context);
    }
}
