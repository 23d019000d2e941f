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

/**
 * Renders one VpnStateSnapshot onto the main screen views held by the binder. Each view is a
 * late-initialized binder property, so running this before the views are bound throws
 * UninitializedPropertyAccessException at the first access.
 */
public final class StatusRenderer extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object L$0;
    public final MainScreenBinder $this_applyVpnStateSnapshot;

    public StatusRenderer(MainScreenBinder binder, Continuation continuation) {
        super(2, continuation);
        this.$this_applyVpnStateSnapshot = binder;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // L$0 is the snapshot stored by create; invoke always goes through create, so it is set
        // before this body runs.
        VpnStateSnapshot vpnStateSnapshot = (VpnStateSnapshot) this.L$0;
        MainScreenBinder binder = this.$this_applyVpnStateSnapshot;
        RelaySettings settings = binder.settings;
        ThemeTokens uiTheme = binder.uiState;
        AppCompatActivity activity = binder.hostActivity;
        // The theme is resolved once and cached on the binder, so later snapshots skip the lookup.
        if (uiTheme == null) {
            uiTheme = NetworkInfoProvider.resolveTheme(activity, settings);
            binder.uiState = uiTheme;
        }
        TextView textView = binder.txtNetChip;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtNetChip");
            throw null;
        }
        String chipText;
        // network.type must not be null, because a switch on a null String throws
        // NullPointerException. Unknown types fall to the generic label.
        switch (vpnStateSnapshot.networkEnv.transportType) {
            case "offline":
                chipText = "OFFLINE";
                break;
            case "ethernet":
                chipText = "ETH";
                break;
            case "cellular":
                chipText = vpnStateSnapshot.networkEnv.cellularGen;
                // A blank generation on a cellular network is shown as "LTE".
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
        textView.setText(chipText);
        // Both times are whole seconds. An expiresAtSec at or before now, including 0, yields zero
        // days.
        long nowSec = System.currentTimeMillis() / 1000;
        long expiresAtSec = vpnStateSnapshot.expiresAtSec;
        int daysLeft;
        if (expiresAtSec > nowSec) {
            // A partial last day still counts as one day
            daysLeft = (int) ((expiresAtSec - nowSec) / 86400);
            // The division floors: 129600 s left (1.5 days) shows 1, and 3600 s left floors to 0
            // and is raised to 1.
            if (daysLeft < 1) {
                daysLeft = 1;
            }
        } else {
            daysLeft = 0;
        }
        // With days left the badge shows days. Otherwise it shows the warning hours when the
        // snapshot carries them, and is set GONE when neither applies.
        if (daysLeft > 0) {
            View view = binder.txtDaysBadge;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("txtDaysBadge");
                throw null;
            }
            view.setVisibility(0);
            TextView textView2 = binder.txtDaysBadge;
            if (textView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("txtDaysBadge");
                throw null;
            }
            textView2.setText(daysLeft + " дн.");
        } else {
            Integer numExpiryWarningHours = vpnStateSnapshot.expiryWarningHours;
            if (numExpiryWarningHours != null) {
                View view2 = binder.txtDaysBadge;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtDaysBadge");
                    throw null;
                }
                view2.setVisibility(0);
                TextView textView3 = binder.txtDaysBadge;
                if (textView3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtDaysBadge");
                    throw null;
                }
                textView3.setText(numExpiryWarningHours + " ч.");
            } else {
                View view3 = binder.txtDaysBadge;
                if (view3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtDaysBadge");
                    throw null;
                }
                view3.setVisibility(8);
            }
        }
        // The banner gets the same resolved theme before the connection-specific views are
        // updated.
        MainScreenBinder.updateBanner(binder, vpnStateSnapshot, uiTheme);
        // Density converts the 99 dp corner radius below to pixels, e.g. density 2.75 gives 272.25
        // px.
        float density = activity.getResources().getDisplayMetrics().density;
        boolean connected = vpnStateSnapshot.connected;
        if (connected) {
            // A start time of 0 means no session. It is stamped only on the first connected
            // snapshot, so repeated snapshots keep the original start. Both non-connected branches
            // reset it to 0.
            if (binder.sessionStartMillis == 0L) {
                binder.sessionStartMillis = System.currentTimeMillis();
            }
            NothingPowerDialView nothingPowerDialView = binder.dialPower;
            if (nothingPowerDialView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("dialPower");
                throw null;
            }
            nothingPowerDialView.setDialState(ConnectionState.CONNECTED);
            NothingPowerDialView nothingPowerDialView2 = binder.dialPower;
            if (nothingPowerDialView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("dialPower");
                throw null;
            }
            String activeTag = vpnStateSnapshot.activeTag;
            String string = VpnUtils.nodeIdFromTag(activeTag);
            // Locale.US keeps upper-casing independent of the device locale. The same locale gives
            // the speed below a '.' decimal point.
            Locale locale = Locale.US;
            Intrinsics.checkNotNullExpressionValue(locale, "US");
            String upperCase = string.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
            nothingPowerDialView2.setProtocolBadge(upperCase);
            int statusGreen = uiTheme.statusGreen;
            // statusDotColor caches the last applied color, so a new background drawable is built
            // only when the state color changes.
            if (binder.statusDotColor != statusGreen) {
                binder.statusDotColor = statusGreen;
                View view4 = binder.dotTopStatus;
                if (view4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dotTopStatus");
                    throw null;
                }
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(0);
                drawable.setCornerRadius(99.0f * density);
                drawable.setColor(statusGreen);
                view4.setBackground(drawable);
            }
            TextView textView4 = binder.txtStatusTitle;
            if (textView4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("txtStatusTitle");
                throw null;
            }
            textView4.setText("ЗАЩИЩЁН");
            String strDescribeTag = VpnUtils.describeTag(activeTag);
            // Measured throughput in Mbit/s; falls back to the last known channel speed
            double mbps = (vpnStateSnapshot.rxBytesPerSec * 8.0d) / 1000000.0d;
            // The negated comparison also sends NaN to the fallback. Example: 250000 bytes/s gives
            // 2.0 Mbit/s, while 5000 bytes/s gives 0.04 and uses activeMbps instead.
            if (!(mbps > 0.05d)) {
                mbps = vpnStateSnapshot.activeMbps;
            }
            TextView textView5 = binder.txtLiveStrip;
            if (textView5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("txtLiveStrip");
                throw null;
            }
            int probeTotal;
            String liveText;
            // Probe progress replaces the speed line only while a probe runs with a positive
            // total. remaining is clamped at 0 if probeDone overshoots; total 12 and done 5 read
            // "7 из 12".
            if (vpnStateSnapshot.probeInProgress && (probeTotal = vpnStateSnapshot.probeTotal) > 0) {
                int remaining = probeTotal - vpnStateSnapshot.probeDone;
                liveText = "🔄 Замер каналов • Осталось: " + (remaining < 0 ? 0 : remaining) + " из " + probeTotal;
            } else {
                liveText = "↓ " + String.format(locale, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(mbps)}, 1)) + " Мбит/с • " + strDescribeTag + " • \ud83d\udee1\ufe0f";
            }
            textView5.setText(liveText);
            NothingSparklineView nothingSparklineView = binder.sparklineChart;
            if (nothingSparklineView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("sparkProTelemetry");
                throw null;
            }
            // Negative fallback speeds are plotted as 0.
            float sample = Math.max(0.0f, (float) mbps);
            int sampleCount = nothingSparklineView.pointCount;
            float[] samples = nothingSparklineView.history;
            int maxSamples = nothingSparklineView.capacity;
            // Appends until maxSamples values are stored, then shifts. maxSamples must be at least
            // 1 and samples at least that long, or the copy below throws.
            if (sampleCount < maxSamples) {
                nothingSparklineView.pointCount = sampleCount + 1;
                samples[sampleCount] = sample;
            } else {
                // Buffer is full: drop the oldest sample and append the new one
                int last = maxSamples - 1;
                System.arraycopy(samples, 1, samples, 0, last);
                samples[last] = sample;
            }
            // The view reads samples directly, so it must be invalidated to redraw.
            nothingSparklineView.invalidate();
            TextView textView6 = binder.txtTelemetryMeta;
            if (textView6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("txtTelemetryMeta");
                throw null;
            }
            // A blank tag is shown as "auto".
            textView6.setText(String.valueOf(StringsKt.isBlank(activeTag) ? "auto" : activeTag) + " • " + vpnStateSnapshot.activePingMs + "ms");
        } else {
            boolean connecting = vpnStateSnapshot.connecting;
            String statusNote = vpnStateSnapshot.statusNote;
            if (connecting) {
                binder.sessionStartMillis = 0L;
                NothingPowerDialView nothingPowerDialView3 = binder.dialPower;
                if (nothingPowerDialView3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dialPower");
                    throw null;
                }
                nothingPowerDialView3.setDialState(ConnectionState.CONNECTING);
                NothingPowerDialView nothingPowerDialView4 = binder.dialPower;
                if (nothingPowerDialView4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dialPower");
                    throw null;
                }
                nothingPowerDialView4.setProtocolBadge("");
                int statusAmber = uiTheme.statusAmber;
                if (binder.statusDotColor != statusAmber) {
                    binder.statusDotColor = statusAmber;
                    View view5 = binder.dotTopStatus;
                    if (view5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("dotTopStatus");
                        throw null;
                    }
                    GradientDrawable drawable2 = new GradientDrawable();
                    drawable2.setShape(0);
                    drawable2.setCornerRadius(99.0f * density);
                    drawable2.setColor(statusAmber);
                    view5.setBackground(drawable2);
                }
                TextView textView7 = binder.txtStatusTitle;
                if (textView7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtStatusTitle");
                    throw null;
                }
                textView7.setText("ПОДКЛЮЧЕНИЕ");
                TextView textView8 = binder.txtLiveStrip;
                if (textView8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtLiveStrip");
                    throw null;
                }
                // While connecting, statusNote is shown as is, even when blank.
                textView8.setText(statusNote);
            } else {
                // Going idle also resets the session timer text. The connecting branch leaves the
                // timer text as it was.
                binder.sessionStartMillis = 0L;
                DotMatrixTextView dotMatrixTextView = binder.dotSessionTimer;
                if (dotMatrixTextView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dotSessionTimer");
                    throw null;
                }
                dotMatrixTextView.setText("00:00:00");
                NothingPowerDialView nothingPowerDialView5 = binder.dialPower;
                if (nothingPowerDialView5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dialPower");
                    throw null;
                }
                nothingPowerDialView5.setDialState(ConnectionState.IDLE);
                NothingPowerDialView nothingPowerDialView6 = binder.dialPower;
                if (nothingPowerDialView6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dialPower");
                    throw null;
                }
                nothingPowerDialView6.setProtocolBadge("");
                int border = uiTheme.border;
                if (binder.statusDotColor != border) {
                    binder.statusDotColor = border;
                    View view6 = binder.dotTopStatus;
                    if (view6 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("dotTopStatus");
                        throw null;
                    }
                    GradientDrawable drawable3 = new GradientDrawable();
                    drawable3.setShape(0);
                    drawable3.setCornerRadius(99.0f * density);
                    drawable3.setColor(border);
                    view6.setBackground(drawable3);
                }
                TextView textView9 = binder.txtStatusTitle;
                if (textView9 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtStatusTitle");
                    throw null;
                }
                textView9.setText("ОТКЛЮЧЁН");
                TextView textView10 = binder.txtLiveStrip;
                if (textView10 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("txtLiveStrip");
                    throw null;
                }
                // A blank note falls back to the tap-to-protect prompt.
                textView10.setText(StringsKt.isBlank(statusNote) ? "НАЖМИТЕ ДЛЯ ЗАЩИТЫ" : statusNote);
            }
        }
        // The snapshot's pinned server takes precedence over the one saved in settings. With
        // neither, auto-select is shown.
        String pinnedServer = vpnStateSnapshot.pinnedServer;
        if (pinnedServer == null) {
            pinnedServer = settings.pinnedServer;
        }
        String serverTitle;
        if (pinnedServer != null) {
            Pair<String, String> pairDescribeNode = VpnUtils.describeNode(pinnedServer);
            serverTitle = pairDescribeNode.getFirst() + " " + pairDescribeNode.getSecond();
        } else {
            serverTitle = "⚡ Автовыбор";
        }
        List nodeSummaries = vpnStateSnapshot.nodeSummaries;
        int greenCount = 0;
        Iterator it = nodeSummaries.iterator();
        while (it.hasNext()) {
            if (Intrinsics.areEqual(((ServerNodeSummary) it.next()).status, "green")) {
                greenCount++;
            }
        }
        // Without any node summaries both counters fall back to 5
        Integer numValueOf = Integer.valueOf(greenCount);
        if (nodeSummaries.isEmpty()) {
            numValueOf = null;
        }
        // With summaries present but none green, the online count is 0, not 5.
        int onlineCount = numValueOf != null ? numValueOf.intValue() : 5;
        int size = nodeSummaries.size();
        Integer numValueOf2 = Integer.valueOf(size);
        if (size <= 0) {
            numValueOf2 = null;
        }
        int serviceCount = numValueOf2 != null ? numValueOf2.intValue() : 5;
        TextView textView11 = binder.txtServerCapsuleTitle;
        if (textView11 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtServerCapsuleTitle");
            throw null;
        }
        textView11.setText(serverTitle + " • 🟢 " + onlineCount + "/" + serviceCount + " сервисов");
        TextView textView12 = binder.txtBentoRouteValue;
        if (textView12 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtBentoRouteValue");
            throw null;
        }
        textView12.setText(settings.routingMode.label + " ▸");
        TextView textView13 = binder.txtBentoHealthValue;
        if (textView13 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtBentoHealthValue");
            throw null;
        }
        // This label appears only while connected; every other state shows the check prompt.
        textView13.setText(connected ? "YT • TG • AI ▸" : "Проверка ▸");
        return Unit.INSTANCE;
    }

    /**
     * Builds a fresh instance bound to the snapshot and runs its body directly. The body never
     * suspends, so Unit is returned.
     */
    @Override
    public final Object invoke(Object vpnStateSnapshot, Object continuation) {
        StatusRenderer statusRenderer = (StatusRenderer) create((VpnStateSnapshot) vpnStateSnapshot, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        statusRenderer.invokeSuspend(unit);
        return unit;
    }

    /**
     * Stores the first argument as L$0 for invokeSuspend to read.
     */
    @Override
    public final Continuation create(Object obj, Continuation<?> continuation) {
        StatusRenderer statusRenderer = new StatusRenderer(this.$this_applyVpnStateSnapshot, continuation);
        statusRenderer.L$0 = obj;
        return statusRenderer;
    }
}
