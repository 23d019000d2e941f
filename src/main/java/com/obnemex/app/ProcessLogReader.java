package com.obnemex.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.CancellationException;

// Reads a process's output line by line, logs it and hands each line to the router.
public final class ProcessLogReader extends J0.g implements Q0.p_2 {
    /**
     * Holds the value handed to g, and k reads it back as the coroutine scope.
     */
    public Object scope;
    public final Process process;
    public final String tag;
    public final ObneMexService service;

    public ProcessLogReader(Process process, String tag, ObneMexService service, H0.d continuation) {
        super(2, continuation);
        this.process = process;
        this.tag = tag;
        this.service = service;
    }

    @Override
    public final Object c(Object obj, Object continuation) {
        ProcessLogReader processLogReader = (ProcessLogReader) g(obj, (H0.d) continuation);
        D0.j_2 unit = D0.j_2.a;
        processLogReader.k(unit);
        return unit;
    }

    @Override
    public final H0.d g(Object obj, H0.d continuation) {
        ProcessLogReader processLogReader = new ProcessLogReader(this.process, this.tag, this.service, continuation);
        processLogReader.scope = obj;
        return processLogReader;
    }

    @Override
    public final Object k(Object obj) {
        a.a_2.a0(obj);
        Y0.x_2 coroutineScope = (Y0.x_2) this.scope;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
            try {
                // Stops when the scope check fails or the output stream ends.
                while (Y0.A_2.m(coroutineScope)) {
                    String line = reader.readLine();
                    // A null line means end of stream, so the loop ends.
                    if (line == null) {
                        break;
                    }
                    // Probe request lines are skipped entirely
                    if (X0.g.g0(line, "inbound/http[probe-", false) && X0.g.g0(line, "read http request", false)) {
                        continue;
                    }
                    // Every kept line is logged, even when no router is set.
                    i1.a_3.j(this.tag, line);
                    VpnRouter router = this.service.router;
                    // At most four lines are handled by the router at the same time
                    if (router != null && this.service.logHandlerInFlight.incrementAndGet() <= 4) {
                        Y0.A_2.o(this.service.scope, null, null, new RouterLogTask(null, this.service, router, line), 3);
                        continue;
                    }
                    // Undoes the increment from the failed limit test, so the counter goes back to
                    // 4. With no router, the counter was never touched.
                    if (router != null) {
                        this.service.logHandlerInFlight.decrementAndGet();
                    }
                }
            } catch (Throwable t) {
                a.a_2.q(reader, t);
                throw t;
            }
            a.a_2.q(reader, null);
        } catch (CancellationException e) {
            throw e;
        } catch (Exception e) {
            // Reading stops quietly when the process output fails
        }
        return D0.j_2.a;
    }
}
