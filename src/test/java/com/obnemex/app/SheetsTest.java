/*
 * Drives each sheet of a running MainActivity by tapping its views, then checks what the tap
 * caused: the settings saved through VpnUtils, the intents queued for ObneMexService (read from
 * Robolectric's started-service queue, none of which reach a service unless a test passes them
 * on), toasts, and sheets that follow AppStateHolder's shared state. setUp saves settings before
 * the activity is built, so every screen opens from stored values. The main looper is paused, so
 * each step that posts UI work is followed by an idle or a waitUntil before anything is asserted.
 */
package com.obnemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.obnemex.app.ServiceHarnessKt.tap;
import static com.obnemex.app.ServiceHarnessKt.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

import app.vpn.util.VpnUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.BackendServer;
import store.PrefStore;

/** The main screen's sheets, each opened by its tap on the running MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SheetsTest {
    private Application app;
    /**
     * The state holder outlives a test in this JVM, and connect() and probe() change it, so
     * tearDown puts back the value found here.
     */
    private VpnStateSnapshot initialState;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        initialState = AppStateHolder.sharedState.getValue();
        RelaySettings loaded = VpnUtils.loadSettings(app);
        // The settings are rewritten through the same Java copy form the sheets use, with its
        // trailing mask arguments, before MainActivity is created and reads them.
        VpnUtils.saveSettings(app, RelaySettings.copy(loaded, null, null, null, null, false, null, false, 0L, null, null, null, null, false, false, true, -1, 1));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        // Restores the shared state before asserting, so a failing assertion below still leaves
        // the next test a clean state.
        AppStateHolder.sharedState.setValue(initialState);
        // The settings test stores an activation key only as the sync credential; this check holds
        // that no test leaves the app activated.
        assertFalse(ActivationRepository.isActivatedNow(app));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the view, runs the posted UI work, then takes the newest dialog and requires it to be
     * showing, so a tap that shows no sheet fails here.
     */
    private Dialog open(int id) {
        activity.findViewById(id).performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet;
    }

    /**
     * Exact-text search of the whole dialog tree; a null result is how tests show a row has gone.
     */
    private static TextView find(Dialog sheet, String text) {
        return ServiceHarnessKt.find(sheet.getWindow().getDecorView(), TextView.class, text);
    }

    /**
     * Each call removes one intent from the queue and gives null once it is empty, so
     * assertNull(nextService()) proves no further intent was sent.
     */
    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    private static void connect() {
        // Replaces the shared state through the Java copy with its mask arguments; the routing
        // test needs this before the picker's apply sends APPLY_ROUTING, while the bank test,
        // which skips it, sends nothing.
        AppStateHolder.updateState(s -> VpnStateSnapshot.copy((VpnStateSnapshot) s, true, false, null, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L, null, null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, ~1, 4095));
    }

    /**
     * Writes the probe round's progress into the shared state and idles so the open server sheet
     * redraws. With done 2 of total 5 the sheet shows 5 − 2 = 3 left, and an elapsed time of 1234
     * ms shows as 1.2 s.
     */
    private static void probe(boolean running, int done, int total, long elapsedMs, long finishedAtMs) {
        AppStateHolder.updateState(s -> VpnStateSnapshot.copy((VpnStateSnapshot) s, false, false, null, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L, null, null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, running, done, total, elapsedMs, finishedAtMs, -1, 127));
        idle();
    }

    /**
     * Registers the package with a MAIN/LAUNCHER activity and a fixed label, the label being the
     * text the picker tests find and tap.
     */
    private void installLauncherApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The label is set as nonLocalizedLabel, so it is read without any resource lookup.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void helpButtonReopensTheTour() {
        Dialog sheet = open(R.id.btnHelp);
        assertNotNull(find(sheet, "1 / 3 • 🇷🇺 УМНЫЙ РФ"));
        assertNotNull(find(sheet, "ДАЛЕЕ →"));
    }

    @Test
    public void settingsSheetChangesTheThemeQueuesItForSyncAndOpensActivation() throws Exception {
        // A key typed by the user is the account credential the sync sends; it does not activate.
        PrefStore store = new PrefStore(app, 16);
        store.putString("activation_key", "AVPN-TEST-0001-0002");
        // The backend is closed when this block ends, so the activation part below runs without
        // it.
        try (BackendServer server = BackendServer.start().pointAppHere()) {
            Dialog sheet = open(R.id.btnSettings);
            tap(sheet, "Paper");
            RelaySettings saved = VpnUtils.loadSettings(app);
            assertEquals(ThemeMode.PAPER_LIGHT, saved.themeMode);
            // The root background must equal the Paper theme's own colour, which shows the tap
            // re-themed the running screen as well as saving the mode.
            int paper = NetworkInfoProvider.resolveTheme(app, saved).background;
            assertEquals(paper, ((ColorDrawable) activity.findViewById(R.id.rootContainer).getBackground()).getColor());

            File queue = new File(app.getFilesDir(), "avpn/avpn_prefs_queue.json");
            // The push runs in IO jobs, so the test polls while running the main looper.
            assertTrue(waitUntil(() -> server.requests().contains("PUT /api/v1/prefs 200")));
            // readJson gives an empty object for a missing or partly written file, and optBoolean
            // defaults to true, so such reads count as still dirty and the wait goes on.
            assertTrue(waitUntil(() -> !readJson(queue).optBoolean("dirty", true)));
            assertEquals("paper_light", readJson(queue).getString("theme_mode"));
            // Only the theme was changed, so the queued accent is still the default preset's key.
            assertEquals(AccentPreset.NOTHING_RED.key, readJson(queue).getString("accent_preset"));

            tap(sheet, "🛠 Режим эксперта: ВЫКЛ");
            assertTrue(VpnUtils.loadSettings(app).expertMode);
            assertFalse(sheet.isShowing());
        }

        Dialog sheet = open(R.id.btnSettings);
        // Run on a fresh sheet after the backend has closed; this row only closes the settings
        // sheet and opens the activation dialog.
        tap(sheet, "🔑 Подписка и ключ доступа");
        assertFalse(sheet.isShowing());
        assertNotNull(find(ShadowDialog.getLatestDialog(), "АКТИВАЦИЯ // A.VPN"));
    }

    private static JSONObject readJson(File file) {
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    @Test
    public void serverSheetPinsANodeReturnsToAutoAndRemeasures() {
        Dialog sheet = open(R.id.cardServerCapsule);
        kotlin.Pair prague = VpnUtils.describeNode("prg");
        // The node's row text is the first and second parts of describeNode joined by a space.
        tap(sheet, prague.getFirst() + " " + prague.getSecond());
        Intent pin = nextService();
        assertEquals("com.obnemex.app.SET_PINNED_SERVER", pin.getAction());
        assertEquals("prg", pin.getStringExtra("pinned_server"));
        assertFalse(sheet.isShowing());

        sheet = open(R.id.cardServerCapsule);
        tap(sheet, "⚡ Автовыбор (Рекомендуется)");
        Intent auto = nextService();
        assertEquals("com.obnemex.app.SET_PINNED_SERVER", auto.getAction());
        // Automatic selection sends the same action as pinning, with the extra absent, so it reads
        // back as null.
        assertNull(auto.getStringExtra("pinned_server"));

        sheet = open(R.id.cardServerCapsule);
        tap(sheet, "🔄 Перезамерить все каналы");
        assertEquals("com.obnemex.app.FORCE_PROBE", nextService().getAction());
        // The in-progress label shows right after the tap, before any progress state reaches the
        // sheet.
        assertNotNull(find(sheet, "⏳ Перезамер каналов..."));
        // The service reports its progress, then the finish; the open card follows the state.
        probe(true, 2, 5, 0L, 0L);
        assertNotNull(find(sheet, "Осталось: 3 из 5"));
        probe(false, 5, 5, 1234L, System.currentTimeMillis());
        assertNotNull(find(sheet, "✅ Готово за 1.2с"));
        assertNotNull(find(sheet, "🔄 Перезамерить все каналы"));
    }

    @Test
    public void choosingAutomaticAfterAPinnedNodeShowsItOnTheCard() {
        ObneMexService service = Robolectric.buildService(ObneMexService.class).create().get();
        // The node is pinned in a service created directly, before the activity exists, so the
        // card opens already showing it.
        service.onStartCommand(new Intent(app, ObneMexService.class).setAction(ObneMexService.ACTION_SET_PINNED_SERVER).putExtra(ObneMexService.EXTRA_PINNED_SERVER, "prg"), 0, 1);
        // The screen opens with the node pinned earlier; the service then takes each choice as the app sends it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        TextView card = activity.findViewById(R.id.txtServerCapsuleTitle);
        kotlin.Pair prague = VpnUtils.describeNode("prg");
        assertTrue(card.getText().toString().startsWith(prague.getFirst() + " " + prague.getSecond() + " • "));
        tap(open(R.id.cardServerCapsule), "⚡ Автовыбор (Рекомендуется)");
        // The tap only queues the intent; passing it to the same service by hand is what makes the
        // choice take effect.
        service.onStartCommand(nextService(), 0, 2);
        idle();
        assertTrue(card.getText().toString().startsWith("⚡ Автовыбор • "));
    }

    @Test
    public void routingModeAndSelectedAppsReachTheRunningTunnel() throws Exception {
        installLauncherApp("org.example.chat", "Example Chat");
        Dialog sheet = open(R.id.cardBentoRoute);
        tap(sheet, "🎯 Только выбранные");
        assertEquals(RoutingMode.SELECTED_APPS, VpnUtils.loadSettings(app).routingMode);
        // With no running tunnel a mode change is saved but sends nothing to the service.
        assertNull(nextService());

        connect();
        sheet = open(R.id.cardBentoRoute);
        tap(sheet, "📱 Приложения (Split-Tunneling)");
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals("ТОЛЬКО ВЫБРАННЫЕ // ONLY VPN", ((TextView) picker.findViewById(0x7f080207)).getText().toString());
        assertEquals(View.GONE, picker.findViewById(0x7f080073).getVisibility());
        // The test waits, while running the looper, for this view to go before tapping any app
        // row.
        assertTrue(waitUntil(() -> picker.findViewById(0x7f08016f).getVisibility() == View.GONE));
        tap(picker, "Example Chat");
        picker.findViewById(0x7f080074).performClick();
        idle();

        assertEquals(Collections.singleton("org.example.chat"), VpnUtils.loadSettings(app).selectedPackages);
        assertEquals("com.obnemex.app.APPLY_ROUTING", nextService().getAction());
        // Exactly one APPLY_ROUTING intent was queued for the confirmed selection.
        assertNull(nextService());
        assertFalse(picker.isShowing());
    }

    @Test
    public void appPickerSearchesAndMarksBankAppsForExclusion() throws Exception {
        installLauncherApp("org.example.chat", "Example Chat");
        installLauncherApp("ru.sberbankmobile", "Sber");
        Dialog sheet = open(R.id.cardBentoRoute);
        tap(sheet, "📱 Приложения (Split-Tunneling)");
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(waitUntil(() -> picker.findViewById(0x7f08016f).getVisibility() == View.GONE));
        assertNotNull(find(picker, "Example Chat"));

        ((EditText) picker.findViewById(0x7f0800b9)).setText("sber");
        idle();
        assertNull(find(picker, "Example Chat"));
        picker.findViewById(0x7f080073).performClick();
        picker.findViewById(0x7f080074).performClick();
        idle();

        // Only the filtered app was excluded; the chat app, hidden by the search, was not added.
        assertEquals(Collections.singleton("ru.sberbankmobile"), VpnUtils.loadSettings(app).excludedPackages);
        // The tunnel is off: nothing is sent, the next start reads the saved lists.
        assertNull(nextService());
    }

    @Test
    public void bankExclusionAndTheDomainEditor() {
        Dialog sheet = open(R.id.cardBentoRoute);
        tap(sheet, "🏦 Исключить банки РФ в 1 нажатие");
        Set<String> excluded = VpnUtils.loadSettings(app).excludedPackages;
        // containsAll, since the one-tap exclusion adds every listed bank package to whatever was
        // excluded before.
        assertTrue(excluded.containsAll(VpnUiHelper.bankAppPackages));

        sheet = open(R.id.cardBentoRoute);
        tap(sheet, "🌐 Не открывается сайт? (+0)");
        Dialog editor = ShadowDialog.getLatestDialog();
        EditText input = ServiceHarnessKt.find(editor.getWindow().getDecorView(), EditText.class, null);
        // Text that is not a domain gives a toast and saves nothing.
        input.setText("not a domain!");
        tap(editor, "＋ Добавить домен");
        assertEquals("Введите корректный домен (например example.com)", ShadowToast.getTextOfLatestToast());
        assertTrue(VpnUtils.loadSettings(app).customVpnDomains.isEmpty());

        input.setText("https://Example.COM/path, t.me");
        // The keyboard's Done action adds the domains the same way the add button does.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Добавлено в VPN: example.com, t.me", ShadowToast.getTextOfLatestToast());
        assertEquals(2, VpnUtils.loadSettings(app).customVpnDomains.size());

        // Tapping a stored domain's row removes it from the saved list and from the editor.
        tap(editor, "example.com");
        assertEquals(Collections.singletonList("t.me"), new java.util.ArrayList<>(VpnUtils.loadSettings(app).customVpnDomains));
        assertNull(find(editor, "example.com"));
        tap(editor, "✓ Применить");
        // The toast counts what is left after the removal, here one domain.
        assertEquals("Сохранено доменов: 1", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isShowing());
    }

    @Test
    public void healthSheetShowsTheServicesAndSendsSelfHealAndPause() {
        Dialog sheet = open(R.id.cardBentoHealth);
        for (String row : new String[]{"YouTube", "Telegram", "Instagram / AI", "Интернет", "Сервер"}) {
            assertNotNull(row, find(sheet, row));
        }
        tap(sheet, "🩺 Починить (L1–L3 Self-Heal)");
        assertEquals("com.obnemex.app.SELF_HEAL_FIX", nextService().getAction());
        assertFalse(sheet.isShowing());

        sheet = open(R.id.cardBentoHealth);
        tap(sheet, "Пауза 15м");
        Intent pause = nextService();
        assertEquals("com.obnemex.app.DARK_PAUSE", pause.getAction());
        // The 15-minute row sends its duration as the pause_minutes extra; 0 is only the fallback
        // when the extra is absent.
        assertEquals(15, pause.getIntExtra("pause_minutes", 0));
        assertFalse(sheet.isShowing());
    }
}
