/*
 * Handles clicks for several main-screen controls in one listener, with the action index fixed at
 * construction choosing the branch that runs. Action 0 toggles the tunnel: it stops the service if
 * it is connected or connecting, otherwise it asks for activation, asks for system VPN consent, or
 * starts the service in the foreground. Actions 2 to 5 each load settings and theme afresh, build
 * a bottom sheet, fill its container with rows, and hand each row an action object that calls back
 * into the screen binder. Action 1 shows onboarding and any other value prompts activation. Shared
 * state is the binder's last-tap timestamp and one read of AppStateHolder.sharedState per click,
 * so sheet contents reflect the moment they were opened, except the probe card, which a coroutine
 * keeps updating.
 */
package com.obnemex.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.VpnService;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleCoroutineScopeImpl;
import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import app.vpn.util.VpnUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * One instance exists per control; several instances can share the same binder and differ only in
 * the action index.
 */
public final class VpnActionClickListener implements View.OnClickListener {
    /**
     * Values 0 to 5 have their own branches; any other value falls through to the default branch,
     * which only prompts activation.
     */
    public final int action;
    /**
     * Provides the host activity, the VPN permission launcher and the toggle debounce timestamp
     * used by the branches.
     */
    public final MainScreenBinder owner;

    public VpnActionClickListener(MainScreenBinder screenBinder, int action) {
        this.action = action;
        this.owner = screenBinder;
    }

