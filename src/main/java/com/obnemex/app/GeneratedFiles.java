/*
 * Immutable bundle of three config file paths, a TransportSpec list, a default tag and an optional
 * TgFallbackConfig. Its equals, hashCode and toString cover all six fields.
 */
package com.obnemex.app;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class GeneratedFiles {
    public final File singboxConfig;

    public final File xrayConfig;

    public final File tproxyConfig;

    /**
     * Equality compares TransportSpec entries in order, using TransportSpec.equals.
     */
    public final List<TransportSpec> transports;

    public final String defaultTag;
    public final TgFallbackConfig emergencyTgFallback;

    public GeneratedFiles(File singboxConfig, File xrayConfig, File tproxyConfig, ArrayList transports, String defaultTag, TgFallbackConfig emergencyTgFallback) {
        this.singboxConfig = singboxConfig;
        this.xrayConfig = xrayConfig;
        this.tproxyConfig = tproxyConfig;
        this.transports = transports;
        this.defaultTag = defaultTag;
        this.emergencyTgFallback = emergencyTgFallback;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GeneratedFiles)) {
            return false;
        }
        GeneratedFiles generatedFiles = (GeneratedFiles) obj;
        // Intrinsics.areEqual is null-safe, so equals tolerates null in any field. File equality
        // compares abstract pathnames, not file contents.
        if (!Intrinsics.areEqual(this.singboxConfig, generatedFiles.singboxConfig) || !Intrinsics.areEqual(this.xrayConfig, generatedFiles.xrayConfig) || !Intrinsics.areEqual(this.tproxyConfig, generatedFiles.tproxyConfig) || !Intrinsics.areEqual(this.transports, generatedFiles.transports) || !Intrinsics.areEqual(this.defaultTag, generatedFiles.defaultTag) || !Intrinsics.areEqual(this.emergencyTgFallback, generatedFiles.emergencyTgFallback)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // hashCode dereferences the first five fields directly and uses 0 only when
        // emergencyTgFallback is null. Only that field may be null when the object is hashed.
        int objectHashCode = (((((((this.singboxConfig.hashCode() * 31) + this.xrayConfig.hashCode()) * 31) + this.tproxyConfig.hashCode()) * 31) + this.transports.hashCode()) * 31 + this.defaultTag.hashCode()) * 31;
        TgFallbackConfig tgFallbackConfig = this.emergencyTgFallback;
        return objectHashCode + (tgFallbackConfig == null ? 0 : tgFallbackConfig.hashCode());
    }

    public final String toString() {
        return "GeneratedFiles(singboxConfig=" + this.singboxConfig + ", xrayConfig=" + this.xrayConfig + ", tproxyConfig=" + this.tproxyConfig + ", transports=" + this.transports + ", defaultTag=" + this.defaultTag + ", emergencyTgFallback=" + this.emergencyTgFallback + ")";
    }
}
