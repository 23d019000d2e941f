package com.obnemex.app;

import kotlin.jvm.functions.Function1;

/**
 * Hands the stored activation expiry (activation_expires_at, whole seconds) on to the state, which
 * the days badge and the expiry banner read. copy keeps both fields, so the snapshot is built anew.
 * 0 and 4_102_444_800 or more (never expiring, as in isActivationValid) give neither. The hours are
 * worked out here, not in invoke, so a re-run of invoke gives the same snapshot.
 */
public final class ExpiryUpdate implements Function1 {
   public final long expiresAtSec;
   public final Integer expiryWarningHours;

   public ExpiryUpdate(long storedExpiresAtSec) {
      boolean shown = storedExpiresAtSec > 0L && storedExpiresAtSec < 4102444800L;
      long secondsLeft = storedExpiresAtSec - System.currentTimeMillis() / 1000L;
      this.expiresAtSec = shown ? storedExpiresAtSec : 0L;
      // Less than 24 h left, as the banner says ("< 24ч"): the whole hours left.
      this.expiryWarningHours = shown && secondsLeft > 0L && secondsLeft < 86400L ? Integer.valueOf((int) (secondsLeft / 3600L)) : null;
   }

   @Override
   public final Object invoke(Object state) {
      VpnStateSnapshot s = (VpnStateSnapshot) state;
      return new VpnStateSnapshot(s.connected, s.connecting, s.networkEnv, s.profile, s.manualProfile, s.routingMode, s.exitRoutePreference, s.activeTag, s.activeName, s.activeMbps, s.activePingMs, s.rxBytesPerSec, s.txBytesPerSec, s.sessionRxBytes, s.sessionTxBytes, s.statusNote, s.serverBeacon, s.degradedMode, s.callGuardActive, s.diagStatus, s.diagSummary, s.diagPlainExplanation, s.diagSteps, s.diagRunning, s.pendingDiagCount, s.cooldownUntilMs, s.results, s.pinnedServer, s.nodeSummaries, s.darkPauseUntilMs, this.expiryWarningHours, this.expiresAtSec, s.oledHighContrast, s.tlsFallbackActive, s.lastFixResult, s.portOverrides, s.allVpnBlocked, s.emergencyTgFallback, s.captivePortalActive, s.probeInProgress, s.probeDone, s.probeTotal, s.probeElapsedMs, s.probeFinishedAtMs);
   }
}
