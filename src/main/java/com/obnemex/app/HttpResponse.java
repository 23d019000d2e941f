/*
 * Immutable pair of an HTTP status code and body text, which the prefs coroutines get back from
 * ApiClient.sendRequest. equals, hashCode and toString treat it as a value made of both fields.
 */
package com.obnemex.app;

import kotlin.jvm.internal.Intrinsics;

public final class HttpResponse {
    public final String body;
    public final int statusCode;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HttpResponse)) {
            return false;
        }
        HttpResponse httpResponse = (HttpResponse) obj;
        if (this.statusCode != httpResponse.statusCode) {
            return false;
        }
        if (!Intrinsics.areEqual(this.body, httpResponse.body)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields as 31 times the code's hash plus the body's hash, matching the two
        // fields equals compares.
        return this.body.hashCode() + (Integer.hashCode(this.statusCode) * 31);
    }

    @Override
    public final String toString() {
        return "HttpResponseData(statusCode=" + this.statusCode + ", body=" + this.body + ")";
    }
}
