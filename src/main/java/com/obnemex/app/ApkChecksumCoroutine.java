/*
 * Computes a hash of the app's own installed APK as the body of a coroutine and returns it as a
 * string, or an empty string when it cannot. It takes the host activity from the MainScreenBinder
 * as the Context, finds the APK path through ApplicationInfo.sourceDir, and passes that file and
 * the app's version code to NetworkUtils.cachedFileHash. Any error thrown while reading the
 * version code or hashing is caught and becomes the empty result rather than escaping the
 * coroutine.
 */
package com.obnemex.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;

import kotlin.Result.Failure;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class ApkChecksumCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainScreenBinder host;

    public ApkChecksumCoroutine(MainScreenBinder host, Continuation continuation) {
        super(2, continuation);
        this.host = host;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        // Each call builds a fresh instance through create and runs it at once with Unit, so no
        // state carries over between runs.
        return ((ApkChecksumCoroutine) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ApkChecksumCoroutine(this.host, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the coroutine was resumed with a failure; nothing in this body suspends, so
        // this runs only on entry.
        ResultKt.throwOnFailure(result);
        Context context = this.host.hostActivity;
        Object checksum = "";
        Intrinsics.checkNotNullParameter(context, "context");
        Object computed;
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            // A missing ApplicationInfo, a null sourceDir or a path that is not a regular file
            // each return the empty string before any hashing.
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
                // A failed lookup is kept as a Result failure and replaced by 0 below, so hashing
                // still goes ahead.
                versionCode = ResultKt.createFailure(th);
            }
            // A version code that cannot be read counts as 0
            Long fallback = 0L;
            // For example, if getVersionCode throws, cachedFileHash is called with the APK and 0.
            computed = NetworkUtils.cachedFileHash(apk, ((Number) (versionCode instanceof Failure ? fallback : versionCode)).longValue());
        } catch (Throwable th2) {
            computed = ResultKt.createFailure(th2);
        }
        // A failure from cachedFileHash leaves the checksum as the empty string.
        if (!(computed instanceof Failure)) {
            checksum = computed;
        }
        return (String) checksum;
    }
}
