package com.obnemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.obnemex.app.ServiceHarnessKt.find;
import static com.obnemex.app.ServiceHarnessKt.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util.ApiClient;
import app.vpn.util.VpnUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;
import store.PrefStore;

/** The activation sheet of the running app against the stand-in licence server, which refuses every key. */
@RunWith(RobolectricTestRunner.class)
public class ActivationSheetTest {
    private Application app;
    private BackendServer server;
    private EditText keyField;
    private TextView status;
    private TextView button;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = BackendServer.start().pointAppHere();
        // the first load runs the one-time legacy scan on empty prefs; onboarding done keeps its sheet away
        VpnUtils.saveSettings(app, RelaySettings.copy(VpnUtils.loadSettings(app), null, null, null, null, false, null, false, 0L, null, null, null, null, false, false, true, -1, ~2));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.controller.promptActivation();
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        keyField = find(sheet, EditText.class, null);
        ViewGroup column = (ViewGroup) keyField.getParent();
        status = (TextView) column.getChildAt(column.indexOfChild(keyField) + 1);
        button = find(sheet, TextView.class, "АКТИВИРОВАТЬ");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The requests to the licence endpoints (the app's start also fetches the status and the release manifest). */
    private List<String> licenceRequests() {
        List<String> seen = new ArrayList<>();
        for (String request : server.requests()) {
            if (request.contains("/activation/")) {
                seen.add(request);
            }
        }
        return seen;
    }

    // A key typed into the sheet (normalised as typed) goes over loopback to the licence server; its
    // refusal is shown in red under the field, the button comes back, and the app stays locked.
    @Test
    public void typedKeyReachesServerAndRefusalIsShown() throws Exception {
        keyField.setText("avpn-ab12 -cd34-ef56");
        assertEquals("AVPN-AB12-CD34-EF56", keyField.getText().toString());
        button.performClick();
        assertEquals("ПРОВЕРКА...", button.getText().toString());
        waitUntil(button::isEnabled);

        assertEquals(Collections.singletonList("POST /api/v1/activation/activate 403"), licenceRequests());
        assertEquals("Ключ AVPN-AB12-CD34-EF56 не найден", status.getText().toString());
        assertEquals(ContextCompat.getColor(app, R.color.error_color), status.getCurrentTextColor());
        assertEquals("АКТИВИРОВАТЬ", button.getText().toString());
        PrefStore prefs = new PrefStore(app, 16);
        assertEquals("invalid", prefs.getString("activation_status"));
        assertEquals("", prefs.getString("activation_key"));
        assertFalse(ActivationRepository.isActivatedNow(app));
    }

    // A malformed key (button) and an empty one (keyboard Done) get the code's own message, with no
    // request sent and the button left as it was.
    @Test
    public void malformedOrEmptyKeyIsRejectedLocally() {
        keyField.setText("AVPN-1234");
        button.performClick();
        assertEquals("Введите корректный ключ формата AVPN-XXXX-XXXX-XXXX", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());

        status.setText("");
        keyField.setText("");
        keyField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Введите корректный ключ формата AVPN-XXXX-XXXX-XXXX", status.getText().toString());
        assertTrue(button.isEnabled());
        assertTrue(licenceRequests().isEmpty());
    }

    // A server that cannot be reached, or whose answer lacks ok/status, passes the request on to the
    // next one; with no answer at all the result is network_error, which sends callers to the cache.
    @Test
    public void queryFallsThroughToTheNextServer() {
        ActivationResult refused = ActivationRepository.queryServers("/api/v1/activation/check",
                Collections.singletonMap("key", "AVPN-AB12-CD34-EF56"),
                Arrays.asList("http://127.0.0.1:1", "https://node1.example:8443/missing", "https://node2.example/"), 2000, new ApiClient());
        assertTrue(refused.networkOk);
        assertFalse(refused.ok);
        assertEquals("invalid", refused.status);
        assertEquals("https://node2.example", refused.mirror);
        assertEquals(Arrays.asList("POST /missing/api/v1/activation/check 404", "POST /api/v1/activation/check 400"), licenceRequests());

        ActivationResult none = ActivationRepository.queryServers("/api/v1/activation/check",
                Collections.singletonMap("key", "AVPN-AB12-CD34-EF56"), Arrays.asList("http://127.0.0.1:1"), 2000, new ApiClient());
        assertFalse(none.networkOk);
        assertEquals("network_error", none.status);
    }
}
