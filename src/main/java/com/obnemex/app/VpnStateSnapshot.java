/*
 * An immutable record of connection, traffic, diagnostics, probe and display state, built whole by
 * the constructor. The constructor rejects null for every reference field except manualProfile,
 * pinnedServer, expiryWarningHours and emergencyTgFallback. Updates never mutate an instance: copy
 * creates a new one, taking each field either from the old snapshot or from its argument according
 * to two bit masks, which is how StateReducer changes a few fields at a time. equals, hashCode and
 * toString walk the fields in constructor order, so a new field must be added to the constructor,
 * copy, a mask bit and all three.
 */
package com.obnemex.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;

/**
 * The fields are declared in a different order from the constructor parameters; copy, equals,
 * hashCode and toString all follow the constructor's order.
 */
public final class VpnStateSnapshot {
    /**
     * Kept from the source snapshot by copy when mask2 bit 16 is set.
     */
    public final boolean allVpnBlocked;
    /**
     * Kept by copy when mask bit 512 is set; the default StateReducer case fills it from a probe
     * result.
     */
    public final double activeMbps;
    /**
     * Non-null; kept by copy under mask bit 256.
     */
    public final String activeName;
    /**
     * Kept by copy under mask bit 1024.
     */
    public final long activePingMs;
    /**
     * Non-null; kept by copy under mask bit 128, and changed together with activeName by
     * StateReducer kind 8 and the default case.
     */
    public final String activeTag;
    /**
     * Kept by copy under mask bit 262144.
     */
    public final boolean callGuardActive;
    /**
     * Kept by copy under mask2 bit 64.
     */
    public final boolean captivePortalActive;
    /**
     * Non-null map; kept by copy under mask bit 33554432, and compared by map equality in equals.
     */
    public final Map cooldownUntilMs;
    /**
     * Kept by copy under mask bit 1; StateReducer kind 1 sets it to false together with
     * connecting.
     */
    public final boolean connected;
    /**
     * Kept by copy under mask bit 2.
     */
    public final boolean connecting;
    /**
     * Kept by copy under mask bit 131072.
     */
    public final boolean degradedMode;
    /**
     * Kept by copy under mask bit 536870912, the highest bit that copy reads from mask.
     */
    public final long darkPauseUntilMs;
    /**
     * Non-null; kept by copy under mask bit 2097152.
     */
    public final String diagPlainExplanation;
    /**
     * Kept by copy under mask bit 8388608.
     */
    public final boolean diagRunning;
    /**
     * Non-null; kept by copy under mask bit 524288.
     */
    public final String diagStatus;
    /**
     * Non-null; copy has no parameter for it, so only the constructor can change it.
     */
    public final String diagSummary;
    /**
     * Non-null list; kept by copy under mask bit 4194304 and replaced by StateReducer kind 5.
     */
    public final List diagSteps;
    /**
     * May be null; kept by copy under mask bit 16, and compared by reference in equals.
     */
    public final ConnectionProfile manualProfile;
    /**
     * Non-null; kept by copy under mask bit 268435456, and copy accepts only an ArrayList for it.
     */
    public final List nodeSummaries;
    /**
     * Kept by copy under mask bit 4096.
     */
    public final long txBytesPerSec;
    /**
     * Non-null map; kept by copy under mask2 bit 8 and replaced by StateReducer kind 7.
     */
    public final Map portOverrides;
    /**
     * Kept by copy under mask bit 16777216.
     */
    public final int pendingDiagCount;
    /**
     * May be null, and then hashes as 0; kept by copy under mask bit 134217728.
     */
    public final String pinnedServer;
    /**
     * Kept by copy under mask2 bit 128.
     */
    public final boolean probeInProgress;
    /**
     * Kept by copy under mask2 bit 2048, the highest bit that copy reads from mask2.
     */
    public final long probeFinishedAtMs;
    /**
     * Kept by copy under mask2 bit 512.
     */
    public final int probeTotal;
    /**
     * Non-null; kept by copy under mask bit 8, and compared by reference in equals.
     */
    public final ConnectionProfile profile;

