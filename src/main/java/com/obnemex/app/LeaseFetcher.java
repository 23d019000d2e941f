package com.obnemex.app;

import android.content.Context;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class LeaseFetcher extends J0.g implements Q0.p_2 {
    public final Context context;
    public final String deviceId;
    public final boolean allowProbe = true;
    public final boolean forceRefresh;
    public Object scope;

    public LeaseFetcher(boolean forceRefresh, Context context, String deviceId, H0.d continuation) {
        super(2, continuation);
        this.forceRefresh = forceRefresh;
        this.context = context;
        this.deviceId = deviceId;
    }

    @Override
    public final Object c(Object obj, Object obj2) {
        return ((LeaseFetcher) g((Y0.x_2) obj, (H0.d) obj2)).k(D0.j_2.a);
    }

    @Override
    public final H0.d g(Object obj, H0.d continuation) {
        LeaseFetcher fetcher = new LeaseFetcher(this.forceRefresh, this.context, this.deviceId, continuation);
        fetcher.scope = obj;
        return fetcher;
    }

    @Override
    public final Object k(Object obj) {
        try {
            a.a_2.a0(obj);
            boolean forceRefresh = this.forceRefresh;
            Context context = this.context;
            if (!forceRefresh) {
                JSONObject cachedLease = ConfigFetcher.loadLease(context, null);
                if (cachedLease != null) {
                    return cachedLease;
                }
            }
            JSONObject request = new JSONObject();
            request.put("device_id", this.deviceId);
            request.put("client", "android");
            request.put("version", "3.4.1");
            String requestBody = request.toString();
            R0.h.d(requestBody, "toString(...)");
            Iterator it = ((List) E0.k_2.g0(new String[]{"https://node1.example:8443/api/v2/lease", "https://node2.example/api/v2/lease", "https://node3.example/api/v2/lease", "https://node4.example/api/v2/lease"})).iterator();
            while (it.hasNext()) {
                JSONObject lease = ConfigFetcher.postJson((String) it.next(), requestBody, null);
                if (lease != null) {
                    lease.put("_fetched_at_ms", System.currentTimeMillis());
                    try {
                        File leaseFile = ConfigFetcher.getLeaseFile(context);
                        String text = lease.toString(2);
                        R0.h.d(text, "toString(...)");
                        O0.c_2.h0(leaseFile, text);
                    } catch (Throwable th) {
                        a.a_2.u(th);
                    }
                    return lease;
                }
            }
            if (this.allowProbe) {
                Iterator it2 = ConfigFetcher.ports.iterator();
                while (it2.hasNext()) {
                    int port = ((Number) it2.next()).intValue();
                    JSONObject probeLease = ConfigFetcher.postJson("http://probe.internal/api/v2/lease", requestBody, new Integer(port));
                    if (probeLease != null) {
                        probeLease.put("_fetched_at_ms", System.currentTimeMillis());
                        try {
                            File leaseFile2 = ConfigFetcher.getLeaseFile(context);
                            String text2 = probeLease.toString(2);
                            R0.h.d(text2, "toString(...)");
                            O0.c_2.h0(leaseFile2, text2);
                        } catch (Throwable th2) {
                            a.a_2.u(th2);
                        }
                        return probeLease;
                    }
                }
            }
            Long maxAgeMs = new Long(86400000L);
            return ConfigFetcher.loadLease(context, maxAgeMs);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
