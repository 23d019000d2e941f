/*
 * Value holder for a fallback proxy endpoint, made of a type, host, port, username, password,
 * secret and SNI, with equals and hashCode over all seven fields. type is the only field that may
 * be null; the constructor's Kotlin null checks throw for a null in any other string. isValid is
 * the only check on content, and it looks only at host and port.
 */
package com.obnemex.app;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TgFallbackConfig {
    public final String type;
    public final String host;
    public final int port;
    public final String username;
    public final String password;
    public final String secret;
    public final String sni;

    /**
     * The port comes first among the parameters, so callers must pass arguments in this order
     * rather than field order.
     */
    public TgFallbackConfig(int port, String type, String host, String username, String password, String secret, String sni) {
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(username, "username");
        Intrinsics.checkNotNullParameter(password, "password");
        Intrinsics.checkNotNullParameter(secret, "secret");
        Intrinsics.checkNotNullParameter(sni, "sni");
        this.type = type;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.secret = secret;
        this.sni = sni;
    }

    public final boolean isValid() {
        // Valid when the host has a character that is not whitespace and the port lies in 1 to
        // 65535; for example port 0, port 65536 or host "  " fail, and the other fields are never
        // checked.
        return (StringsKt.isBlank(this.host) ^ true) && 1 <= this.port && this.port < 65536;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TgFallbackConfig)) {
            return false;
        }
        TgFallbackConfig other = (TgFallbackConfig) obj;
        if (!Intrinsics.areEqual(this.type, other.type)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.host, other.host)) {
            return false;
        }
        if (this.port != other.port) {
            return false;
        }
        if (!Intrinsics.areEqual(this.username, other.username)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.password, other.password)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.secret, other.secret)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sni, other.sni)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A null type hashes as 0, then each remaining field is folded in declaration order with
        // factor 31.
        int result = this.type == null ? 0 : this.type.hashCode();
        return this.sni.hashCode() + (((((result * 31 + this.host.hashCode()) * 31 + Integer.hashCode(this.port)) * 31 + this.username.hashCode()) * 31 + this.password.hashCode()) * 31 + this.secret.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        // The output names all seven fields under the label EmergencyTgFallback.
        StringBuilder sb = new StringBuilder("EmergencyTgFallback(type=");
        sb.append(this.type);
        sb.append(", host=");
        sb.append(this.host);
        sb.append(", port=");
        sb.append(this.port);
        sb.append(", username=");
        String username = this.username;
        String password = this.password;
        String secret = this.secret;
        sb.append(username);
        sb.append(", password=");
        sb.append(password);
        sb.append(", secret=");
        sb.append(secret);
        sb.append(", sni=");
        return sb.append(this.sni).append(")").toString();
    }
}