    @Override
    public final void onClick(View view) {
        MainScreenBinder screenBinder = this.owner;
        switch (this.action) {
            case 0: {
                // Throws at once if the binder is null, before any state is read or any feedback
                // is given.
                Intrinsics.checkNotNullParameter(screenBinder, "this$0");
                // elapsedRealtime is monotonic and ignores wall-clock changes, so the debounce
                // cannot be defeated by a time change. Example: last accepted tap at 5000 ms and
                // this one at 5600 ms gives 600, which is below 1000, so the tap is dropped.
                long currentTime = SystemClock.elapsedRealtime();
                // Ignore repeated taps on the connect button within one second
                if (currentTime - screenBinder.lastToggleClickTime >= 1000L) {
                    // Updated only for accepted taps, so the one-second window always counts from
                    // the last tap that did something, not from the last tap seen.
                    screenBinder.lastToggleClickTime = currentTime;
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    VpnStateSnapshot currentSnapshot = AppStateHolder.sharedState.getValue();
                    // A tunnel that is still connecting counts as active, so a tap during startup
                    // sends STOP instead of a second START.
                    boolean activeOrStarting = currentSnapshot.connected || currentSnapshot.connecting;
                    Context hostContext = screenBinder.hostActivity;
                    if (activeOrStarting) {
                        // Stop uses plain startService, while the start path below uses
                        // startForegroundService.
                        Intent intent = new Intent(hostContext, ObneMexService.class).setAction("com.obnemex.app.STOP");
                        Intrinsics.checkNotNullExpressionValue(intent, "setAction(...)");
                        hostContext.startService(intent);
                    } else if (!ActivationRepository.isActivatedNow(hostContext)) {
                        screenBinder.promptActivation();
                    } else {
                        // The system consent dialog must be shown before the first start
                        Intent prepareIntent = VpnService.prepare(hostContext);
                        if (prepareIntent != null) {
                            // The service is not started on this path; the start depends on the
                            // result the binder's launcher receives from the consent screen.
                            screenBinder.vpnPermissionLauncher.launch(prepareIntent);
                        } else {
                            Intent startIntent = new Intent(hostContext, ObneMexService.class).setAction("com.obnemex.app.START");
                            Intrinsics.checkNotNullExpressionValue(startIntent, "setAction(...)");
                            // On Android 8 and later, a service started this way must call
                            // startForeground within the system time limit or it is stopped.
                            ContextCompat.startForegroundService(hostContext, startIntent);
                        }
                    }
                }
                return;
            }
            case 1: {
                Intrinsics.checkNotNullParameter(screenBinder, "this$0");
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                // Only feedback and onboarding; no state is read or changed.
                VpnUiHelper.showOnboarding(screenBinder.hostActivity);
                return;
            }
            case 2: {
                Intrinsics.checkNotNullParameter(screenBinder, "this$0");
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                AppCompatActivity activity = screenBinder.hostActivity;
                // Coroutines launched in this scope are tied to the activity's lifecycle and are
                // cancelled when it is destroyed.
                LifecycleCoroutineScopeImpl scope = (LifecycleCoroutineScopeImpl) LifecycleOwnerKt.getLifecycleScope(activity);
                // Built once and passed to every applier in the sheet, so all groups share the
                // same refresh, update and subscription callbacks.
                VpnControlLambda refreshAction = new VpnControlLambda(screenBinder, 0);
                ServiceActionRunnable updateAction = new ServiceActionRunnable(screenBinder, 0);
                ServiceActionRunnable subscriptionAction = new ServiceActionRunnable(screenBinder, 1);
                // Settings and theme sit in mutable boxes shared with the value providers and
                // appliers, so a new value stored in element is seen by every holder of the box.
                Ref.ObjectRef settingsHolder = new Ref.ObjectRef();
                RelaySettings loadedSettings = VpnUtils.loadSettings(activity);
                settingsHolder.element = loadedSettings;
                Ref.ObjectRef tokensHolder = new Ref.ObjectRef();
                ThemeTokens loadedTheme = NetworkInfoProvider.resolveTheme(activity, loadedSettings);
                tokensHolder.element = loadedTheme;
                Pair sheet = VpnUiHelper.createBottomSheet(activity, loadedTheme);
                BottomSheetDialog dialog = (BottomSheetDialog) sheet.getFirst();
                LinearLayout container = (LinearLayout) sheet.getSecond();
                float density = activity.getResources().getDisplayMetrics().density;
                // Both lists start empty and the same instances go to every addOptionGroup call
                // below, so all groups share them.
                ArrayList refreshCallbacks = new ArrayList<>();
                ArrayList sectionLabels = new ArrayList<>();
                ThemeTokens headerTheme = (ThemeTokens) tokensHolder.element;
                List serverUrls = NetworkUtils.serverUrls;
                // The subtitle shows the version name and the deviceId from the settings loaded
                // when the sheet opened.
                container.addView(VpnUiHelper.buildSectionHeader(activity, headerTheme, "НАСТРОЙКИ И ОФОРМЛЕНИЕ", "Версия " + NetworkUtils.getVersionName(activity) + " • ID " + ((RelaySettings) settingsHolder.element).deviceId));
                LinearLayout appearanceSettingsControl = new LinearLayout(activity);
                appearanceSettingsControl.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams appearanceParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                // Converts dp to pixels and truncates. Example: density 2.75 gives 27.5, stored as
                // 27.
                appearanceParams.bottomMargin = (int) (10 * density);
                appearanceSettingsControl.setLayoutParams(appearanceParams);
                // The preview is drawn from the current settings box and added before the option
                // groups, so it sits above them in the sheet.
                VpnUiHelper.renderThemePreview(appearanceSettingsControl, settingsHolder);
                container.addView(appearanceSettingsControl);
                // Provider and applier indices differ in every group: theme 4/0, accent 0/1,
                // density 1/2, button style 2/3, notification 3/4. A new or reordered group must
                // keep its provider and applier pairs matched the way these lines do.
                VpnUiHelper.addOptionGroup(activity, sectionLabels, container, refreshCallbacks, tokensHolder, density, appearanceSettingsControl, settingsHolder, "ТЕМА (K1)", (List) CollectionsKt.listOf(new Pair[]{new Pair(ThemeMode.OLED_BLACK, "OLED"), new Pair(ThemeMode.GRAPHITE_DARK, "Graphite"), new Pair(ThemeMode.PAPER_LIGHT, "Paper"), new Pair(ThemeMode.SYSTEM_AUTO, "Авто")}), new SettingsValueProvider(settingsHolder, 4), new AppearanceApplier(density, 0, settingsHolder, tokensHolder, activity, scope, refreshAction, sectionLabels, dialog));
                VpnUiHelper.addOptionGroup(activity, sectionLabels, container, refreshCallbacks, tokensHolder, density, appearanceSettingsControl, settingsHolder, "АКЦЕНТ (K1)", (List) CollectionsKt.listOf(new Pair[]{new Pair(AccentPreset.NOTHING_RED, "Red"), new Pair(AccentPreset.MATRIX_GREEN, "Green"), new Pair(AccentPreset.ICE_CYAN, "Cyan"), new Pair(AccentPreset.MONO_INK, "Mono")}), new SettingsValueProvider(settingsHolder, 0), new AppearanceApplier(density, 1, settingsHolder, tokensHolder, activity, scope, refreshAction, sectionLabels, dialog));
                VpnUiHelper.addOptionGroup(activity, sectionLabels, container, refreshCallbacks, tokensHolder, density, appearanceSettingsControl, settingsHolder, "ПЛОТНОСТЬ ГЛАВНОГО ЭКРАНА (K2)", (List) CollectionsKt.listOf(new Pair[]{new Pair(DensityMode.MINIMAL, "Minimal"), new Pair(DensityMode.BALANCED, "Bento"), new Pair(DensityMode.PRO_TELEMETRY, "Pro")}), new SettingsValueProvider(settingsHolder, 1), new AppearanceApplier(density, 2, settingsHolder, tokensHolder, activity, scope, refreshAction, sectionLabels, dialog));
                VpnUiHelper.addOptionGroup(activity, sectionLabels, container, refreshCallbacks, tokensHolder, density, appearanceSettingsControl, settingsHolder, "СТИЛЬ КНОПКИ (K3)", (List) CollectionsKt.listOf(new Pair[]{new Pair(DialStyle.NOTHING_DOT, "Dot"), new Pair(DialStyle.CLASSIC_RING, "Ring"), new Pair(DialStyle.SOLID_PILL, "Pill")}), new SettingsValueProvider(settingsHolder, 2), new AppearanceApplier(density, 3, settingsHolder, tokensHolder, activity, scope, refreshAction, sectionLabels, dialog));
                // The notification group's option values are booleans: FALSE is the variant with
                // action buttons and TRUE is the compact one.
                VpnUiHelper.addOptionGroup(activity, sectionLabels, container, refreshCallbacks, tokensHolder, density, appearanceSettingsControl, settingsHolder, "УВЕДОМЛЕНИЕ ANDROID (K5)", (List) CollectionsKt.listOf(new Pair[]{new Pair(Boolean.FALSE, "С кнопками (Пауза/Узел)"), new Pair(Boolean.TRUE, "Компактное")}), new SettingsValueProvider(settingsHolder, 3), new AppearanceApplier(density, 4, settingsHolder, tokensHolder, activity, scope, refreshAction, sectionLabels, dialog));
                // The label text is fixed when the row is built, so it shows the flag as it was
                // when the sheet opened.
                boolean expertMode = ((RelaySettings) settingsHolder.element).expertMode;
                String expertLabel = expertMode ? "🛠 Режим эксперта: ВКЛ" : "🛠 Режим эксперта: ВЫКЛ";
                // Toggle rows use AppearanceApplyAction index 0 for expert mode and index 1 for
                // the ad filter below.
                container.addView(VpnUiHelper.buildOptionRow(activity, (ThemeTokens) tokensHolder.element, expertLabel, "Инженерные каналы и детальная телеметрия", expertMode, null, new AppearanceApplyAction(density, 0, settingsHolder, tokensHolder, activity, scope, refreshAction, sectionLabels, dialog)));
                boolean adBlockEnabled = ((RelaySettings) settingsHolder.element).adblockEnabled;
                String adBlockLabel = adBlockEnabled ? "🛡 Фильтр рекламы + S6: ВКЛ" : "🛡 Фильтр рекламы + S6: ВЫКЛ";
                container.addView(VpnUiHelper.buildOptionRow(activity, (ThemeTokens) tokensHolder.element, adBlockLabel, "Фильтрация рекламных и телеметрийных доменов", adBlockEnabled, null, new AppearanceApplyAction(density, 1, settingsHolder, tokensHolder, activity, scope, refreshAction, sectionLabels, dialog)));
                // DialogAction pairs a runnable with the dialog; index 0 is used here for
                // subscription and index 1 for the update check.
                container.addView(VpnUiHelper.buildOptionRow(activity, (ThemeTokens) tokensHolder.element, "🔑 Подписка и ключ доступа", "Управление лицензией и статус устройства", false, null, new DialogAction(subscriptionAction, dialog, 0)));
                container.addView(VpnUiHelper.buildOptionRow(activity, (ThemeTokens) tokensHolder.element, "⬆ Проверить обновления", "Текущая версия ".concat(NetworkUtils.getVersionName(activity)), false, null, new DialogAction(updateAction, dialog, 1)));
                // Shown only after every row is in place, so the sheet opens with its full
                // content.
                dialog.show();
                return;
            }
            case 3: {
                Intrinsics.checkNotNullParameter(screenBinder, "this$0");
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                AppCompatActivity activity = screenBinder.hostActivity;
                LifecycleCoroutineScopeImpl scope = (LifecycleCoroutineScopeImpl) LifecycleOwnerKt.getLifecycleScope(activity);
                // Node selection uses variant 4 of the control lambda; probe rows and the
                // recalibrate card both use ServiceActionRunnable variant 3.
                VpnControlLambda nodeSelectAction = new VpnControlLambda(screenBinder, 4);
                ServiceActionRunnable probeAction = new ServiceActionRunnable(screenBinder, 3);
                RelaySettings settings = VpnUtils.loadSettings(activity);
                ThemeTokens theme = NetworkInfoProvider.resolveTheme(activity, settings);
                // Read once; the node and channel rows below show state at the time the sheet
                // opened and do not refresh.
                VpnStateSnapshot snapshot = AppStateHolder.sharedState.getValue();
                Pair sheet = VpnUiHelper.createBottomSheet(activity, theme);
                BottomSheetDialog dialog = (BottomSheetDialog) sheet.getFirst();
                LinearLayout container = (LinearLayout) sheet.getSecond();
                float density = activity.getResources().getDisplayMetrics().density;
                container.addView(VpnUiHelper.buildSectionHeader(activity, theme, "ВЫБОР СЕРВЕРА", "🛡️ Защита и шифрование канала активны • выберите узел или Автовыбор"));
                String selectedNode = settings.pinnedServer;
                // The auto row is selected and badged only when no server is pinned; choosing it
                // goes through ModeChangeAction with mode 2.
                container.addView(VpnUiHelper.buildOptionRow(activity, theme, "⚡ Автовыбор (Рекомендуется)", "Умный баланс Wi-Fi / LTE для стабильного подключения", selectedNode == null, selectedNode == null ? "АКТИВЕН" : null, new ModeChangeAction(2, nodeSelectAction, dialog)));
                // Only these five node ids are listed, in this order; summaries for any other id
                // are ignored.
                List nodeIds = CollectionsKt.listOf(new String[]{"hel2", "hel1", "prg", "yc", "msk"});
                Iterable summaries = snapshot.nodeSummaries;
                // collectionSizeOrDefault falls back to 10 when the Iterable is not a Collection,
                // and the capacity is never below 16. Example: 5 summaries give a mapCapacity of
                // 7, which is raised to 16.
                int expectedSize = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(summaries, 10));
                int initialCapacity = expectedSize < 16 ? 16 : expectedSize;
                LinkedHashMap summaryMap = new LinkedHashMap<>(initialCapacity);
                for (Object summary : summaries) {
                    // If two summaries share a nodeId, the later one replaces the earlier.
                    summaryMap.put(((ServerNodeSummary) summary).nodeId, summary);
                }
                for (String nodeId : (List<String>) nodeIds) {
                    Pair nodeDescription = VpnUtils.describeNode(nodeId);
                    String nodeFlag = (String) nodeDescription.getFirst();
                    String nodeName = (String) nodeDescription.getSecond();
                    ServerNodeSummary serverSummary = (ServerNodeSummary) summaryMap.get(nodeId);
                    String badgeState;
                    // A node with no summary, or with a null badge, shows the green badge by
                    // default; the label below falls back the same way.
                    if (serverSummary == null || (badgeState = serverSummary.badge) == null) {
                        badgeState = "🟢";
                    }
                    String statusLabel;
                    if (serverSummary == null || (statusLabel = serverSummary.label) == null) {
                        statusLabel = "Доступно";
                    }
                    String rttDisplay;
                    // Latency is shown only when it is positive. Example: rttMs 42 gives " •
                    // 42ms"; 0 or no summary gives an empty string.
                    if ((serverSummary != null ? serverSummary.rttMs : 0L) > 0L) {
                        Intrinsics.checkNotNull(serverSummary);
                        rttDisplay = " • " + serverSummary.rttMs + "ms";
                    } else {
                        rttDisplay = "";
                    }
                    // The app count is always shown against a fixed denominator of 5, and only
                    // when a summary exists.
                    String countText = serverSummary != null ? " • " + serverSummary.appOkCount + "/5 прил." : "";
                    // Only the node id "yc" gets the alternative engine label.
                    String engineState = nodeId.equals("yc") ? "🛡️ Резерв LTE / AI" : "🛡️ Защищённый канал";
                    // The row is selected when the pinned server equals this id; areEqual is
                    // null-safe, so with nothing pinned no node row is selected.
                    container.addView(VpnUiHelper.buildOptionRow(activity, theme, nodeFlag + " " + nodeName, badgeState + " " + statusLabel + rttDisplay + countText, Intrinsics.areEqual(selectedNode, nodeId), engineState, new DialogChoiceAction(nodeSelectAction, nodeId, dialog, 0)));
                }
                boolean expertMode = settings.expertMode;
                int secondaryColor = theme.textSecondary;
                // Individual probe channels are only listed in expert mode
                if (expertMode) {
                    List results = snapshot.results;
                    if (!results.isEmpty()) {
                        TextView channelsTitle = new TextView(activity);
                        // The title counts every result, but only the first 12 get rows. Example:
                        // 20 results give the title "(20)" and 12 rows.
                        channelsTitle.setText("ИНЖЕНЕРНЫЕ КАНАЛЫ (" + results.size() + ")");
                        channelsTitle.setTextSize(11.0f);
                        channelsTitle.setTypeface(Typeface.MONOSPACE);
                        channelsTitle.setTextColor(secondaryColor);
                        channelsTitle.setPadding(0, (int) (8 * density), 0, (int) (6 * density));
                        container.addView(channelsTitle);
                        for (ProbeResult probeResult : (List<ProbeResult>) CollectionsKt.take(results, 12)) {
                            String prefix = probeResult.ok ? "🟢" : "🔴";
                            String tag = probeResult.tag;
                            String title = prefix + " " + tag;
                            // Formatted with the device's default locale, so the decimal separator
                            // follows it, unlike the Locale.US formatting in the services sheet.
                            String speed = String.format("%.1f", probeResult.throughputMbps);
                            // A channel row is highlighted when its tag matches the snapshot's
                            // active tag; tapping any row runs the same probe action through
                            // DialogAction index 2.
                            container.addView(VpnUiHelper.buildOptionRow(activity, theme, title, probeResult.protocol + " • " + speed + " Мбит/с • " + probeResult.ttfbMs + "ms", Intrinsics.areEqual(tag, snapshot.activeTag), null, new DialogAction(probeAction, dialog, 2)));
                        }
                    }
                }
                LinearLayout probeCard = new LinearLayout(activity);
                probeCard.setOrientation(LinearLayout.VERTICAL);
                int horizontalPadding = (int) (14 * density);
                int verticalPadding = (int) (12 * density);
                probeCard.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                // The 8 dp bottom margin is kept in cardGap and used again as the progress bar's
                // top margin.
                int cardGap = cardParams.bottomMargin = (int) (8 * density);
                probeCard.setLayoutParams(cardParams);
                NetworkInfoProvider.applyCardBackground(probeCard, theme, false, 16.0f);
                LinearLayout headerRow = new LinearLayout(activity);
                headerRow.setOrientation(LinearLayout.HORIZONTAL);
                headerRow.setGravity(Gravity.CENTER_VERTICAL);
                headerRow.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                TextView headerTitle = new TextView(activity);
                headerTitle.setText("🔄 Перезамерить все каналы");
                headerTitle.setTextSize(13.5f);
                headerTitle.setTypeface(null, Typeface.BOLD);
                headerTitle.setTextColor(theme.textPrimary);
                // Zero width with weight 1 makes the title take the leftover space, pushing the
                // status text to the right edge.
                headerTitle.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f));
                TextView statusText = new TextView(activity);
                statusText.setText("");
                statusText.setTextSize(11.0f);
                statusText.setTypeface(Typeface.MONOSPACE);
                statusText.setTextColor(secondaryColor);
                // Starts hidden and empty; the initial render and the poll job below decide when
                // it is shown.
                statusText.setVisibility(View.GONE);
                headerRow.addView(headerTitle);
                headerRow.addView(statusText);
                probeCard.addView(headerRow);
                TextView infoText = new TextView(activity);
                infoText.setText("Найти самый быстрый узел для текущей сети");
                infoText.setTextSize(11.5f);
                infoText.setTextColor(secondaryColor);
                infoText.setPadding(0, (int) (3 * density), 0, 0);
                probeCard.addView(infoText);
                LinearLayout progressRow = new LinearLayout(activity);
                progressRow.setOrientation(LinearLayout.HORIZONTAL);
                int barHeight = (int) (6 * density);
                // Keeps the bar at least 4 px tall. Example: density 0.5 gives 3 px, raised to 4.
                int progressHeight = barHeight < 4 ? 4 : barHeight;
                LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(MATCH_PARENT, progressHeight);
                progressParams.topMargin = cardGap;
                progressRow.setLayoutParams(progressParams);
                int borderColor = theme.border;
                progressRow.setBackground(NetworkInfoProvider.roundedDrawable(borderColor, borderColor, 99.0f, density, 0.0f));
                progressRow.setVisibility(View.GONE);
                View progressFill = new View(activity);
                // Both parts have zero width and are sized only by their weights; with weight 0
                // for the fill and 1 for the rest, the bar starts empty.
                progressFill.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, 0.0f));
                int accentColor = theme.accent;
                progressFill.setBackground(NetworkInfoProvider.roundedDrawable(accentColor, accentColor, 99.0f, density, 0.0f));
                View progressRest = new View(activity);
                progressRest.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.0f));
                progressRow.addView(progressFill);
                progressRow.addView(progressRest);
                probeCard.addView(progressRow);
                // These flags and the hide-job holder are the same objects given to the click
                // listener, the initial render and the poll job. They must not be recreated
                // separately for each one.
                Ref.BooleanRef probeTriggered = new Ref.BooleanRef();
                Ref.BooleanRef calibrationRunning = new Ref.BooleanRef();
                Ref.ObjectRef hideJobHolder = new Ref.ObjectRef();
                // The click listener gets the probeTriggered flag and the probe action, but not
                // calibrationRunning or the hide-job holder.
                probeCard.setOnClickListener(new ForceProbeClickListener(probeCard, probeTriggered, headerTitle, statusText, theme, progressRow, progressFill, progressRest, probeAction));
                // Renders the card once from the opening snapshot before any polling, so it is
                // correct on first display.
                VpnUiHelper.updateRecalibrateButton(calibrationRunning, hideJobHolder, probeCard, headerTitle, statusText, theme, infoText, progressRow, progressFill, progressRest, probeTriggered, scope, snapshot);
                container.addView(probeCard);
                // Keeps the probe card in sync with the state until the sheet is dismissed
                Job pollJob = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (pollScope, continuation) -> new LayoutUpdateJob(calibrationRunning, hideJobHolder, probeCard, headerTitle, statusText, theme, infoText, progressRow, progressFill, progressRest, probeTriggered, scope).run(continuation));
                // The dismiss listener receives both the hide-job holder and the poll job started
                // above.
                dialog.setOnDismissListener(new ResetOnDismissListener(hideJobHolder, pollJob));
                dialog.show();
                return;
            }
            case 4: {
                Intrinsics.checkNotNullParameter(screenBinder, "this$0");
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                AppCompatActivity activity = screenBinder.hostActivity;
                LifecycleCoroutineScopeImpl scope = (LifecycleCoroutineScopeImpl) LifecycleOwnerKt.getLifecycleScope(activity);
                // Route changes, the app picker and both exclusion rows all share variant 1 of the
                // control lambda.
                VpnControlLambda routeAction = new VpnControlLambda(screenBinder, 1);
                RelaySettings settings = VpnUtils.loadSettings(activity);
                ThemeTokens theme = NetworkInfoProvider.resolveTheme(activity, settings);
                Pair sheet = VpnUiHelper.createBottomSheet(activity, theme);
                BottomSheetDialog dialog = (BottomSheetDialog) sheet.getFirst();
                LinearLayout container = (LinearLayout) sheet.getSecond();
                container.addView(VpnUiHelper.buildSectionHeader(activity, theme, "МАРШРУТ И ПРИЛОЖЕНИЯ", "Выберите, какие сайты и приложения идут через VPN"));
                // Each Triple holds a mode, its title and its subtitle, and the rows appear in
                // this order.
                Triple[] choices = new Triple[]{new Triple(RoutingMode.SMART_RU, "🇷🇺 Умный РФ (Рекомендуется)", "Банки, Госуслуги и РФ-сайты напрямую; зарубеж — через VPN"), new Triple(RoutingMode.GLOBAL_VPN, "🌍 Весь трафик", "100% трафика через туннель — полная смена IP"), new Triple(RoutingMode.SELECTED_APPS, "🎯 Только выбранные", "Через VPN идут только отмеченные приложения")};
                for (Triple choice : CollectionsKt.listOf(choices)) {
                    RoutingMode mode = (RoutingMode) choice.getFirst();
                    String title = (String) choice.getSecond();
                    String subtitle = (String) choice.getThird();
                    RoutingMode currentMode = settings.routingMode;
                    // Enum constants are compared by identity; only the current mode gets the
                    // selected state and badge.
                    container.addView(VpnUiHelper.buildOptionRow(activity, theme, title, subtitle, currentMode == mode, currentMode == mode ? "ВЫБРАНО" : null, new DialogChoiceAction(routeAction, mode, dialog, 1)));
                }
                // The counts come from the settings loaded when the sheet opened and do not change
                // while it is open.
                container.addView(VpnUiHelper.buildOptionRow(activity, theme, "📱 Приложения (Split-Tunneling)", "Исключено: " + settings.excludedPackages.size() + " • Выбрано: " + settings.selectedPackages.size(), false, null, new AppPickerSheetAction(dialog, activity, scope, settings, routeAction)));
                // This row and the next use the two ExclusionActions constructors with different
                // argument orders (activity first versus dialog first); the order picks the
                // overload and so the behavior.
                container.addView(VpnUiHelper.buildOptionRow(activity, theme, "🏦 Исключить банки РФ в 1 нажатие", "Сбер, Тинькофф, Альфа, ВТБ, Госуслуги, Ozon, WB пойдут напрямую", false, null, new ExclusionActions(activity, routeAction, dialog)));
                container.addView(VpnUiHelper.buildOptionRow(activity, theme, "🌐 Не открывается сайт? (+" + settings.customVpnDomains.size() + ")", "Добавить домен принудительно через VPN", false, null, new ExclusionActions(dialog, activity, routeAction)));
                dialog.show();
                return;
            }
            case 5: {
                Intrinsics.checkNotNullParameter(screenBinder, "this$0");
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                AppCompatActivity activity = screenBinder.hostActivity;
                LifecycleOwnerKt.getLifecycleScope(activity);
                // Self-heal, pause and diagnostics callbacks are built before the sheet and
                // captured by their rows below.
                ServiceActionRunnable healAction = new ServiceActionRunnable(screenBinder, 2);
                VpnControlLambda pauseAction = new VpnControlLambda(screenBinder, 2);
                VpnControlLambda diagnosticsAction = new VpnControlLambda(screenBinder, 3);
                ThemeTokens theme = NetworkInfoProvider.resolveTheme(activity, VpnUtils.loadSettings(activity));
                VpnStateSnapshot snapshot = AppStateHolder.sharedState.getValue();
                Pair sheet = VpnUiHelper.createBottomSheet(activity, theme);
                BottomSheetDialog dialog = (BottomSheetDialog) sheet.getFirst();
                LinearLayout container = (LinearLayout) sheet.getSecond();
                float density = activity.getResources().getDisplayMetrics().density;
                container.addView(VpnUiHelper.buildSectionHeader(activity, theme, "СОСТОЯНИЕ СЕРВИСОВ", "Живая скорость и активный узел по каждому сервису"));
                Intrinsics.checkNotNullParameter(snapshot, "snapshot");
                String activeTag = snapshot.activeTag;
                String tagLabel = VpnUtils.describeTag(activeTag);
                // The tunnel counts as connected only when the snapshot says so and the active tag
                // is not blank. Example: connected true with a tag of spaces counts as
                // disconnected.
                boolean connected = snapshot.connected && !StringsKt.isBlank(activeTag);
                double activeMbps = snapshot.activeMbps;
                // Example: 20 Mbps gives "4K", 7.2 gives "1080p", 3 gives "720p", and 0 or less
                // gives a dash.
                String quality = activeMbps >= 15.0 ? "4K" : activeMbps >= 5.0 ? "1080p" : activeMbps > 0.0 ? "720p" : "—";
                String youtubeDetail;
                if (connected && activeMbps > 0.0) {
                    // Locale.US keeps a dot separator. Example: 7.25 gives "7.2" or "7.3"
                    // depending on how the value is stored, followed by " Мбит/с (1080p) • " and
                    // the tag label.
                    youtubeDetail = String.format(Locale.US, "%.1f", activeMbps) + " Мбит/с (" + quality + ") • " + tagLabel;
                } else {
                    // Connected with no measured speed shows OK with the tag; disconnected shows
                    // the off text.
                    youtubeDetail = connected ? "\u041e\u041a • " + tagLabel : "Отключено";
                }
                NetworkEnvInfo networkEnv = snapshot.networkEnv;
                String aiRoute;
                // On mobile data, AI traffic is reported through the reserve node unless it is already active
                if (networkEnv.isCellular() && !VpnUtils.nodeIdFromTag(activeTag).equals("yc")) {
                    aiRoute = "🇷🇺 Резерв LTE (YC)";
                } else {
                    aiRoute = tagLabel;
                }
                // All rows get the same activeMbps; only their titles, ok flags, routes and detail
                // strings differ.
                ServiceHealthRow youtubeRow = new ServiceHealthRow("youtube", "YouTube", connected, activeMbps, tagLabel, youtubeDetail);
                long activePingMs = snapshot.activePingMs;
                String telegramDetail;
                if (connected) {
                    telegramDetail = "\u041e\u041a (" + activePingMs + "ms) • " + tagLabel;
                } else {
                    telegramDetail = "Отключено";
                }
                ServiceHealthRow telegramRow = new ServiceHealthRow("telegram", "Telegram", connected, activeMbps, tagLabel, telegramDetail);
                String aiDetail = connected ? "\u041e\u041a • " + aiRoute : "Отключено";
                ServiceHealthRow aiRow = new ServiceHealthRow("ai", "Instagram / AI", connected, activeMbps, aiRoute, aiDetail);
                // The network row's ok flag depends only on the transport type not being
                // "offline", so it can be green while the tunnel is down.
                boolean online = !Intrinsics.areEqual(networkEnv.transportType, "offline");
                String networkDetail = networkEnv.describe();
                ServiceHealthRow internetRow = new ServiceHealthRow("internet", "Интернет", online, activeMbps, tagLabel, networkDetail);
                String serverDetail = connected ? tagLabel + " • " + activePingMs + "ms" : "Не подключено";
                // The five rows appear in the order of this list, with the server row built inline
                // as the last one.
                for (ServiceHealthRow healthRow : CollectionsKt.listOf(new ServiceHealthRow[]{youtubeRow, telegramRow, aiRow, internetRow, new ServiceHealthRow("server", "Сервер", connected, activeMbps, tagLabel, serverDetail)})) {
                    boolean ok = healthRow.ok;
                    String badge = ok ? "🟢 OK" : "⚪ —";
                    // A fresh EmptySelectionAction is made for every row, so status rows are not
                    // wired to any of the sheet's callbacks.
                    EmptySelectionAction noAction = new EmptySelectionAction();
                    // The ok flag also drives the row's selected state, so healthy services are
                    // shown highlighted.
                    container.addView(VpnUiHelper.buildOptionRow(activity, theme, healthRow.title, healthRow.detail, ok, badge, noAction));
                }
                // The self-heal row uses DialogAction index 3 with the heal runnable.
                container.addView(VpnUiHelper.buildOptionRow(activity, theme, "🩺 Починить (L1–L3 Self-Heal)", "Сброс зависших сокетов, очистка DNS и переключение узла", false, "1-TAP", new DialogAction(healAction, dialog, 3)));
                LinearLayout pauseRow = new LinearLayout(activity);
                pauseRow.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams pauseRowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                int spacing = (int) (8 * density);
                pauseRowParams.bottomMargin = spacing;
                pauseRow.setLayoutParams(pauseRowParams);
                // Three pause lengths in minutes, each becoming one equal-width button in a
                // horizontal row.
                for (Number number : CollectionsKt.<Number>listOf(new Integer[]{5, 15, 60})) {
                    int minutes = number.intValue();
                    TextView pauseButton = new TextView(activity);
                    pauseButton.setText("Пауза " + minutes + "м");
                    pauseButton.setTextSize(12.0f);
                    pauseButton.setTypeface(Typeface.MONOSPACE);
                    pauseButton.setGravity(Gravity.CENTER);
                    pauseButton.setTextColor(theme.textPrimary);
                    int verticalPadding = (int) (11 * density);
                    pauseButton.setPadding(spacing, verticalPadding, spacing, verticalPadding);
                    ViewGroup.MarginLayoutParams buttonParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f);
                    // No gap after the last button
                    if (minutes != 60) {
                        buttonParams.setMarginEnd((int) (6 * density));
                    }
                    pauseButton.setLayoutParams(buttonParams);
                    NetworkInfoProvider.applyCardBackground(pauseButton, theme, false, 12.0f);
                    // Each button captures its own minute count and the dialog along with the
                    // shared pause action.
                    pauseButton.setOnClickListener(new PauseMinutesClickListener(pauseAction, minutes, dialog));
                    pauseRow.addView(pauseButton);
                }
                container.addView(pauseRow);
                // This DialogChoiceAction overload receives the opening snapshot, so diagnostics
                // start from the state captured when the sheet opened.
                container.addView(VpnUiHelper.buildOptionRow(activity, theme, "📡 Запустить 1-клик диагностику", "Проверить все узлы и отправить анонимный отчёт", false, null, new DialogChoiceAction(snapshot, diagnosticsAction, dialog)));
                dialog.show();
                return;
            }
            default:
                // Any action index without its own branch falls here and only prompts activation,
                // with no haptic feedback.
                Intrinsics.checkNotNullParameter(screenBinder, "this$0");
                screenBinder.promptActivation();
                return;
        }
    }
}