    /**
     * Non-null; kept by copy under mask2 bit 4.
     */
    public final String lastFixResult;
    /**
     * Non-null; kept by copy under mask bit 32, and compared by reference in equals.
     */
    public final RoutingMode routingMode;
    /**
     * Non-null list; kept by copy under mask bit 67108864.
     */
    public final List results;
    /**
     * Non-null; kept by copy under mask bit 65536 and replaced by StateReducer kind 2.
     */
    public final String serverBeacon;
    /**
     * Kept by copy under mask2 bit 2.
     */
    public final boolean tlsFallbackActive;
    /**
     * May be null; copy has no parameter for it, so every copy carries the source's value, and two
     * nulls count as equal.
     */
    public final Integer expiryWarningHours;
    /**
     * Copy has no parameter for it, so it changes only through the constructor.
     */
    public final long expiresAtSec;
    /**
     * Kept by copy under mask2 bit 1.
     */
    public final boolean oledHighContrast;
    /**
     * Non-null; kept by copy under mask bit 4, and compared with areEqual in equals.
     */
    public final NetworkEnvInfo networkEnv;
    /**
     * Non-null; kept by copy under mask bit 64, and compared by reference in equals.
     */
    public final ExitRoutePreference exitRoutePreference;
    /**
     * Kept by copy under mask bit 2048.
     */
    public final long rxBytesPerSec;
    /**
     * Kept by copy under mask bit 8192.
     */
    public final long sessionRxBytes;
    /**
     * Kept by copy under mask bit 16384.
     */
    public final long sessionTxBytes;
    /**
     * May be null; kept by copy under mask2 bit 32 and set by StateReducer kind 0.
     */
    public final TgFallbackConfig emergencyTgFallback;
    /**
     * Non-null; kept by copy under mask bit 32768, and written by StateReducer kinds 1 and 8 and
     * the default case.
     */
    public final String statusNote;
    /**
     * Kept by copy under mask2 bit 256.
     */
    public final int probeDone;
    /**
     * Kept by copy under mask2 bit 1024.
     */
    public final long probeElapsedMs;

