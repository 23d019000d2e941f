package com.obnemex.app;

/**
 * Stops the service unless its start job is still active.
 */
public final class ServiceStopCoroutine extends J0.g implements Q0.p_2 {
    public final ObneMexService this$0;

    public ServiceStopCoroutine(ObneMexService obneMexService, H0.d continuation) {
        super(2, continuation);
        this.this$0 = obneMexService;
    }

    @Override
    public final H0.d g(Object obj, H0.d continuation) {
        return new ServiceStopCoroutine(this.this$0, continuation);
    }

    @Override
    public final Object k(Object obj) {
        a.a_2.a0(obj);
        ObneMexService obneMexService = this.this$0;
        Y0.a0_2 startJob = obneMexService.startJob;
        D0.j_2 unit = D0.j_2.a;
        // The service stays up while a start is still in progress
        if (startJob != null && startJob.b()) {
            return unit;
        }
        // Leaving the foreground with flag 1 removes the notification. The service then stops
        // itself.
        obneMexService.stopForeground(1);
        obneMexService.stopSelf();
        return unit;
    }

    @Override
    public final Object c(Object obj, Object obj2) {
        // Each call builds a fresh instance and runs it at once with D0.j_2.a as input.
        return ((ServiceStopCoroutine) g((Y0.x_2) obj, (H0.d) obj2)).k(D0.j_2.a);
    }
}
