/*
 * Builds a state update that sets one boolean field on a VpnStateSnapshot to the given value,
 * through copy. In mode 0 the update applies only to a connected snapshot and otherwise returns
 * the same object unchanged. Any other mode applies to every snapshot and writes the value into
 * the adjacent argument slot, with a different mask argument to copy.
 */
package com.obnemex.app;

import kotlin.jvm.functions.Function1;

public final class SettingUpdater implements Function1 {
   public final int mode;
   public final boolean value;

   public SettingUpdater(int mode, boolean value) {
      this.mode = mode;
      this.value = value;
   }

   @Override
   public final Object invoke(Object state) {
      switch (this.mode) {
         case 0:
            VpnStateSnapshot snapshot = (VpnStateSnapshot) state;
            if (snapshot.connected) {
               return VpnStateSnapshot.copy(snapshot, false, false, null, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L, null, null, false, this.value, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -262145, 4095);
            } else {
               return state;
            }
         default:
            return VpnStateSnapshot.copy((VpnStateSnapshot) state, false, false, null, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L, null, null, this.value, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -131073, 4095);
      }
   }
}