    /**
     * All null checks run before any field is assigned, and the first null among the checked
     * parameters throws. Lists and maps are stored as passed, so the snapshot shares those
     * instances with the caller.
     */
    public VpnStateSnapshot(boolean connected, boolean connecting, NetworkEnvInfo networkEnv, ConnectionProfile profile, ConnectionProfile manualProfile, RoutingMode routingMode, ExitRoutePreference exitRoutePreference, String activeTag, String activeName, double activeMbps, long activePingMs, long rxBytesPerSec, long txBytesPerSec, long sessionRxBytes, long sessionTxBytes, String statusNote, String serverBeacon, boolean degradedMode, boolean callGuardActive, String diagStatus, String diagSummary, String diagPlainExplanation, List diagSteps, boolean diagRunning, int pendingDiagCount, Map cooldownUntilMs, List results, String pinnedServer, List nodeSummaries, long darkPauseUntilMs, Integer expiryWarningHours, long expiresAtSec, boolean oledHighContrast, boolean tlsFallbackActive, String lastFixResult, Map portOverrides, boolean allVpnBlocked, TgFallbackConfig emergencyTgFallback, boolean captivePortalActive, boolean probeInProgress, int probeDone, int probeTotal, long probeElapsedMs, long probeFinishedAtMs) {
        Intrinsics.checkNotNullParameter(networkEnv, "networkEnv");
        Intrinsics.checkNotNullParameter(profile, "profile");
        Intrinsics.checkNotNullParameter(routingMode, "routingMode");
        Intrinsics.checkNotNullParameter(exitRoutePreference, "exitRoutePreference");
        Intrinsics.checkNotNullParameter(activeTag, "activeTag");
        Intrinsics.checkNotNullParameter(activeName, "activeName");
        Intrinsics.checkNotNullParameter(statusNote, "statusNote");
        Intrinsics.checkNotNullParameter(serverBeacon, "serverBeacon");
        Intrinsics.checkNotNullParameter(diagStatus, "diagStatus");
        Intrinsics.checkNotNullParameter(diagSummary, "diagSummary");
        Intrinsics.checkNotNullParameter(diagPlainExplanation, "diagPlainExplanation");
        Intrinsics.checkNotNullParameter(diagSteps, "diagSteps");
        Intrinsics.checkNotNullParameter(cooldownUntilMs, "cooldownUntilMs");
        Intrinsics.checkNotNullParameter(results, "results");
        Intrinsics.checkNotNullParameter(nodeSummaries, "nodeSummaries");
        Intrinsics.checkNotNullParameter(lastFixResult, "lastFixResult");
        Intrinsics.checkNotNullParameter(portOverrides, "portOverrides");
        this.connected = connected;
        this.connecting = connecting;
        this.networkEnv = networkEnv;
        this.profile = profile;
        this.manualProfile = manualProfile;
        this.routingMode = routingMode;
        this.exitRoutePreference = exitRoutePreference;
        this.activeTag = activeTag;
        this.activeName = activeName;
        this.activeMbps = activeMbps;
        this.activePingMs = activePingMs;
        this.rxBytesPerSec = rxBytesPerSec;
        this.txBytesPerSec = txBytesPerSec;
        this.sessionRxBytes = sessionRxBytes;
        this.sessionTxBytes = sessionTxBytes;
        this.statusNote = statusNote;
        this.serverBeacon = serverBeacon;
        this.degradedMode = degradedMode;
        this.callGuardActive = callGuardActive;
        this.diagStatus = diagStatus;
        this.diagSummary = diagSummary;
        this.diagPlainExplanation = diagPlainExplanation;
        this.diagSteps = diagSteps;
        this.diagRunning = diagRunning;
        this.pendingDiagCount = pendingDiagCount;
        this.cooldownUntilMs = cooldownUntilMs;
        this.results = results;
        this.pinnedServer = pinnedServer;
        this.nodeSummaries = nodeSummaries;
        this.darkPauseUntilMs = darkPauseUntilMs;
        this.expiryWarningHours = expiryWarningHours;
        this.expiresAtSec = expiresAtSec;
        this.oledHighContrast = oledHighContrast;
        this.tlsFallbackActive = tlsFallbackActive;
        this.lastFixResult = lastFixResult;
        this.portOverrides = portOverrides;
        this.allVpnBlocked = allVpnBlocked;
        this.emergencyTgFallback = emergencyTgFallback;
        this.captivePortalActive = captivePortalActive;
        this.probeInProgress = probeInProgress;
        this.probeDone = probeDone;
        this.probeTotal = probeTotal;
        this.probeElapsedMs = probeElapsedMs;
        this.probeFinishedAtMs = probeFinishedAtMs;
    }

