package com.obnemex.app;

public final class ServerReachabilityProbe extends J0.g implements Q0.p_2 {
    @Override
    public final Object c(Object scope, Object continuation) {
        return ((ServerReachabilityProbe) g((Y0.x_2) scope, (H0.d) continuation)).k(D0.j_2.a);
    }

    @Override
    public final H0.d g(Object value, H0.d continuation) {
        return new ServerReachabilityProbe(2, continuation);
    }

    @Override
    public final Object k(Object result) {
        a.a_2.a0(result);
        // Reachable as soon as any of the direct servers answers
        return DiagnosticProbe.tcpPing(443, "203.0.113.10").optBoolean("ok")
                || DiagnosticProbe.tcpPing(443, "203.0.113.20").optBoolean("ok")
                || DiagnosticProbe.tcpPing(8443, "203.0.113.30").optBoolean("ok");
    }

    public ServerReachabilityProbe(int arity, H0.d continuation) {
        super(arity, continuation);
    }
}
