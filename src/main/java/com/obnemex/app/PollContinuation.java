package com.obnemex.app;

/**
 * Keeps probeRoute's locals between suspensions. The state and result fields carry what it needs
 * on resume.
 */
public final class PollContinuation extends J0.c_2 {
    public ProxyFailoverController controller;
    public TransportSpec spec;
    public ProbeResult probe;
    public R0.m_2 lastStep;
    public R0.m_2 stepCount;
    public boolean nextStep;
    public Object result;
    public int state;
    public final ProxyFailoverController this$0;

    public PollContinuation(ProxyFailoverController proxyFailoverController, H0.d continuation) {
        super(continuation);
        this.this$0 = proxyFailoverController;
    }

    @Override
    public final Object k(Object obj) {
        this.result = obj;
        // The sign bit of state marks this as a resume, not a fresh call to probeRoute.
        this.state |= Integer.MIN_VALUE;
        return ProxyFailoverController.probeRoute(this.this$0, null, 0.0d, 0, 0, 0L, false, this);
    }
}