    // Each set bit in mask / mask2 keeps the snapshot's own value instead of the passed one.
    // diagSummary, expiryWarningHours and expiresAtSec are always taken from the snapshot.
    public static VpnStateSnapshot copy(VpnStateSnapshot snapshot, boolean connected, boolean connecting, NetworkEnvInfo networkEnv, ConnectionProfile profile, ConnectionProfile manualProfile, RoutingMode routingMode, ExitRoutePreference exitRoutePreference, String activeTag, String activeName, double activeMbps, long activePingMs, long rxBytesPerSec, long txBytesPerSec, long sessionRxBytes, long sessionTxBytes, String statusNote, String serverBeacon, boolean degradedMode, boolean callGuardActive, String diagStatus, String diagPlainExplanation, List diagSteps, boolean diagRunning, int pendingDiagCount, Map cooldownUntilMs, List results, String pinnedServer, ArrayList nodeSummaries, long darkPauseUntilMs, boolean oledHighContrast, boolean tlsFallbackActive, String lastFixResult, Map portOverrides, boolean allVpnBlocked, TgFallbackConfig emergencyTgFallback, boolean captivePortalActive, boolean probeInProgress, int probeDone, int probeTotal, long probeElapsedMs, long probeFinishedAtMs, int mask, int mask2) {
        boolean newConnected;
        boolean newConnecting;
        NetworkEnvInfo newNetworkEnv;
        ConnectionProfile newProfile;
        ConnectionProfile newManualProfile;
        RoutingMode newRoutingMode;
        ExitRoutePreference newExitRoutePreference;
        String newActiveTag;
        String newActiveName;
        double newActiveMbps;
        long newActivePingMs;
        long newRxBytesPerSec;
        long newTxBytesPerSec;
        long newSessionRxBytes;
        long newSessionTxBytes;
        String newStatusNote;
        String newServerBeacon;
        boolean newDegradedMode;
        boolean newCallGuardActive;
        String newDiagStatus;
        String newDiagSummary;
        String newDiagPlainExplanation;
        List newDiagSteps;
        boolean newDiagRunning;
        int newPendingDiagCount;
        Map newCooldownUntilMs;
        List newResults;
        String newPinnedServer;
        List newNodeSummaries;
        long newDarkPauseUntilMs;
        boolean newOledHighContrast;
        boolean newTlsFallbackActive;
        String newLastFixResult;
        Map newPortOverrides;
        boolean newAllVpnBlocked;
        TgFallbackConfig newEmergencyTgFallback;
        boolean newCaptivePortalActive;
        boolean newProbeInProgress;
        int newProbeDone;
        int newProbeTotal;
        long newProbeElapsedMs;
        long newProbeFinishedAtMs;
        // Bits are tested one per field, in constructor order, rising from 1.
        if ((mask & 1) != 0) {
            newConnected = snapshot.connected;
        } else {
            newConnected = connected;
        }
        if ((mask & 2) != 0) {
            newConnecting = snapshot.connecting;
        } else {
            newConnecting = connecting;
        }
        if ((mask & 4) != 0) {
            newNetworkEnv = snapshot.networkEnv;
        } else {
            newNetworkEnv = networkEnv;
        }
        if ((mask & 8) != 0) {
            newProfile = snapshot.profile;
        } else {
            newProfile = profile;
        }
        if ((mask & 16) != 0) {
            newManualProfile = snapshot.manualProfile;
        } else {
            newManualProfile = manualProfile;
        }
        if ((mask & 32) != 0) {
            newRoutingMode = snapshot.routingMode;
        } else {
            newRoutingMode = routingMode;
        }
        if ((mask & 64) != 0) {
            newExitRoutePreference = snapshot.exitRoutePreference;
        } else {
            newExitRoutePreference = exitRoutePreference;
        }
        if ((mask & 128) != 0) {
            newActiveTag = snapshot.activeTag;
        } else {
            newActiveTag = activeTag;
        }
        if ((mask & 256) != 0) {
            newActiveName = snapshot.activeName;
        } else {
            newActiveName = activeName;
        }
        if ((mask & 512) != 0) {
            newActiveMbps = snapshot.activeMbps;
        } else {
            newActiveMbps = activeMbps;
        }
        if ((mask & 1024) != 0) {
            newActivePingMs = snapshot.activePingMs;
        } else {
            newActivePingMs = activePingMs;
        }
        if ((mask & 2048) != 0) {
            newRxBytesPerSec = snapshot.rxBytesPerSec;
        } else {
            newRxBytesPerSec = rxBytesPerSec;
        }
        if ((mask & 4096) != 0) {
            newTxBytesPerSec = snapshot.txBytesPerSec;
        } else {
            newTxBytesPerSec = txBytesPerSec;
        }
        if ((mask & 8192) != 0) {
            newSessionRxBytes = snapshot.sessionRxBytes;
        } else {
            newSessionRxBytes = sessionRxBytes;
        }
        if ((mask & 16384) != 0) {
            newSessionTxBytes = snapshot.sessionTxBytes;
        } else {
            newSessionTxBytes = sessionTxBytes;
        }
        if ((32768 & mask) != 0) {
            newStatusNote = snapshot.statusNote;
        } else {
            newStatusNote = statusNote;
        }
        if ((65536 & mask) != 0) {
            newServerBeacon = snapshot.serverBeacon;
        } else {
            newServerBeacon = serverBeacon;
        }
        if ((131072 & mask) != 0) {
            newDegradedMode = snapshot.degradedMode;
        } else {
            newDegradedMode = degradedMode;
        }
        if ((262144 & mask) != 0) {
            newCallGuardActive = snapshot.callGuardActive;
        } else {
            newCallGuardActive = callGuardActive;
        }
        if ((524288 & mask) != 0) {
            newDiagStatus = snapshot.diagStatus;
        } else {
            newDiagStatus = diagStatus;
        }
        // Bit 1048576 of mask is never read, since diagSummary has no parameter here.
        newDiagSummary = snapshot.diagSummary;
        if ((2097152 & mask) != 0) {
            newDiagPlainExplanation = snapshot.diagPlainExplanation;
        } else {
            newDiagPlainExplanation = diagPlainExplanation;
        }
        if ((4194304 & mask) != 0) {
            newDiagSteps = snapshot.diagSteps;
        } else {
            newDiagSteps = diagSteps;
        }
        if ((8388608 & mask) != 0) {
            newDiagRunning = snapshot.diagRunning;
        } else {
            newDiagRunning = diagRunning;
        }
        if ((16777216 & mask) != 0) {
            newPendingDiagCount = snapshot.pendingDiagCount;
        } else {
            newPendingDiagCount = pendingDiagCount;
        }
        if ((33554432 & mask) != 0) {
            newCooldownUntilMs = snapshot.cooldownUntilMs;
        } else {
            newCooldownUntilMs = cooldownUntilMs;
        }
        if ((67108864 & mask) != 0) {
            newResults = snapshot.results;
        } else {
            newResults = results;
        }
        if ((134217728 & mask) != 0) {
            newPinnedServer = snapshot.pinnedServer;
        } else {
            newPinnedServer = pinnedServer;
        }
        if ((268435456 & mask) != 0) {
            newNodeSummaries = snapshot.nodeSummaries;
        } else {
            newNodeSummaries = nodeSummaries;
        }
        if ((mask & 536870912) != 0) {
            newDarkPauseUntilMs = snapshot.darkPauseUntilMs;
        } else {
            newDarkPauseUntilMs = darkPauseUntilMs;
        }
        // Mask bits 1073741824 and the sign bit are not read either, so mask -1 and mask
        // 1073741823 select the same fields.
        Integer newExpiryWarningHours = snapshot.expiryWarningHours;
        long newExpiresAtSec = snapshot.expiresAtSec;
        // Only the low twelve bits of mask2, 1 through 2048, are read, so 4095 keeps every
        // second-group field.
        if ((mask2 & 1) != 0) {
            newOledHighContrast = snapshot.oledHighContrast;
        } else {
            newOledHighContrast = oledHighContrast;
        }
        if ((mask2 & 2) != 0) {
            newTlsFallbackActive = snapshot.tlsFallbackActive;
        } else {
            newTlsFallbackActive = tlsFallbackActive;
        }
        if ((mask2 & 4) != 0) {
            newLastFixResult = snapshot.lastFixResult;
        } else {
            newLastFixResult = lastFixResult;
        }
        if ((mask2 & 8) != 0) {
            newPortOverrides = snapshot.portOverrides;
        } else {
            newPortOverrides = portOverrides;
        }
        if ((mask2 & 16) != 0) {
            newAllVpnBlocked = snapshot.allVpnBlocked;
        } else {
            newAllVpnBlocked = allVpnBlocked;
        }
        if ((mask2 & 32) != 0) {
            newEmergencyTgFallback = snapshot.emergencyTgFallback;
        } else {
            newEmergencyTgFallback = emergencyTgFallback;
        }
        if ((mask2 & 64) != 0) {
            newCaptivePortalActive = snapshot.captivePortalActive;
        } else {
            newCaptivePortalActive = captivePortalActive;
        }
        if ((mask2 & 128) != 0) {
            newProbeInProgress = snapshot.probeInProgress;
        } else {
            newProbeInProgress = probeInProgress;
        }
        if ((mask2 & 256) != 0) {
            newProbeDone = snapshot.probeDone;
        } else {
            newProbeDone = probeDone;
        }
        if ((mask2 & 512) != 0) {
            newProbeTotal = snapshot.probeTotal;
        } else {
            newProbeTotal = probeTotal;
        }
        if ((mask2 & 1024) != 0) {
            newProbeElapsedMs = snapshot.probeElapsedMs;
        } else {
            newProbeElapsedMs = probeElapsedMs;
        }
        if ((mask2 & 2048) != 0) {
            newProbeFinishedAtMs = snapshot.probeFinishedAtMs;
        } else {
            newProbeFinishedAtMs = probeFinishedAtMs;
        }
        return new VpnStateSnapshot(newConnected, newConnecting, newNetworkEnv, newProfile, newManualProfile, newRoutingMode, newExitRoutePreference, newActiveTag, newActiveName, newActiveMbps, newActivePingMs, newRxBytesPerSec, newTxBytesPerSec, newSessionRxBytes, newSessionTxBytes, newStatusNote, newServerBeacon, newDegradedMode, newCallGuardActive, newDiagStatus, newDiagSummary, newDiagPlainExplanation, newDiagSteps, newDiagRunning, newPendingDiagCount, newCooldownUntilMs, newResults, newPinnedServer, newNodeSummaries, newDarkPauseUntilMs, newExpiryWarningHours, newExpiresAtSec, newOledHighContrast, newTlsFallbackActive, newLastFixResult, newPortOverrides, newAllVpnBlocked, newEmergencyTgFallback, newCaptivePortalActive, newProbeInProgress, newProbeDone, newProbeTotal, newProbeElapsedMs, newProbeFinishedAtMs);
    }

