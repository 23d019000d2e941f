/*
 * Handles clicks for three buttons in the domain editor, chosen by the constructor through kind:
 * kind 0 adds domains typed into a text field, kind 1 saves the whole set, reapplies routing and
 * closes the bottom sheet, and kind 2 deletes one domain and redraws the list. The domains Set and
 * the Ref holders come from the code that builds the listeners, so every change made here is seen
 * by that code and by the other listeners that hold the same objects. Each kind calls VpnUiHelper
 * to do the work; the listener only unpacks its fields and checks them.
 */
package com.obnemex.app;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.flow.StateFlow;

import java.io.Serializable;
import java.util.Set;

/**
 * The fields are shared by the three kinds and mean different things in each, so the constructor
 * used decides how onClick must cast them.
 */
public final class DomainActionListener implements View.OnClickListener {
   /**
    * Holds the renderList ref for kinds 0 and 2, and the dirty flag ref for kind 1.
    */
   public final Serializable extra;
   /**
    * Holds the EditText for kind 0, the BottomSheetDialog for kind 1 and the domain String for
    * kind 2.
    */
   public final Object payload;
   public final int kind;
   /**
    * For kind 1 this holds appliedOnButton, not the dirty flag; the dirty ref is stored in extra
    * instead.
    */
   public final Ref.BooleanRef dirty;
   public final Set domains;
   public final Activity activity;
   public final Function0 callback;

   public DomainActionListener(EditText input, Activity activity, Set domains, Ref.ObjectRef renderList, Ref.BooleanRef dirty, ModeChangeAction callback) {
      this.kind = 0;
      this.payload = input;
      this.activity = activity;
      this.domains = domains;
      this.extra = renderList;
      this.dirty = dirty;
      this.callback = callback;
   }

   public DomainActionListener(Set domains, String domain, Ref.ObjectRef renderList, Activity activity, Ref.BooleanRef dirty, Function0 callback) {
      this.kind = 2;
      this.domains = domains;
      this.payload = domain;
      this.extra = renderList;
      this.activity = activity;
      this.dirty = dirty;
      this.callback = callback;
   }

   /**
    * Kind 1 shifts the meaning of two fields: appliedOnButton goes into dirty and dirty goes into
    * extra, and onClick reads them back in that order.
    */
   public DomainActionListener(Ref.BooleanRef appliedOnButton, Set domains, Activity activity, BottomSheetDialog dialog, Ref.BooleanRef dirty, ModeChangeAction callback) {
      this.kind = 1;
      this.dirty = appliedOnButton;
      this.domains = domains;
      this.activity = activity;
      this.payload = dialog;
      this.extra = dirty;
      this.callback = callback;
   }

   @Override
   public final void onClick(View view) {
      // Any kind other than 0 or 1 falls to default, which handles single-domain removal; a new
      // kind must get its own case or it will be treated as a removal.
      switch (this.kind) {
         case 0: {
            Activity activity = this.activity;
            // Each checkNotNullParameter throws NullPointerException at click time if a captured
            // value was null, before any domain work starts.
            Intrinsics.checkNotNullParameter(activity, "$activity");
            Set domains = this.domains;
            Intrinsics.checkNotNullParameter(domains, "$domains");
            Ref.ObjectRef renderList = (Ref.ObjectRef) this.extra;
            Intrinsics.checkNotNullParameter(renderList, "$renderList");
            Ref.BooleanRef dirty = this.dirty;
            Intrinsics.checkNotNullParameter(dirty, "$dirty");
            EditText input = (EditText) this.payload;
            Editable editable = input.getText();
            String text;
            if (editable != null) {
               text = editable.toString();
            } else {
               text = null;
            }

            // A missing Editable becomes an empty string, so addDomainsFromInput always receives a
            // non-null text and decides itself what to do with blank input.
            if (text == null) {
               text = "";
            }

            VpnUiHelper.addDomainsFromInput(dirty, renderList, activity, input, this.callback, text, domains);
            return;
         }
         case 1: {
            Ref.BooleanRef appliedOnButton = this.dirty;
            Intrinsics.checkNotNullParameter(appliedOnButton, "$appliedOnButton");
            Set domains = this.domains;
            Intrinsics.checkNotNullParameter(domains, "$domains");
            Activity activity = this.activity;
            Intrinsics.checkNotNullParameter(activity, "$activity");
            BottomSheetDialog dlg = (BottomSheetDialog) this.payload;
            Intrinsics.checkNotNullParameter(dlg, "$dlg");
            Ref.BooleanRef dirty = (Ref.BooleanRef) this.extra;
            Intrinsics.checkNotNullParameter(dirty, "$dirty");
            // Sets the flag on the shared ref before saving, so any other holder of that ref can
            // tell that the sheet was closed through this button.
            appliedOnButton.element = true;
            VpnUiHelper.saveDomains(activity, domains, dirty, this.callback);
            VpnUiHelper.applyRoutingIfActive(activity);
            StateFlow<VpnStateSnapshot> state = AppStateHolder.sharedState;
            // The message depends on the shared state at click time. With 3 domains and neither
            // connected nor connecting, it reports 3 saved domains; if either flag is set, it
            // reports that rules are being applied for 3 domains.
            Toast.makeText(activity, !state.getValue().connected && !state.getValue().connecting ? "Сохранено доменов: " + domains.size() : "Применяем правила для " + domains.size() + " доменов...", Toast.LENGTH_SHORT).show();
            // The dialog is dismissed only after the save, the routing call and the toast.
            dlg.dismiss();
            return;
         }
         default: {
            Set domains = this.domains;
            Intrinsics.checkNotNullParameter(domains, "$domains");
            String domain = (String) this.payload;
            Intrinsics.checkNotNullParameter(domain, "$dom");
            Ref.ObjectRef renderList = (Ref.ObjectRef) this.extra;
            Intrinsics.checkNotNullParameter(renderList, "$renderList");
            Activity activity = this.activity;
            Intrinsics.checkNotNullParameter(activity, "$activity");
            Ref.BooleanRef dirty = this.dirty;
            Intrinsics.checkNotNullParameter(dirty, "$dirty");
            // If the domain is not in the set, remove changes nothing, yet the set is still saved
            // and the list redrawn.
            domains.remove(domain);
            VpnUiHelper.saveDomains(activity, domains, dirty, this.callback);
            Object render = renderList.element;
            // renderList must be filled before any remove button can be clicked; if it is still
            // null, an UninitializedPropertyAccessException is thrown after the domain has already
            // been removed and saved.
            if (render == null) {
               Intrinsics.throwUninitializedPropertyAccessException("renderList");
               throw null;
            }
            ((Function0) render).invoke();
            return;
         }
      }
   }
}
