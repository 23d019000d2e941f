/*
 * Holds the outcome of one conditional HTTP fetch: the response body, the ETag value and whether
 * the server reported the content unchanged. StatusLoader checks notModified first and treats a
 * null body as a failed fetch.
 */
package com.obnemex.app;

public final class EtagFetchResult {
    public final String body;

    public final String etag;

    public final boolean notModified;

    public EtagFetchResult(String body, String etag, boolean notModified) {
        this.body = body;
        this.etag = etag;
        this.notModified = notModified;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EtagFetchResult)) {
            return false;
        }
        EtagFetchResult etagFetchResult = (EtagFetchResult) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.body, etagFetchResult.body)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.etag, etagFetchResult.etag)) {
            return false;
        }
        return this.notModified == etagFetchResult.notModified;
    }

    /**
     * Follows the same fields as equals, with null strings hashing as 0 and a multiplier of 31, so
     * results that are equal field by field get the same hash.
     */
    public final int hashCode() {
        String body = this.body;
        int hash = (body == null ? 0 : body.hashCode()) * 31;
        String etag = this.etag;
        return Boolean.hashCode(this.notModified) + ((hash + (etag != null ? etag.hashCode() : 0)) * 31);
    }

    public final String toString() {
        return "EtagFetchResult(body=" + this.body + ", etag=" + this.etag + ", notModified=" + this.notModified + ")";
    }
}
