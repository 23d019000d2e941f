package com.obnemex.app;

import java.net.Proxy;

public final class ProxyReachabilityCheck extends J0.g implements Q0.p_2 {
    public final boolean useProxy;
    public final Proxy proxy;

    public ProxyReachabilityCheck(boolean useProxy, Proxy proxy, H0.d continuation) {
        super(2, continuation);
        this.useProxy = useProxy;
        this.proxy = proxy;
    }

    @Override
    public final Object c(Object scope, Object continuation) {
        return ((ProxyReachabilityCheck) g((Y0.x_2) scope, (H0.d) continuation)).k(D0.j_2.a);
    }

    @Override
    public final H0.d g(Object value, H0.d continuation) {
        return new ProxyReachabilityCheck(useProxy, proxy, continuation);
    }

    @Override
    public final Object k(Object result) {
        a.a_2.a0(result);
        boolean ok;
        if (!useProxy) {
            ok = false;
        } else {
            DiagnosticProbe instance = DiagnosticProbe.INSTANCE;
            Proxy proxy = this.proxy;
            R0.h.b(proxy);
            ok = DiagnosticProbe.measureDownload(proxy).optBoolean("ok");
        }
        return ok;
    }
}
