/*
 * Immutable record of one diagnostics step: an id, a display label, a state string and detail
 * text, with equality, hashing and toString over all four.
 */
package com.obnemex.app;

import kotlin.jvm.internal.Intrinsics;

public final class DiagStep {
    public final String detail;
    public final String id;
    public final String label;
    public final String state;

    public DiagStep(String id, String label, String state, String detail) {
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(detail, "detail");
        this.id = id;
        this.label = label;
        this.state = state;
        this.detail = detail;
    }

    public DiagStep(String id, String label, String state) {
        // The three-argument form sets detail to an empty string, so steps built without details
        // compare equal whenever their other fields match.
        this(id, label, state, "");
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DiagStep)) {
            return false;
        }
        DiagStep diagStep = (DiagStep) obj;
        if (!Intrinsics.areEqual(this.id, diagStep.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.label, diagStep.label)) {
            return false;
        }
        if (Intrinsics.areEqual(this.state, diagStep.state)) {
            return Intrinsics.areEqual(this.detail, diagStep.detail);
        }
        return false;
    }

    public final int hashCode() {
        // Hashes id, label and state with factor 31, then adds the hash of detail, covering the
        // same fields equals compares.
        return this.detail.hashCode() + ((this.id.hashCode() * 31 + this.label.hashCode()) * 31 + this.state.hashCode()) * 31;
    }

    public final String toString() {
        return "DiagStep(id=" + this.id + ", label=" + this.label + ", state=" + this.state + ", detail=" + this.detail + ")";
    }
}