    /**
     * Checks fields in constructor order and returns false at the first difference. profile,
     * manualProfile, routingMode and exitRoutePreference use == (identity), while the other
     * reference fields use areEqual, which treats two nulls as equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VpnStateSnapshot)) {
            return false;
        }
        VpnStateSnapshot vpnStateSnapshot = (VpnStateSnapshot) obj;
        if (this.connected != vpnStateSnapshot.connected) {
            return false;
        }
        if (this.connecting != vpnStateSnapshot.connecting) {
            return false;
        }
        if (!Intrinsics.areEqual(this.networkEnv, vpnStateSnapshot.networkEnv)) {
            return false;
        }
        if (this.profile != vpnStateSnapshot.profile) {
            return false;
        }
        if (this.manualProfile != vpnStateSnapshot.manualProfile) {
            return false;
        }
        if (this.routingMode != vpnStateSnapshot.routingMode) {
            return false;
        }
        if (this.exitRoutePreference != vpnStateSnapshot.exitRoutePreference) {
            return false;
        }
        if (!Intrinsics.areEqual(this.activeTag, vpnStateSnapshot.activeTag)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.activeName, vpnStateSnapshot.activeName)) {
            return false;
        }
        // Double.compare rather than ==, so NaN matches NaN and 0.0 does not match -0.0, in step
        // with Double.hashCode.
        if (Double.compare(this.activeMbps, vpnStateSnapshot.activeMbps) != 0) {
            return false;
        }
        if (this.activePingMs != vpnStateSnapshot.activePingMs) {
            return false;
        }
        if (this.rxBytesPerSec != vpnStateSnapshot.rxBytesPerSec) {
            return false;
        }
        if (this.txBytesPerSec != vpnStateSnapshot.txBytesPerSec) {
            return false;
        }
        if (this.sessionRxBytes != vpnStateSnapshot.sessionRxBytes) {
            return false;
        }
        if (this.sessionTxBytes != vpnStateSnapshot.sessionTxBytes) {
            return false;
        }
        if (!Intrinsics.areEqual(this.statusNote, vpnStateSnapshot.statusNote)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.serverBeacon, vpnStateSnapshot.serverBeacon)) {
            return false;
        }
        if (this.degradedMode != vpnStateSnapshot.degradedMode) {
            return false;
        }
        if (this.callGuardActive != vpnStateSnapshot.callGuardActive) {
            return false;
        }
        if (!Intrinsics.areEqual(this.diagStatus, vpnStateSnapshot.diagStatus)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.diagSummary, vpnStateSnapshot.diagSummary)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.diagPlainExplanation, vpnStateSnapshot.diagPlainExplanation)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.diagSteps, vpnStateSnapshot.diagSteps)) {
            return false;
        }
        if (this.diagRunning != vpnStateSnapshot.diagRunning) {
            return false;
        }
        if (this.pendingDiagCount != vpnStateSnapshot.pendingDiagCount) {
            return false;
        }
        if (!Intrinsics.areEqual(this.cooldownUntilMs, vpnStateSnapshot.cooldownUntilMs)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.results, vpnStateSnapshot.results)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.pinnedServer, vpnStateSnapshot.pinnedServer)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.nodeSummaries, vpnStateSnapshot.nodeSummaries)) {
            return false;
        }
        if (this.darkPauseUntilMs != vpnStateSnapshot.darkPauseUntilMs) {
            return false;
        }
        if (!Intrinsics.areEqual(this.expiryWarningHours, vpnStateSnapshot.expiryWarningHours)) {
            return false;
        }
        if (this.expiresAtSec != vpnStateSnapshot.expiresAtSec) {
            return false;
        }
        if (this.oledHighContrast != vpnStateSnapshot.oledHighContrast) {
            return false;
        }
        if (this.tlsFallbackActive != vpnStateSnapshot.tlsFallbackActive) {
            return false;
        }
        if (!Intrinsics.areEqual(this.lastFixResult, vpnStateSnapshot.lastFixResult)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.portOverrides, vpnStateSnapshot.portOverrides)) {
            return false;
        }
        if (this.allVpnBlocked != vpnStateSnapshot.allVpnBlocked) {
            return false;
        }
        if (!Intrinsics.areEqual(this.emergencyTgFallback, vpnStateSnapshot.emergencyTgFallback)) {
            return false;
        }
        if (this.captivePortalActive != vpnStateSnapshot.captivePortalActive) {
            return false;
        }
        if (this.probeInProgress != vpnStateSnapshot.probeInProgress) {
            return false;
        }
        if (this.probeDone != vpnStateSnapshot.probeDone) {
            return false;
        }
        if (this.probeTotal != vpnStateSnapshot.probeTotal) {
            return false;
        }
        if (this.probeElapsedMs != vpnStateSnapshot.probeElapsedMs) {
            return false;
        }
        return this.probeFinishedAtMs == vpnStateSnapshot.probeFinishedAtMs;
    }

    /**
     * Folds every field in constructor order with the usual multiply-by-31 step, wrapping on int
     * overflow; the local variables only split the expression. The four nullable fields add 0 when
     * null, and the rest are dereferenced directly, relying on the constructor's checks.
     */
    @Override
    public final int hashCode() {
        int envHash = (((Boolean.hashCode(this.connected) * 31) + Boolean.hashCode(this.connecting)) * 31) + this.networkEnv.hashCode();
        int routingHash = (((((envHash * 31) + this.profile.hashCode()) * 31) + (this.manualProfile == null ? 0 : this.manualProfile.hashCode())) * 31) + this.routingMode.hashCode();
        // tagHash already ends with a multiplication by 31, so the next line adds nameHash without
        // multiplying again.
        int tagHash = ((((routingHash * 31) + this.exitRoutePreference.hashCode()) * 31) + this.activeTag.hashCode()) * 31;
        int nameHash = this.activeName.hashCode();
        int darkPauseHash = ((((((((((((((((((((((((((((((((((((((((((tagHash + nameHash) * 31) + Double.hashCode(this.activeMbps)) * 31) + Long.hashCode(this.activePingMs)) * 31) + Long.hashCode(this.rxBytesPerSec)) * 31) + Long.hashCode(this.txBytesPerSec)) * 31) + Long.hashCode(this.sessionRxBytes)) * 31) + Long.hashCode(this.sessionTxBytes)) * 31) + this.statusNote.hashCode()) * 31) + this.serverBeacon.hashCode()) * 31) + Boolean.hashCode(this.degradedMode)) * 31) + Boolean.hashCode(this.callGuardActive)) * 31) + this.diagStatus.hashCode()) * 31) + this.diagSummary.hashCode()) * 31) + this.diagPlainExplanation.hashCode()) * 31) + this.diagSteps.hashCode()) * 31) + Boolean.hashCode(this.diagRunning)) * 31) + Integer.hashCode(this.pendingDiagCount)) * 31) + this.cooldownUntilMs.hashCode()) * 31) + this.results.hashCode()) * 31) + (this.pinnedServer == null ? 0 : this.pinnedServer.hashCode())) * 31) + this.nodeSummaries.hashCode()) * 31) + Long.hashCode(this.darkPauseUntilMs);
        int expiryHash = this.expiryWarningHours == null ? 0 : this.expiryWarningHours.hashCode();
        return (((((((((((((((((((((((((((darkPauseHash * 31) + expiryHash) * 31) + Long.hashCode(this.expiresAtSec)) * 31) + Boolean.hashCode(this.oledHighContrast)) * 31) + Boolean.hashCode(this.tlsFallbackActive)) * 31) + this.lastFixResult.hashCode()) * 31) + this.portOverrides.hashCode()) * 31) + Boolean.hashCode(this.allVpnBlocked)) * 31) + (this.emergencyTgFallback == null ? 0 : this.emergencyTgFallback.hashCode())) * 31) + Boolean.hashCode(this.captivePortalActive)) * 31) + Boolean.hashCode(this.probeInProgress)) * 31) + Integer.hashCode(this.probeDone)) * 31) + Integer.hashCode(this.probeTotal)) * 31) + Long.hashCode(this.probeElapsedMs)) * 31) + Long.hashCode(this.probeFinishedAtMs);
    }

