/*
 * Drives MainActivity under Robolectric after storing settings through VpnUtils, then reads views,
 * the power dial's fields and the binder's session clock to check what the screen shows. Updates
 * reach the screen from AppStateHolder.sharedState and from the settings callback. After each
 * change the main looper is idled so that posted work has run before the assertions. The shared
 * state outlives each test, so setUp captures it and tearDown restores it. A relative-luminance
 * and contrast-ratio pair checks that every theme mode and accent keeps text and accent readable.
 */
package com.obnemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.obnemex.app.ServiceHarnessKt.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import app.vpn.util.VpnUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity's start, live rendering, theme and onboarding, through the app's own code. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;
    private VpnStateSnapshot initialState;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        initialState = AppStateHolder.sharedState.getValue();
    }

    @After
    public void tearDown() {
        AppStateHolder.sharedState.setValue(initialState);
    }

    /**
     * Idling after setup runs work the activity posted while being created, such as the first
     * render and, when onboarding is not done, its sheet.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Stores settings the way the app does; the first load runs the one-time legacy scan on empty prefs. */
    private void saveSettings(RoutingMode mode, String pinned, ThemeMode theme, AccentPreset accent, boolean onboardingDone) {
        RelaySettings loaded = VpnUtils.loadSettings(app);
        // Starts from the loaded settings and passes mode, pinned server, theme, accent and the
        // onboarding flag into the copy. Every other argument is left as the call gives it.
        VpnUtils.saveSettings(app, RelaySettings.copy(loaded, mode, null, null, null, false, pinned, false, 0L, theme, accent, null, null, false, false, onboardingDone, ~((1 << 9) | (1 << 24) | (1 << 27) | (1 << 28)), 1));
        // Callers rely on the app starting without activation.
        assertFalse(ActivationRepository.isActivatedNow(app));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheMainScreenFromStateAndSettings() {
        saveSettings(RoutingMode.GLOBAL_VPN, "prg", ThemeMode.OLED_BLACK, AccentPreset.NOTHING_RED, true);
        MainActivity activity = start();

        assertEquals("A.VPN", text(activity, R.id.txtBrandWordmark));
        assertEquals("ОТКЛЮЧЁН", text(activity, R.id.txtStatusTitle));
        // While disconnected, the live strip shows the state's own status note unchanged.
        assertEquals(initialState.statusNote, text(activity, R.id.txtLiveStrip));
        assertEquals("00:00:00", ((DotMatrixTextView) activity.findViewById(R.id.dotSessionTimer)).getText());
        NothingPowerDialView dial = activity.findViewById(R.id.dialPower);
        assertEquals(ConnectionState.IDLE, dial.dialState);
        assertEquals(0xFFD71921, dial.accentColor);
        assertEquals("СЕТЬ", text(activity, R.id.txtNetChip));
        // Pinning prg puts its location and a 5/5 service count in the server capsule.
        assertEquals("🇨🇿 Нидерланды/Прага • 🟢 5/5 сервисов", text(activity, R.id.txtServerCapsuleTitle));
        // The route value is the mode's label followed by an arrow.
        assertEquals(RoutingMode.GLOBAL_VPN.label + " ▸", text(activity, R.id.txtBentoRouteValue));
        assertEquals("Проверка ▸", text(activity, R.id.txtBentoHealthValue));
        // BALANCED density: the bento deck shows, the telemetry row does not.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionDeck).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rowProTelemetry).getVisibility());
        // OLED_BLACK paints the root container pure black.
        assertEquals(Color.BLACK, ((ColorDrawable) activity.findViewById(R.id.rootContainer).getBackground()).getColor());
    }

    @Test
    public void connectedStateChangesTheScreenAndTheTimerTicks() {
        saveSettings(RoutingMode.SMART_RU, null, ThemeMode.OLED_BLACK, AccentPreset.NOTHING_RED, true);
        MainActivity activity = start();

        // The service's view of a session: connected on a Prague channel at 250 000 B/s.
        AppStateHolder.updateState(s -> VpnStateSnapshot.copy((VpnStateSnapshot) s, true, false, null, null, null, null, null, "prg-hy2", "Прага HY2", 1.0, 42L, 250000L, 0L, 0L, 0L, null, null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, ~(1 | 2 | 128 | 256 | 512 | 1024 | 2048), 4095));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ЗАЩИЩЁН", text(activity, R.id.txtStatusTitle));
        // 250 000 B/s × 8 = 2 000 000 bit/s, shown as 2.0 Мбит/с, followed by the channel's
        // location.
        assertEquals("↓ 2.0 Мбит/с • 🇨🇿 Нидерланды/Прага • \ud83d\udee1\ufe0f", text(activity, R.id.txtLiveStrip));
        NothingPowerDialView dial = activity.findViewById(R.id.dialPower);
        assertEquals(ConnectionState.CONNECTED, dial.dialState);
        // For channel prg-hy2 the dial's badge reads PRG.
        assertEquals("PRG", dial.protocolBadge);
        assertEquals("YT • TG • AI ▸", text(activity, R.id.txtBentoHealthValue));
        // Telemetry joins the channel tag with the 42 given in the state, shown in milliseconds.
        assertEquals("prg-hy2 • 42ms", text(activity, R.id.txtTelemetryMeta));

        // The renderer stamps the session start; the ticker shows the time since it.
        MainScreenBinder binder = activity.controller;
        assertTrue(binder.sessionStartMillis > 0L);
        // 3 725 000 ms is 1 h 2 min 5 s. After about a second of ticks the timer reads 01:02:05 or
        // 01:02:06, so only the prefix is checked.
        binder.sessionStartMillis = System.currentTimeMillis() - 3725000L;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(((DotMatrixTextView) activity.findViewById(R.id.dotSessionTimer)).getText().startsWith("01:02:0"));

        // Drops the connected flag and the channel. The renderer must then clear the session start
        // to 0 and reset the timer text.
        AppStateHolder.updateState(s -> VpnStateSnapshot.copy((VpnStateSnapshot) s, false, false, null, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L, null, null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, ~1, 4095));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ОТКЛЮЧЁН", text(activity, R.id.txtStatusTitle));
        assertEquals("00:00:00", ((DotMatrixTextView) activity.findViewById(R.id.dotSessionTimer)).getText());
        assertEquals(0L, binder.sessionStartMillis);
    }

    /**
     * Relative luminance of an sRGB colour: each channel is linearised and then weighted, giving 0
     * for black and 1 for white.
     */
    private static double luminance(int color) {
        double[] c = {Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0};
        for (int i = 0; i < 3; i++) {
            c[i] = c[i] <= 0.03928 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
        }
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }

    /**
     * Order-independent contrast ratio from 1 (equal luminance) to 21 (black against white: 1.05 /
     * 0.05).
     */
    private static double contrast(int a, int b) {
        double la = luminance(a);
        double lb = luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    @Test
    public void themeModesAndAccentsGiveDistinctReadableColours() {
        ThemeMode[] modes = {ThemeMode.OLED_BLACK, ThemeMode.GRAPHITE_DARK, ThemeMode.PAPER_LIGHT};
        for (ThemeMode mode : modes) {
            // Recreated for each mode, so accents only have to differ within one theme mode.
            int[] accents = new int[AccentPreset.values().length];
            for (AccentPreset accent : AccentPreset.values()) {
                ThemeTokens t = NetworkInfoProvider.resolveTheme(app, RelaySettings.copy(new RelaySettings(), null, null, null, null, false, null, false, 0L, mode, accent, null, null, false, false, false, ~((1 << 27) | (1 << 28)), 3));
                assertEquals(mode == ThemeMode.PAPER_LIGHT, t.isLight);
                // Primary text needs a ratio of at least 7 against the background, secondary text
                // 4.5 against the surface, and the accent 3 against the background.
                assertTrue(mode + " text", contrast(t.textPrimary, t.background) >= 7.0);
                assertTrue(mode + " secondary text", contrast(t.textSecondary, t.surface) >= 4.5);
                assertTrue(mode + " " + accent, contrast(t.accent, t.background) >= 3.0);
                // Compares this accent with every earlier one in the same mode, so any two equal
                // accent colours fail.
                for (int i = 0; i < accent.ordinal(); i++) {
                    assertNotEquals(mode + " " + accent, accents[i], t.accent);
                }
                accents[accent.ordinal()] = t.accent;
            }
        }
        RelaySettings auto = RelaySettings.copy(new RelaySettings(), null, null, null, null, false, null, false, 0L, ThemeMode.SYSTEM_AUTO, AccentPreset.ICE_CYAN, null, null, false, false, false, ~((1 << 27) | (1 << 28)), 3);
        // The default settings' background is the baseline that GRAPHITE_DARK must differ from and
        // night mode must match.
        int oledBackground = NetworkInfoProvider.resolveTheme(app, new RelaySettings()).background;
        int paperBackground = NetworkInfoProvider.resolveTheme(app, RelaySettings.copy(new RelaySettings(), null, null, null, null, false, null, false, 0L, ThemeMode.PAPER_LIGHT, null, null, null, false, false, false, ~(1 << 27), 3)).background;
        assertNotEquals(oledBackground, NetworkInfoProvider.resolveTheme(app, RelaySettings.copy(new RelaySettings(), null, null, null, null, false, null, false, 0L, ThemeMode.GRAPHITE_DARK, null, null, null, false, false, false, ~(1 << 27), 3)).background);
        // In the test's default not-night configuration, SYSTEM_AUTO resolves to the same
        // background as PAPER_LIGHT.
        assertEquals(paperBackground, NetworkInfoProvider.resolveTheme(app, auto).background);
        RuntimeEnvironment.setQualifiers("+night");
        assertEquals(oledBackground, NetworkInfoProvider.resolveTheme(app, auto).background);
        // Restores the configuration so that the screen checks below run in day mode.
        RuntimeEnvironment.setQualifiers("+notnight");

        // A change made in the settings sheet reaches the main screen through the settings callback.
        saveSettings(RoutingMode.SMART_RU, null, ThemeMode.OLED_BLACK, AccentPreset.NOTHING_RED, true);
        MainActivity activity = start();
        RelaySettings paperGreen = RelaySettings.copy(VpnUtils.loadSettings(activity), null, null, null, null, false, null, false, 0L, ThemeMode.PAPER_LIGHT, AccentPreset.MATRIX_GREEN, null, null, false, false, false, ~((1 << 27) | (1 << 28)), 3);
        // Calls the settings callback as the settings sheet would, on the activity's binder, with
        // paper theme and green accent.
        new VpnControlLambda(activity.controller, 0).invoke(paperGreen);
        ThemeTokens t = NetworkInfoProvider.resolveTheme(activity, paperGreen);
        // The colours on screen must equal what resolveTheme gives for the same settings, so they
        // come from one source.
        assertEquals(t.background, ((ColorDrawable) activity.findViewById(R.id.rootContainer).getBackground()).getColor());
        assertEquals(t.textPrimary, ((TextView) activity.findViewById(R.id.txtStatusTitle)).getCurrentTextColor());
        assertEquals(t.textPrimary, ((DotMatrixTextView) activity.findViewById(R.id.dotSessionTimer)).activeColor);
        NothingPowerDialView dial = activity.findViewById(R.id.dialPower);
        assertEquals(t.accent, dial.accentColor);
        // PAPER_LIGHT makes the dial draw for a light theme.
        assertTrue(dial.lightTheme);
    }

    @Test
    public void onboardingIsShownOnceAndSavedAsDone() {
        // Nothing is saved first, so onboarding is not marked done and the sheet is expected at
        // start.
        MainActivity activity = start();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull(sheet);
        assertTrue(sheet.isShowing());
        View content = sheet.getWindow().getDecorView();
        // Two ДАЛЕЕ taps and then НАЧАТЬ РАБОТУ walk the sheet's pages. Each button is looked up
        // again because the page changes after every tap.
        find(content, TextView.class, "ДАЛЕЕ →").performClick();
        find(content, TextView.class, "ДАЛЕЕ →").performClick();
        find(content, TextView.class, "НАЧАТЬ РАБОТУ ✓").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.isShowing());
        // Finishing the last page must persist onboardingDone through the same settings store the
        // app loads from.
        assertTrue(VpnUtils.loadSettings(activity).onboardingDone);

        // Clears the recorded dialogs, so a null latest dialog proves that the second start showed
        // none.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void dialTapWithoutActivationOpensTheActivationSheet() {
        saveSettings(RoutingMode.SMART_RU, null, ThemeMode.OLED_BLACK, AccentPreset.NOTHING_RED, true);
        MainActivity activity = start();
        // Taps within a second of the last accepted one (the clock starts near 0 here) are ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.dialPower).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull(find(sheet.getWindow().getDecorView(), TextView.class, "АКТИВАЦИЯ // A.VPN"));
        // Without activation the tap opens the sheet and starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(ActivationRepository.isActivatedNow(app));
    }

    @Test
    public void vpnConsentGivenStartsTheServiceRefusedDoesNot() {
        saveSettings(RoutingMode.SMART_RU, null, ThemeMode.OLED_BLACK, AccentPreset.NOTHING_RED, true);
        MainActivity activity = start();
        Intent consent = new Intent("android.net.vpn.PREPARE");
        // The consent launcher is fed directly. Robolectric records the activity started for a
        // result, so its answer can be returned by hand.
        activity.vpnLauncher.launch(consent);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        // Refused consent starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        activity.vpnLauncher.launch(consent);
        asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        // Granted consent starts ObneMexService with the START action.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.obnemex.app.START", started.getAction());
        assertEquals(ObneMexService.class.getName(), started.getComponent().getClassName());
    }
}
