/*
 * Stores an activation expiry, in seconds, with no key or status behind it, then starts
 * MainActivity. It checks the days badge, the under-a-day banner, the warning hours in shared
 * state, and that the banner opens the activation sheet. Each start reads the stored expiry
 * afresh, so the helper is called twice in one test with different values.
 */
package com.obnemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.vpn.util.VpnUtils;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import store.PrefStore;

/** The stored activation expiry reaches the main screen's days badge and expiry banner. */
@RunWith(RobolectricTestRunner.class)
public class ExpiryBadgeTest {
    /**
     * JUnit builds a new instance for each test, so this captures the shared state just before
     * each test, and tearDown puts it back.
     */
    private final VpnStateSnapshot initialState = AppStateHolder.sharedState.getValue();

    @After
    public void tearDown() {
        AppStateHolder.sharedState.setValue(initialState);
    }

    private static MainActivity startWithStoredExpiry(Application app, long expiresAtSec) {
        // Only the expiry an earlier answer left behind: no key and no status, so no activation.
        new PrefStore(app, 16).putLong("activation_expires_at", expiresAtSec);
        assertFalse(ActivationRepository.isActivatedNow(app));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the main looper so that rendering posted during setup has run before the views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void storedExpiryShowsTheDaysBadgeAndUnderADayTheBanner() {
        Application app = RuntimeEnvironment.getApplication();
        // onboarding done keeps its sheet away
        VpnUtils.saveSettings(app, RelaySettings.copy(VpnUtils.loadSettings(app), null, null, null, null, false, null, false, 0L, null, null, null, null, false, false, true, -1, ~2));
        // Expiries below are given relative to this moment, in seconds, matching the stored
        // value's unit.
        long nowSec = System.currentTimeMillis() / 1000L;

        // 3 days plus 1 hour ahead reads as 3 дн. and stays above one day, so the banner stays
        // hidden.
        MainActivity activity = startWithStoredExpiry(app, nowSec + 3 * 86400L + 3600L);
        assertEquals("3 дн.", ((TextView) activity.findViewById(R.id.txtDaysBadge)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.bannerPrioritySlot).getVisibility());

        // 5 hours ahead is under a day. The badge still reads 1 дн. and the banner appears. The
        // time already passed since nowSec leaves just under five hours, which is expected as 4
        // whole hours in expiryWarningHours.
        activity = startWithStoredExpiry(app, nowSec + 5 * 3600L);
        TextView banner = activity.findViewById(R.id.bannerPrioritySlot);
        assertEquals("1 дн.", ((TextView) activity.findViewById(R.id.txtDaysBadge)).getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("⏳ Подписка истекает < 24ч • Продлить →", banner.getText().toString());
        assertEquals(4, (int) AppStateHolder.sharedState.getValue().expiryWarningHours);

        // "Продлить →" opens the activation sheet.
        banner.performClick();
        // The sheet is shown through the main looper, so it is idled before the latest dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> title = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(title, "АКТИВАЦИЯ // A.VPN", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, title.size());
        // Opening the sheet by itself changes nothing about activation.
        assertFalse(ActivationRepository.isActivatedNow(app));
    }
}
