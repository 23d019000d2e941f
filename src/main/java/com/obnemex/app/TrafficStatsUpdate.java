package com.obnemex.app;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref.LongRef;

/**
 * Applied to a state snapshot. Only a connected snapshot gets the new byte rates, session byte
 * totals and call-guard flag; a disconnected one is returned as the same object, unchanged.
 */
public final class TrafficStatsUpdate implements Function1 {
   public final long rxBytesPerSec;
   public final long txBytesPerSec;
   public final LongRef rxCounterOffset;
   public final long rxCounter;
   public final LongRef txCounterOffset;
   public final long txCounter;
   public final boolean callGuardActive;

   public TrafficStatsUpdate(long rxBytesPerSec, long txBytesPerSec, LongRef rxCounterOffset, long rxCounter, LongRef txCounterOffset, long txCounter, boolean callGuardActive) {
      this.rxBytesPerSec = rxBytesPerSec;
      this.txBytesPerSec = txBytesPerSec;
      this.rxCounterOffset = rxCounterOffset;
      this.rxCounter = rxCounter;
      this.txCounterOffset = txCounterOffset;
      this.txCounter = txCounter;
      this.callGuardActive = callGuardActive;
   }

   @Override
   public final Object invoke(Object state) {
      VpnStateSnapshot snapshot = (VpnStateSnapshot) state;
      if (snapshot.connected) {
         long sessionRxBytes = rxCounterOffset.element;
         long sessionTxBytes = txCounterOffset.element;
         // The refs are read when invoke runs, not when this is built, so later writes to them are
         // seen. Example: rxCounterOffset 1000 plus rxCounter 250 gives sessionRxBytes 1250.
         sessionRxBytes += rxCounter;
         sessionTxBytes += txCounter;
         return VpnStateSnapshot.copy(snapshot, false, false, null, null, null, null, null, null, null, 0.0, 0L, this.rxBytesPerSec, this.txBytesPerSec, sessionRxBytes, sessionTxBytes, null, null, false, this.callGuardActive, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -292865, 4095);
      } else {
         return state;
      }
   }
}
