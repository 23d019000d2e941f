package com.obnemex.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.util.List;

import D0.Failure;
import D0.Unit;
import H0.Continuation;
import J0.SuspendLambda;
import Q0.Function2;
import R0.Intrinsics;
import Y0.CoroutineScope;
import a.ProbeHelpers;

/**
 * Computes a checksum of the installed APK file combined with the app version code.
 */
public final class ApkChecksumCoroutine extends SuspendLambda implements Function2 {
    public final MainScreenBinder host;

    public ApkChecksumCoroutine(MainScreenBinder mainScreenBinder, Continuation continuation) {
        this.host = mainScreenBinder;
        super(2, continuation);
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        return ((ApkChecksumCoroutine) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ApkChecksumCoroutine(this.host, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ProbeHelpers.throwOnFailure(result);
        List serverUrls = NetworkUtils.serverUrls;
        Context context = this.host.hostActivity;
        Object checksum = "";
        // Returns "" when app info, its source path or the file is missing, and also when
        // computing the checksum throws.
        Intrinsics.checkNotNullParameter(context, "context");
        Object computed;
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (applicationInfo == null) {
                return checksum;
            }
            String sourceDir = applicationInfo.sourceDir;
            if (sourceDir == null) {
                return checksum;
            }
            File apk = new File(sourceDir);
            if (!apk.isFile()) {
                return checksum;
            }
            Object versionCode;
            try {
                versionCode = NetworkUtils.getVersionCode(context);
            } catch (Throwable th) {
                versionCode = ProbeHelpers.createFailure(th);
            }
            // A version code that cannot be read counts as 0
            Long fallback = 0L;
            // Example: if reading the version code throws, the checksum is computed with 0 instead
            // of failing outright.
            computed = NetworkUtils.computeApkChecksum(apk, ((Number) (versionCode instanceof Failure ? fallback : versionCode)).longValue());
        } catch (Throwable th2) {
            computed = ProbeHelpers.createFailure(th2);
        }
        if (!(computed instanceof Failure)) {
            checksum = computed;
        }
        return (String) checksum;
    }
}
