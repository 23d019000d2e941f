package com.obnemex.app;

import java.net.Proxy;

public final class TelegramReachabilityCheck extends J0.g implements Q0.p_2 {
    public final Proxy proxy;

    public TelegramReachabilityCheck(Proxy proxy, H0.d continuation) {
        super(2, continuation);
        this.proxy = proxy;
    }

    @Override
    public final Object c(Object scope, Object continuation) {
        return ((TelegramReachabilityCheck) g((Y0.x_2) scope, (H0.d) continuation)).k(D0.j_2.a);
    }

    @Override
    public final H0.d g(Object value, H0.d continuation) {
        return new TelegramReachabilityCheck(proxy, continuation);
    }

    @Override
    public final Object k(Object result) {
        a.a_2.a0(result);
        DiagnosticProbe instance = DiagnosticProbe.INSTANCE;
        Proxy proxy = this.proxy;
        R0.h.b(proxy);
        return DiagnosticProbe.fetchPageStatus("https://api.telegram.org/", proxy).optBoolean("ok");
    }
}
