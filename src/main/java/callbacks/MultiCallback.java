package callbacks;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.obnemex.app.MainActivity;
import com.obnemex.app.ObneMexService;

/**
 * The two callbacks MainActivity builds with one class: with the activity as target, the result of
 * the VPN consent dialog (consent given starts the service, as a tap on the dial does when consent
 * exists); with the main-screen binder as target, the system-bar insets, applied as padding of the
 * view they arrive on, so the screen stays clear of the status and navigation bars.
 */
public final class MultiCallback implements ActivityResultCallback<ActivityResult>, OnApplyWindowInsetsListener {
    public final Object target;

    public MultiCallback(Object target) {
        this.target = target;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        MainActivity activity = (MainActivity) this.target;
        // RESULT_OK (-1) means the user allowed the VPN; a refusal leaves everything as it was.
        if (result.getResultCode() == Activity.RESULT_OK) {
            ContextCompat.startForegroundService(activity, new Intent(activity, ObneMexService.class).setAction("com.obnemex.app.START"));
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
