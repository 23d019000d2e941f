package app.util;

import androidx.activity.result.ActivityResultCallback;

/**
 * Result of the notification permission request (MainActivity). Nothing depends on the answer: a
 * refusal only means the service's notification is not shown.
 */
public final class NotificationPermissionCallback implements ActivityResultCallback<Boolean> {
    @Override
    public void onActivityResult(Boolean granted) {
    }
}
