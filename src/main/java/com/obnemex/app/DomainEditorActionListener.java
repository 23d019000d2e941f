/*
 * Adds the typed domains when the keyboard's Done action fires, passing the field's text, the
 * shared domain set, the renderList ref and the dirty flag to VpnUiHelper.addDomainsFromInput, the
 * same path that kind 0 of DomainActionListener uses for its button.
 */
package com.obnemex.app;

import android.app.Activity;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.util.Set;

public final class DomainEditorActionListener implements TextView.OnEditorActionListener {
   public final EditText input;
   public final Activity activity;
   public final Set domains;
   public final Ref.ObjectRef renderList;
   public final Ref.BooleanRef dirty;
   public final Function0 onSaved;

   public DomainEditorActionListener(EditText input, Activity activity, Set domains, Ref.ObjectRef renderList, Ref.BooleanRef dirty, ModeChangeAction onSaved) {
      this.input = input;
      this.activity = activity;
      this.domains = domains;
      this.renderList = renderList;
      this.dirty = dirty;
      this.onSaved = onSaved;
   }

   @Override
   public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      Activity activity = this.activity;
      Intrinsics.checkNotNullParameter(activity, "$activity");
      Set domains = this.domains;
      Intrinsics.checkNotNullParameter(domains, "$domains");
      Ref.ObjectRef renderList = this.renderList;
      Intrinsics.checkNotNullParameter(renderList, "$renderList");
      Ref.BooleanRef dirty = this.dirty;
      Intrinsics.checkNotNullParameter(dirty, "$dirty");
      boolean handled = false;
      // Only IME_ACTION_DONE is consumed; for any other action the method returns false, so the
      // system keeps its default handling, for example moving focus.
      if (actionId == EditorInfo.IME_ACTION_DONE) {
         handled = true;
         EditText field = this.input;
         Editable editable = field.getText();
         String text;
         if (editable != null) {
            text = editable.toString();
         } else {
            text = null;
         }

         // Treats a missing Editable as an empty string, so the helper never receives null.
         if (text == null) {
            text = "";
         }

         VpnUiHelper.addDomainsFromInput(dirty, renderList, activity, field, this.onSaved, text, domains);
         handled = true;
      }

      return handled;
   }
}
