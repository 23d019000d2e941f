/*
 * Connects Kotlin function slots to the "adaptive_vpn_prefs" preferences and to a cluster status
 * JSON loaded through ConfigFetcher. Kinds 0 and 2 write and read the per-connection-type winner
 * keys, and kind 2 first checks a per-network key. Kind 1 turns isp_rankings statistics into a
 * score multiplier. The default kind copies the low-data preferences into ConfigGenerator's static
 * fields, then refreshes the notification text, quick tile and widgets so all three show the same
 * status.
 */
package com.obnemex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Dispatches on kind: 0 stores the last winning tag, 1 returns a score multiplier for a tag on a
 * network, 2 returns the remembered winner, and any other kind refreshes the service status. The
 * target must be a ChannelManager for kinds 0 to 2 and an ObneMexService otherwise,
 * or the cast throws.
 */
public final class VpnCallbacks implements Function2 {
    public final int kind;
    public final Object target;

    public VpnCallbacks(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        // Kinds 0 and 2 share this key, so what kind 0 stores for Wi-Fi is what kind 2 falls back
        // to.
        String wifiKey = "last_winner_wifi";
        switch (this.kind) {
            case 0:
                // Kind 0 takes (isMobile, tag), but kind 2 takes (netKey, isMobile). Swapping the
                // argument order throws ClassCastException.
                boolean isMobile = ((Boolean) first).booleanValue();
                String tag = (String) second;
                ChannelManager controller = (ChannelManager) this.target;
                Intrinsics.checkNotNullParameter(controller, "this$0");
                Intrinsics.checkNotNullParameter(tag, "tag");
                Context ctx = controller.context;
                Intrinsics.checkNotNullParameter(ctx, "ctx");
                // A blank tag leaves the previously stored winner in place.
                if(!StringsKt.isBlank(tag)) {
                    String key = isMobile ? "last_winner_mobile" : wifiKey;
                    // apply() writes asynchronously and does not report failure.
                    ctx.getSharedPreferences("adaptive_vpn_prefs", android.content.Context.MODE_PRIVATE).edit().putString(key, tag).apply();
                }
                return Unit.INSTANCE;
            case 1:
                String netKey = (String) first;
                String tag2 = (String) second;
                ChannelManager controller2 = (ChannelManager) this.target;
                Intrinsics.checkNotNullParameter(controller2, "this$0");
                Intrinsics.checkNotNullParameter(netKey, "netKey");
                Intrinsics.checkNotNullParameter(tag2, "tag");
                List<Integer> ports = ConfigFetcher.ports;
                Context context = controller2.context;
                Intrinsics.checkNotNullParameter(context, "context");
                JSONObject status = com.obnemex.app.ConfigFetcher.loadClusterStatus(context);
                // 1.0 is the neutral multiplier, returned whenever there is no usable data.
                if (status == null) return 1.0;
                JSONObject rankings = status.optJSONObject("isp_rankings");
                if (rankings == null) return 1.0;
                // For a multi-SSID wifi key, also try the key built from its first SSID
                String alt = netKey;
                // "wifi:Home,Guest" yields the alternate key "wifi:Home".
                if (StringsKt.startsWith(netKey, "wifi:", false)) {
                    String ssids = StringsKt.substringAfter(netKey, "wifi:", netKey);
                    alt = "wifi:" + StringsKt.substringBefore(ssids, ",", ssids);
                }
                // Keys are tried from most to least specific: the exact key, then the first-SSID
                // key, then the part before the first colon (such as "wifi"). A key with no colon
                // ends up looking itself up again.
                JSONObject base = rankings.optJSONObject(netKey);
                if (base == null) base = rankings.optJSONObject(alt);
                if (base == null) base = rankings.optJSONObject(StringsKt.substringBefore(netKey, ":", netKey));
                if (base == null) return 1.0;
                JSONObject entry = base.optJSONObject(tag2);
                if (entry == null) return 1.0;
                // A burned flag overrides the sample statistics.
                if (entry.optBoolean("burned", false)) return 0.35;
                // With no samples recorded, the defaults keep the result neutral. For example, 2
                // samples at 0.9 give 1.15 and 3 at 0.3 give 0.55, but 2 at 0.3 stay 1.0 because a
                // penalty needs at least 3 samples.
                int samples = entry.optInt("samples", 0);
                double okRate = entry.optDouble("ok_rate", 1.0);
                if (samples >= 2 && okRate >= 0.85) return 1.15;
                if (samples >= 3 && okRate < 0.40) return 0.55;
                return 1.0;
            case 2:
                String netKey2 = (String) first;
                boolean isMobile2 = ((Boolean) second).booleanValue();
                ChannelManager controller3 = (ChannelManager) this.target;
                Intrinsics.checkNotNullParameter(controller3, "this$0");
                Intrinsics.checkNotNullParameter(netKey2, "netKey");
                Context ctx2 = controller3.context;
                Intrinsics.checkNotNullParameter(ctx2, "ctx");
                SharedPreferences prefs = ctx2.getSharedPreferences("adaptive_vpn_prefs", android.content.Context.MODE_PRIVATE);
                // A winner stored for this specific network takes priority. Only a blank value
                // falls back to the per-type key.
                String netWinner = prefs.getString("last_winner_net_" + netKey2, "");
                String stored = netWinner == null ? "" : netWinner;
                if (StringsKt.isBlank(stored)) {
                    String key2 = isMobile2 ? "last_winner_mobile" : wifiKey;
                    android.content.SharedPreferences prefs2 = ctx2.getSharedPreferences("adaptive_vpn_prefs", android.content.Context.MODE_PRIVATE);
                    String cached = prefs2.getString(key2, "");
                    stored = cached == null ? "" : cached;
                }
                return stored;

            default:
                ObneMexService service = (ObneMexService) this.target;
                String winner = (String) first;
                ProbeResult result = (ProbeResult) second;
                Context context2 = service.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(context2, "getApplicationContext(...)");
                // Both flags are read fresh on each event, with low-data mode defaulting to off
                // and auto-on defaulting to on.
                boolean lowData = context2.getSharedPreferences("adaptive_vpn_prefs", android.content.Context.MODE_PRIVATE).getBoolean("low_data_mode", false);
                Context context3 = service.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(context3, "getApplicationContext(...)");
                boolean autoOnYc = context3.getSharedPreferences("adaptive_vpn_prefs", android.content.Context.MODE_PRIVATE).getBoolean("low_data_auto_on_yc", true);
                // These are static fields shared with ConfigGenerator, so every later config
                // generation sees them.
                ConfigGenerator.lowDataAutoOnYc = autoOnYc;
                com.obnemex.app.ObneMexService.Companion.getClass();
                ConfigGenerator.lowDataMode = ObneMexService.Companion.resolveLowDataMode(lowData, autoOnYc, winner);
                // String.format uses the default locale, so the decimal separator can be a comma.
                // A null or failed result shows the placeholder text instead.
                String text = result != null && result.ok ? result.displayName + " • " + String.format("%.1f", Arrays.copyOf(new Object[]{Double.valueOf(result.throughputMbps)}, 1)) + " Mbps • " + result.ttfbMs + " ms" : "Подбор рабочего канала...";
                service.updateNotification(text);
                ObneMexTileService.Companion tileRefresher = com.obnemex.app.ObneMexTileService.Companion;
                Context evtContext = service.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(evtContext, "getApplicationContext(...)");
                tileRefresher.getClass();
                ObneMexTileService.requestTileUpdate(evtContext);
                WidgetUpdater widgetUpdater = com.obnemex.app.ObneMexWidgetProvider.Companion;
                Context evtContext2 = service.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(evtContext2, "getApplicationContext(...)");
                widgetUpdater.getClass();
                WidgetUpdater.updateAllWidgets(evtContext2);
                return Unit.INSTANCE;
        }
    }
}
