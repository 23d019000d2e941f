/*
 * Renders one VpnStateSnapshot onto the main screen views held by a MainScreenBinder. invoke
 * passes the snapshot to create, which builds a new renderer on the same binder, then runs
 * invokeSuspend at once on the caller's thread. The body sets the network chip and expiry badge
 * and updates the banner. It switches the dial, status dot, title and live strip between
 * connected, connecting and idle, feeds the sparkline, and fills the server capsule and two tiles.
 * State that must persist between snapshots lives on the binder: the cached theme, the session
 * start, the last dot color and the sparkline buffer.
 */
package com.obnemex.app;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.vpn.util.VpnUtils;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class StatusRenderer extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Set only by create on the new instance; the constructor leaves it null.
     */
    public Object snapshot;
    public final MainScreenBinder binder;

    public StatusRenderer(MainScreenBinder binder, Continuation continuation) {
        super(2, continuation);
        this.binder = binder;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // The snapshot field is set by create; invoke always goes through create, so it is set
        // before this body runs.
        VpnStateSnapshot vpnStateSnapshot = (VpnStateSnapshot) this.snapshot;
        MainScreenBinder binder = this.binder;
        RelaySettings settings = binder.settings;
        ThemeTokens uiTheme = binder.themeTokens;
        AppCompatActivity activity = binder.hostActivity;
        // The theme is resolved from the activity and settings on the first snapshot and cached on
        // the binder; later snapshots reuse it unless themeTokens is null again.
        if (uiTheme == null) {
            uiTheme = NetworkInfoProvider.resolveTheme(activity, settings);
            binder.themeTokens = uiTheme;
        }
        TextView netChip = binder.txtNetChip;
        if (netChip == null) {
            // Each view field is checked before use; an unbound view ends the whole render with
            // UninitializedPropertyAccessException and leaves earlier views already updated.
            Intrinsics.throwUninitializedPropertyAccessException("txtNetChip");
            throw null;
        }
        String chipText;
        // A null transportType throws NullPointerException in a string switch; any unlisted value
        // shows the generic network label.
        switch (vpnStateSnapshot.networkEnv.transportType) {
            case "offline":
                chipText = "OFFLINE";
                break;
            case "ethernet":
                chipText = "ETH";
                break;
            case "cellular":
                // Cellular shows the generation text as given, for example "5G"; a blank value
                // falls back to LTE.
                chipText = vpnStateSnapshot.networkEnv.cellularGen;
                if (StringsKt.isBlank(chipText)) {
                    chipText = "LTE";
                }
                break;
            case "wifi":
                chipText = "WI-FI";
                break;
            default:
                chipText = "СЕТЬ";
                break;
        }
        netChip.setText(chipText);
        // Whole seconds since the epoch, compared below with expiresAtSec and divided by 86400 to
        // give days.
        long nowSec = System.currentTimeMillis() / 1000;
        long expiresAtSec = vpnStateSnapshot.expiresAtSec;
        int daysLeft;
        if (expiresAtSec > nowSec) {
            // A partial last day still counts as one day
            daysLeft = (int) ((expiresAtSec - nowSec) / 86400);
            if (daysLeft < 1) {
                daysLeft = 1;
            }
        } else {
            // An expiry at or before now, including an expiresAtSec of 0, gives 0 days.
            daysLeft = 0;
        }
        if (daysLeft > 0) {
            View shownBadge = binder.txtDaysBadge;
            if (shownBadge == null) {
                Intrinsics.throwUninitializedPropertyAccessException("txtDaysBadge");
                throw null;
            }
            shownBadge.setVisibility(View.VISIBLE);
            TextView badgeText = binder.txtDaysBadge;
            if (badgeText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("txtDaysBadge");
                throw null;
            }
            badgeText.setText(daysLeft + " дн.");
        } else {
            // With no days left, a non-null warning hour count is shown instead, e.g. "6 ч.";
            // without it the badge is hidden.
            Integer numExpiryWarningHours = vpnStateSnapshot.expiryWarningHours;
            if (numExpiryWarningHours != null) {
                View shownBadge = binder.txtDaysBadge;
                if (shownBadge == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtDaysBadge");
                    throw null;
                }
                shownBadge.setVisibility(View.VISIBLE);
                TextView badgeText = binder.txtDaysBadge;
                if (badgeText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtDaysBadge");
                    throw null;
                }
                badgeText.setText(numExpiryWarningHours + " ч.");
            } else {
                View hiddenBadge = binder.txtDaysBadge;
                if (hiddenBadge == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtDaysBadge");
                    throw null;
                }
                hiddenBadge.setVisibility(View.GONE);
            }
        }
        // The banner is redrawn on every snapshot with the resolved theme, before the
        // connection-specific views.
        MainScreenBinder.updateBanner(binder, vpnStateSnapshot, uiTheme);
        // Density scales the 99 dp corner radius of the status dot to pixels, e.g. 198 px at
        // density 2.0.
        float density = activity.getResources().getDisplayMetrics().density;
        boolean connected = vpnStateSnapshot.connected;
        if (connected) {
            // The session start is stamped only on the first connected snapshot; both other
            // branches reset it to 0, so the next connection starts a new session time.
            if (binder.sessionStartMillis == 0L) {
                binder.sessionStartMillis = System.currentTimeMillis();
            }
            NothingPowerDialView dial = binder.dialPower;
            if (dial == null) {
                Intrinsics.throwUninitializedPropertyAccessException("dialPower");
                throw null;
            }
            // Dial state follows the three branches: CONNECTED here, CONNECTING and IDLE below.
            dial.setDialState(ConnectionState.CONNECTED);
            NothingPowerDialView dialForBadge = binder.dialPower;
            if (dialForBadge == null) {
                Intrinsics.throwUninitializedPropertyAccessException("dialPower");
                throw null;
            }
            String activeTag = vpnStateSnapshot.activeTag;
            String nodeId = VpnUtils.nodeIdFromTag(activeTag);
            Locale locale = Locale.US;
            Intrinsics.checkNotNullExpressionValue(locale, "US");
            // Locale.US keeps upper-casing independent of the device language, so an i in the id
            // does not become a dotted capital under a Turkish locale.
            String badge = nodeId.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(badge, "toUpperCase(...)");
            dialForBadge.setProtocolBadge(badge);
            int statusGreen = uiTheme.statusGreen;
            // statusDotColor remembers the color last applied, so the drawable is rebuilt only
            // when the state color actually changes.
            if (binder.statusDotColor != statusGreen) {
                binder.statusDotColor = statusGreen;
                View statusDot = binder.dotTopStatus;
                if (statusDot == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dotTopStatus");
                    throw null;
                }
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.RECTANGLE);
                drawable.setCornerRadius(99.0f * density);
                drawable.setColor(statusGreen);
                statusDot.setBackground(drawable);
            }
            TextView statusTitle = binder.txtStatusTitle;
            if (statusTitle == null) {
                Intrinsics.throwUninitializedPropertyAccessException("txtStatusTitle");
                throw null;
            }
            statusTitle.setText("ЗАЩИЩЁН");
            // describeTag gives the readable name shown after the speed in the live strip.
            String tagDescription = VpnUtils.describeTag(activeTag);
            // Measured throughput in Mbit/s; falls back to the last known channel speed
            double mbps = (vpnStateSnapshot.rxBytesPerSec * 8.0d) / 1000000.0d;
            // Below 0.05 Mbit/s, that is 6250 bytes per second, activeMbps is shown instead;
            // 1,250,000 bytes per second gives 10.0.
            if (!(mbps > 0.05d)) {
                mbps = vpnStateSnapshot.activeMbps;
            }
            TextView liveStrip = binder.txtLiveStrip;
            if (liveStrip == null) {
                Intrinsics.throwUninitializedPropertyAccessException("txtLiveStrip");
                throw null;
            }
            int probeTotal;
            String liveText;
            // During a probe with a positive total, the strip shows progress, e.g. total 10 with 4
            // done shows 6; remaining is clamped at 0 if done exceeds total. A total of 0 shows
            // the speed line.
            if (vpnStateSnapshot.probeInProgress && (probeTotal = vpnStateSnapshot.probeTotal) > 0) {
                int remaining = probeTotal - vpnStateSnapshot.probeDone;
                liveText = "🔄 Замер каналов • Осталось: " + (remaining < 0 ? 0 : remaining) + " из " + probeTotal;
            } else {
                // Speed uses one decimal in Locale.US, so it prints with a dot, e.g. 10.0.
                liveText = "↓ " + String.format(locale, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(mbps)}, 1)) + " Мбит/с • " + tagDescription + " • \ud83d\udee1\ufe0f";
            }
            liveStrip.setText(liveText);
            NothingSparklineView sparkline = binder.sparklineChart;
            if (sparkline == null) {
                Intrinsics.throwUninitializedPropertyAccessException("sparkProTelemetry");
                throw null;
            }
            // Negative speeds are clamped to 0 before being plotted.
            float sample = Math.max(0.0f, (float) mbps);
            int sampleCount = sparkline.pointCount;
            float[] samples = sparkline.history;
            int maxSamples = sparkline.capacity;
            // While there are fewer than capacity points, the sample is appended, so history must
            // have at least capacity slots. With capacity 3 and points 1,2,3, a new 4 gives 2,3,4.
            if (sampleCount < maxSamples) {
                sparkline.pointCount = sampleCount + 1;
                samples[sampleCount] = sample;
            } else {
                // Buffer is full: drop the oldest sample and append the new one
                int last = maxSamples - 1;
                System.arraycopy(samples, 1, samples, 0, last);
                samples[last] = sample;
            }
            // invalidate requests a redraw so the new point appears.
            sparkline.invalidate();
            TextView telemetryMeta = binder.txtTelemetryMeta;
            if (telemetryMeta == null) {
                Intrinsics.throwUninitializedPropertyAccessException("txtTelemetryMeta");
                throw null;
            }
            // A blank tag shows as auto, followed by the ping in ms, e.g. auto • 42ms.
            telemetryMeta.setText(String.valueOf(StringsKt.isBlank(activeTag) ? "auto" : activeTag) + " • " + vpnStateSnapshot.activePingMs + "ms");
        } else {
            boolean connecting = vpnStateSnapshot.connecting;
            // statusNote is read once and used by both the connecting and idle texts.
            String statusNote = vpnStateSnapshot.statusNote;
            if (connecting) {
                // Connecting clears the session start but leaves the session timer text as it is.
                binder.sessionStartMillis = 0L;
                NothingPowerDialView dial = binder.dialPower;
                if (dial == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dialPower");
                    throw null;
                }
                dial.setDialState(ConnectionState.CONNECTING);
                NothingPowerDialView dialForBadge = binder.dialPower;
                if (dialForBadge == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dialPower");
                    throw null;
                }
                // An empty badge clears the protocol label while not connected.
                dialForBadge.setProtocolBadge("");
                int statusAmber = uiTheme.statusAmber;
                if (binder.statusDotColor != statusAmber) {
                    binder.statusDotColor = statusAmber;
                    View statusDot = binder.dotTopStatus;
                    if (statusDot == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("dotTopStatus");
                        throw null;
                    }
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setShape(GradientDrawable.RECTANGLE);
                    drawable.setCornerRadius(99.0f * density);
                    drawable.setColor(statusAmber);
                    statusDot.setBackground(drawable);
                }
                TextView statusTitle = binder.txtStatusTitle;
                if (statusTitle == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtStatusTitle");
                    throw null;
                }
                statusTitle.setText("ПОДКЛЮЧЕНИЕ");
                TextView liveStrip = binder.txtLiveStrip;
                if (liveStrip == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtLiveStrip");
                    throw null;
                }
                // The status note is shown as is, even when blank.
                liveStrip.setText(statusNote);
            } else {
                binder.sessionStartMillis = 0L;
                DotMatrixTextView timer = binder.dotSessionTimer;
                if (timer == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dotSessionTimer");
                    throw null;
                }
                // Only the idle branch resets the timer display to zero.
                timer.setText("00:00:00");
                NothingPowerDialView dial = binder.dialPower;
                if (dial == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dialPower");
                    throw null;
                }
                dial.setDialState(ConnectionState.IDLE);
                NothingPowerDialView dialForBadge = binder.dialPower;
                if (dialForBadge == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dialPower");
                    throw null;
                }
                dialForBadge.setProtocolBadge("");
                int border = uiTheme.border;
                if (binder.statusDotColor != border) {
                    binder.statusDotColor = border;
                    View statusDot = binder.dotTopStatus;
                    if (statusDot == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("dotTopStatus");
                        throw null;
                    }
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setShape(GradientDrawable.RECTANGLE);
                    drawable.setCornerRadius(99.0f * density);
                    drawable.setColor(border);
                    statusDot.setBackground(drawable);
                }
                TextView statusTitle = binder.txtStatusTitle;
                if (statusTitle == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtStatusTitle");
                    throw null;
                }
                statusTitle.setText("ОТКЛЮЧЁН");
                TextView liveStrip = binder.txtLiveStrip;
                if (liveStrip == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtLiveStrip");
                    throw null;
                }
                // Idle shows the status note when present, otherwise a fixed prompt.
                liveStrip.setText(StringsKt.isBlank(statusNote) ? "НАЖМИТЕ ДЛЯ ЗАЩИТЫ" : statusNote);
            }
        }
        // A pinned server in the snapshot wins over the one in settings; with neither, the
        // auto-select title is used.
        String pinnedServer = vpnStateSnapshot.pinnedServer;
        if (pinnedServer == null) {
            pinnedServer = settings.pinnedServer;
        }
        String serverTitle;
        if (pinnedServer != null) {
            // describeNode returns two parts that are joined with a space into the capsule title.
            Pair<String, String> node = VpnUtils.describeNode(pinnedServer);
            serverTitle = node.getFirst() + " " + node.getSecond();
        } else {
            serverTitle = "⚡ Автовыбор";
        }
        List nodeSummaries = vpnStateSnapshot.nodeSummaries;
        int greenCount = 0;
        Iterator it = nodeSummaries.iterator();
        while (it.hasNext()) {
            // Only summaries whose status is exactly "green" are counted as online.
            if (Intrinsics.areEqual(((ServerNodeSummary) it.next()).status, "green")) {
                greenCount++;
            }
        }
        // Without any node summaries both counters fall back to 5
        Integer greenOrNull = Integer.valueOf(greenCount);
        if (nodeSummaries.isEmpty()) {
            greenOrNull = null;
        }
        // Example: four summaries, three of them green, give 3/4; a non-empty list with none green
        // gives 0/N, while an empty list shows 5/5.
        int onlineCount = greenOrNull != null ? greenOrNull.intValue() : 5;
        int size = nodeSummaries.size();
        Integer sizeOrNull = Integer.valueOf(size);
        // A list size is never negative, so this null only happens for an empty list, matching the
        // online count above.
        if (size <= 0) {
            sizeOrNull = null;
        }
        int serviceCount = sizeOrNull != null ? sizeOrNull.intValue() : 5;
        TextView serverCapsuleTitle = binder.txtServerCapsuleTitle;
        if (serverCapsuleTitle == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtServerCapsuleTitle");
            throw null;
        }
        serverCapsuleTitle.setText(serverTitle + " • 🟢 " + onlineCount + "/" + serviceCount + " сервисов");
        TextView bentoRouteValue = binder.txtBentoRouteValue;
        if (bentoRouteValue == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtBentoRouteValue");
            throw null;
        }
        // The routing tile reads the mode from settings, not from the snapshot.
        bentoRouteValue.setText(settings.routingMode.label + " ▸");
        TextView bentoHealthValue = binder.txtBentoHealthValue;
        if (bentoHealthValue == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtBentoHealthValue");
            throw null;
        }
        // The health tile text depends only on whether the snapshot is connected.
        bentoHealthValue.setText(connected ? "YT • TG • AI ▸" : "Проверка ▸");
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object vpnStateSnapshot, Object continuation) {
        // The body runs synchronously on the fresh instance, so this returns Unit without
        // suspending.
        StatusRenderer renderer = (StatusRenderer) create((VpnStateSnapshot) vpnStateSnapshot, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        renderer.invokeSuspend(unit);
        return unit;
    }

    /**
     * Stores the first argument as the snapshot for invokeSuspend to read.
     */
    @Override
    public final Continuation create(Object snapshot, Continuation<?> continuation) {
        // Each snapshot gets its own renderer, but all of them share one binder, so the state kept
        // there carries over between renders.
        StatusRenderer renderer = new StatusRenderer(this.binder, continuation);
        renderer.snapshot = snapshot;
        return renderer;
    }
}
