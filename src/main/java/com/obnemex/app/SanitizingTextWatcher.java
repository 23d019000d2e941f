/*
 * Keeps a text field's content equal to ActivationRepository.normalizeKey applied to it. After
 * each edit it normalizes the whole text and, if that differs, swaps the entire content for the
 * normalized form. The shared BooleanRef is raised around the swap because replace fires this
 * watcher again, and the nested call must return without acting.
 */
package com.obnemex.app;

import android.text.Editable;
import android.text.TextWatcher;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.BooleanRef;

public final class SanitizingTextWatcher implements TextWatcher {
    public final BooleanRef guard;

    public SanitizingTextWatcher(BooleanRef guard) {
        this.guard = guard;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // The flag keeps the replacement below from re-entering this method
        if (!this.guard.element && editable != null) {
            String text = editable.toString();
            String normalizeKey = ActivationRepository.normalizeKey(text);
            // Text that is already normalized is left alone, which also ends the nested call made
            // by replace.
            if (!Intrinsics.areEqual(text, normalizeKey)) {
                this.guard.element = true;
                // The whole range is replaced, so the cursor position after the edit is left to
                // the Editable.
                editable.replace(0, editable.length(), normalizeKey);
                this.guard.element = false;
            }
        }
    }

    /**
     * Only the after-change hook does any work.
     */
    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
