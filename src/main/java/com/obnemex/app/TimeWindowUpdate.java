package com.obnemex.app;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref.LongRef;

/**
 * Applied to a state snapshot. Only a connected snapshot gets the new time range, start and end
 * values and flag; a disconnected one is returned as the same object, unchanged.
 */
public final class TimeWindowUpdate implements Function1 {
   public final long rangeStart;
   public final long rangeEnd;
   public final LongRef startClock;
   public final long startOffset;
   public final LongRef endClock;
   public final long endOffset;
   public final boolean enabled;

   public TimeWindowUpdate(long rangeStart, long rangeEnd, LongRef startClock, long startOffset, LongRef endClock, long endOffset, boolean enabled) {
      this.rangeStart = rangeStart;
      this.rangeEnd = rangeEnd;
      this.startClock = startClock;
      this.startOffset = startOffset;
      this.endClock = endClock;
      this.endOffset = endOffset;
      this.enabled = enabled;
   }

   @Override
   public final Object invoke(Object state) {
      VpnStateSnapshot snapshot = (VpnStateSnapshot) state;
      if (snapshot.connected) {
         long start = startClock.element;
         long offset = startOffset;
         long end = endClock.element;
         // The refs are read when invoke runs, not when this is built, so later writes to them are
         // seen. Example: startClock 1000 plus startOffset 250 gives start 1250.
         start += offset;
         end += endOffset;
         return VpnStateSnapshot.copy(snapshot, false, false, null, null, null, null, null, null, null, 0.0, 0L, this.rangeStart, this.rangeEnd, start, end, null, null, false, this.enabled, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -292865, 4095);
      } else {
         return state;
      }
   }
}
