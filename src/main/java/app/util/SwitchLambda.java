package app.util;

import androidx.activity.result.ActivityResultCallback;

/**
 * Result of the notification permission request (MainActivity). Nothing depends on the answer: a
 * refusal only means the service's notification is not shown.
 */
public final class SwitchLambda implements ActivityResultCallback<Boolean> {
    /** R8 class-merging id (8); it selects no behaviour. */
    public final int kind;

    public SwitchLambda(int kind) {
        this.kind = kind;
    }

    @Override
    public void onActivityResult(Boolean granted) {
    }
}