    @Override
    public final String toString() {
        // Renders every field as name=value in constructor order, and null values appear as the
        // text null.
        return "VpnStateSnapshot(connected=" + this.connected + ", connecting=" + this.connecting + ", networkEnv=" + this.networkEnv + ", profile=" + this.profile + ", manualProfile=" + this.manualProfile + ", routingMode=" + this.routingMode + ", exitRoutePreference=" + this.exitRoutePreference + ", activeTag=" + this.activeTag + ", activeName=" + this.activeName + ", activeMbps=" + this.activeMbps + ", activePingMs=" + this.activePingMs + ", rxBytesPerSec=" + this.rxBytesPerSec + ", txBytesPerSec=" + this.txBytesPerSec + ", sessionRxBytes=" + this.sessionRxBytes + ", sessionTxBytes=" + this.sessionTxBytes + ", statusNote=" + this.statusNote + ", serverBeacon=" + this.serverBeacon + ", degradedMode=" + this.degradedMode + ", callGuardActive=" + this.callGuardActive + ", diagStatus=" + this.diagStatus + ", diagSummary=" + this.diagSummary + ", diagPlainExplanation=" + this.diagPlainExplanation + ", diagSteps=" + this.diagSteps + ", diagRunning=" + this.diagRunning + ", pendingDiagCount=" + this.pendingDiagCount + ", cooldownUntilMs=" + this.cooldownUntilMs + ", results=" + this.results + ", pinnedServer=" + this.pinnedServer + ", nodeSummaries=" + this.nodeSummaries + ", darkPauseUntilMs=" + this.darkPauseUntilMs + ", expiryWarningHours=" + this.expiryWarningHours + ", expiresAtSec=" + this.expiresAtSec + ", oledHighContrast=" + this.oledHighContrast + ", tlsFallbackActive=" + this.tlsFallbackActive + ", lastFixResult=" + this.lastFixResult + ", portOverrides=" + this.portOverrides + ", allVpnBlocked=" + this.allVpnBlocked + ", emergencyTgFallback=" + this.emergencyTgFallback + ", captivePortalActive=" + this.captivePortalActive + ", probeInProgress=" + this.probeInProgress + ", probeDone=" + this.probeDone + ", probeTotal=" + this.probeTotal + ", probeElapsedMs=" + this.probeElapsedMs + ", probeFinishedAtMs=" + this.probeFinishedAtMs + ")";
    }
}
