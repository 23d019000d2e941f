/*
 * Drives the main VPN screen. It keeps references to the screen's views, recolours them from a
 * theme resolved out of RelaySettings, picks at most one status banner, and builds an activation
 * bottom sheet on demand. The view fields start null, and the host must assign them before
 * applySettings or updateBanner run; almost every read goes through a check that throws an
 * uninitialized-property exception naming the field. applySettings stores both the settings and
 * the resolved ThemeTokens. promptActivation reads and writes activation preferences and passes
 * the entered key, the dialog and the activity's lifecycle scope to the click listeners that
 * perform activation.
 */
package com.obnemex.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.LifecycleCoroutineScopeImpl;
import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import store.PrefStore;

import java.util.Set;
import java.util.UUID;

import app.vpn.util.VpnUtils;

/**
 * Holds the host activity and the screen's state between calls. The same instance is passed to the
 * banner and activation listeners so that they can reach back into it.
 */
public final class MainScreenBinder {
    /**
     * Theme resolved by the most recent applySettings call. It stays null until the first call.
     */
    public ThemeTokens themeTokens;
    public final AppCompatActivity hostActivity;
    /**
     * When non-null, updateBanner shows the update banner ahead of every other banner and hands
     * this release to the banner's click listener.
     */
    public ReleaseInfo updateInfo;
    public final ActivityResultLauncher vpnPermissionLauncher;
    /**
     * Default settings until applySettings stores the real ones; code
     * reading settings before that sees these values.
     */
    public RelaySettings settings = new RelaySettings();
    public String installedApkSha256;
    public long sessionStartMillis = 0;
    public int statusDotColor = 0;
    public long lastToggleClickTime = 0;
    /**
     * Each view field from here down starts null. applySettings and updateBanner throw at the
     * first one they read that is still unassigned, so the host must bind all of them first.
     */
    public View rootContainer;
    public TextView txtBrandWordmark;
    public TextView txtStatusTitle;
    public TextView txtLiveStrip;
    public TextView txtNetChip;
    public TextView txtDaysBadge;
    public TextView bannerPrioritySlot;
    public TextView btnHelp;
    public ImageButton btnSettings;
    public NothingPowerDialView dialPower;
    public DotMatrixTextView dotSessionTimer;
    public NothingSparklineView sparklineChart;
    public LinearLayout rowProTelemetry;
    public TextView txtTelemetryMeta;
    public View dotTopStatus;
    public LinearLayout actionDeck;
    public LinearLayout cardServerCapsule;
    public TextView txtServerCapsuleTitle;
    public TextView txtServerCapsuleArrow;
    public LinearLayout cardBentoRoute;
    public TextView txtBentoRouteLabel;
    public TextView txtBentoRouteValue;
    public LinearLayout cardBentoHealth;
    public TextView txtBentoHealthLabel;
    public TextView txtBentoHealthValue;

    /**
     * All three arguments must be non-null, or the checks throw before anything is stored.
     */
    public MainScreenBinder(AppCompatActivity activity, ActivityResultLauncher vpnPermissionLauncher, ActivityResultLauncher notifPermissionLauncher) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(vpnPermissionLauncher, "vpnPermissionLauncher");
        Intrinsics.checkNotNullParameter(notifPermissionLauncher, "notifPermissionLauncher");
        this.hostActivity = activity;
        this.vpnPermissionLauncher = vpnPermissionLauncher;
    }

    // Shows the most urgent banner: update first, then expiring subscription, then captive portal.
    public static final void updateBanner(MainScreenBinder binder, VpnStateSnapshot vpnStateSnapshot, ThemeTokens themeTokens) {
        // Every banner uses this primary text colour. The banners differ only in text, pill style
        // and click action.
        ReleaseInfo releaseInfo = binder.updateInfo;
        int textColor = themeTokens.textPrimary;
        // Highest priority: a pending release overrides the expiry and captive-portal states, even
        // when those are also set.
        if (releaseInfo != null) {
            View visibleSlot = binder.bannerPrioritySlot;
            if (visibleSlot == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bannerPrioritySlot");
                throw null;
            }
            visibleSlot.setVisibility(View.VISIBLE);
            TextView textSlot = binder.bannerPrioritySlot;
            if (textSlot == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bannerPrioritySlot");
                throw null;
            }
            // The version shown comes straight from versionName. For example, a release with
            // versionName "2.1" produces the text "...v2.1 готово...".
            textSlot.setText("⬆ Обновление v" + releaseInfo.versionName + " готово • Установить →");
            TextView pillSlot = binder.bannerPrioritySlot;
            if (pillSlot == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bannerPrioritySlot");
                throw null;
            }
            // The update banner and the expiry banner pass true here, as applySettings does for
            // the days badge. The captive-portal banner passes false, as the help and network
            // chips do.
            NetworkInfoProvider.applyPillBackground(pillSlot, themeTokens, true);
            TextView colorSlot = binder.bannerPrioritySlot;
            if (colorSlot == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bannerPrioritySlot");
                throw null;
            }
            colorSlot.setTextColor(textColor);
            View clickSlot = binder.bannerPrioritySlot;
            if (clickSlot == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bannerPrioritySlot");
                throw null;
            }
            // The listener captures this release and the snapshot as they are now, so it keeps
            // acting on them even if updateInfo changes later.
            clickSlot.setOnClickListener(new UpdateBannerClickListener(binder, releaseInfo, vpnStateSnapshot));
            return;
        }
        // Only whether expiryWarningHours is null matters. Its value is never read, and the banner
        // text stays the same whatever it holds.
        if (vpnStateSnapshot.expiryWarningHours != null) {
            View visibleSlot = binder.bannerPrioritySlot;
            if (visibleSlot == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bannerPrioritySlot");
                throw null;
            }
            visibleSlot.setVisibility(View.VISIBLE);
            TextView textSlot = binder.bannerPrioritySlot;
            if (textSlot == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bannerPrioritySlot");
                throw null;
            }
            textSlot.setText("⏳ Подписка истекает < 24ч • Продлить →");
            TextView pillSlot = binder.bannerPrioritySlot;
            if (pillSlot == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bannerPrioritySlot");
                throw null;
            }
            NetworkInfoProvider.applyPillBackground(pillSlot, themeTokens, true);
            TextView colorSlot = binder.bannerPrioritySlot;
            if (colorSlot == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bannerPrioritySlot");
                throw null;
            }
            colorSlot.setTextColor(textColor);
            View clickSlot = binder.bannerPrioritySlot;
            if (clickSlot == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bannerPrioritySlot");
                throw null;
            }
            // Tapping this banner runs the binder's action 6 through the shared action listener.
            clickSlot.setOnClickListener(new VpnActionClickListener(binder, 6));
            return;
        }
        // Lowest priority: this banner is shown only when there is no release and no expiry
        // warning.
        if (vpnStateSnapshot.captivePortalActive) {
            View visibleSlot = binder.bannerPrioritySlot;
            if (visibleSlot == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bannerPrioritySlot");
                throw null;
            }
            visibleSlot.setVisibility(View.VISIBLE);
            TextView textSlot = binder.bannerPrioritySlot;
            if (textSlot == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bannerPrioritySlot");
                throw null;
            }
            textSlot.setText("📶 Портал Wi-Fi — VPN на паузе до входа");
            TextView pillSlot = binder.bannerPrioritySlot;
            if (pillSlot == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bannerPrioritySlot");
                throw null;
            }
            NetworkInfoProvider.applyPillBackground(pillSlot, themeTokens, false);
            TextView colorSlot = binder.bannerPrioritySlot;
            if (colorSlot == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bannerPrioritySlot");
                throw null;
            }
            colorSlot.setTextColor(textColor);
            View clickSlot = binder.bannerPrioritySlot;
            if (clickSlot == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bannerPrioritySlot");
                throw null;
            }
            // The slot is shared by all banners. Clearing the listener stops a tap on this
            // informational banner from firing the update or renewal action left by an earlier
            // call.
            clickSlot.setOnClickListener(null);
            return;
        }
        // No condition holds, so the slot is hidden. Its old text and listener stay in place but
        // cannot be seen or tapped.
        View hiddenSlot = binder.bannerPrioritySlot;
        if (hiddenSlot != null) {
            hiddenSlot.setVisibility(View.GONE);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("bannerPrioritySlot");
            throw null;
        }
    }

    /**
     * Stores the settings and the resolved theme, then recolours every bound view. It resets
     * statusDotColor to 0 on every call, and throws at the first view field that is still unbound.
     */
    public final void applySettings(RelaySettings settings) {
        Intrinsics.checkNotNullParameter(settings, "settings");
        this.settings = settings;
        // The settings are stored and the theme is resolved before any view is touched. Both
        // fields are therefore updated even if a later unbound view makes this call throw.
        AppCompatActivity activity = this.hostActivity;
        ThemeTokens themeTokens = NetworkInfoProvider.resolveTheme(activity, settings);
        this.themeTokens = themeTokens;
        this.statusDotColor = 0;
        // The bars are made transparent with contrast enforcement off, so the root background
        // drawn below shows through them unaltered.
        Window window = activity.getWindow();
        Intrinsics.checkNotNullExpressionValue(window, "getWindow(...)");
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.setNavigationBarContrastEnforced(false);
        window.setStatusBarContrastEnforced(false);
        View decorView = window.getDecorView();
        // On a light theme, the light-appearance flags switch the bar icons to dark, keeping them
        // visible over the light background behind the transparent bars.
        WindowInsetsControllerCompat viewInsetsController = new WindowInsetsControllerCompat(window, decorView);
        boolean isLight = themeTokens.isLight;
        viewInsetsController.setAppearanceLightStatusBars(isLight);
        viewInsetsController.setAppearanceLightNavigationBars(isLight);
        View root = this.rootContainer;
        if (root == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootContainer");
            throw null;
        }
        root.setBackgroundColor(themeTokens.background);
        TextView wordmark = this.txtBrandWordmark;
        if (wordmark == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtBrandWordmark");
            throw null;
        }
        int textPrimary = themeTokens.textPrimary;
        wordmark.setTextColor(textPrimary);
        TextView statusTitle = this.txtStatusTitle;
        if (statusTitle == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtStatusTitle");
            throw null;
        }
        statusTitle.setTextColor(textPrimary);
        TextView liveStrip = this.txtLiveStrip;
        if (liveStrip == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtLiveStrip");
            throw null;
        }
        int textSecondary = themeTokens.textSecondary;
        liveStrip.setTextColor(textSecondary);
        TextView netChip = this.txtNetChip;
        if (netChip == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtNetChip");
            throw null;
        }
        // The network chip and the help and settings buttons get the non-highlighted pill style
        // (false). The days badge gets the highlighted style (true) and the accent text colour.
        NetworkInfoProvider.applyPillBackground(netChip, themeTokens, false);
        TextView netChipText = this.txtNetChip;
        if (netChipText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtNetChip");
            throw null;
        }
        netChipText.setTextColor(textSecondary);
        TextView daysBadge = this.txtDaysBadge;
        if (daysBadge == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtDaysBadge");
            throw null;
        }
        NetworkInfoProvider.applyPillBackground(daysBadge, themeTokens, true);
        TextView daysBadgeText = this.txtDaysBadge;
        if (daysBadgeText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtDaysBadge");
            throw null;
        }
        int accent = themeTokens.accent;
        daysBadgeText.setTextColor(accent);
        TextView help = this.btnHelp;
        if (help == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnHelp");
            throw null;
        }
        NetworkInfoProvider.applyPillBackground(help, themeTokens, false);
        TextView helpText = this.btnHelp;
        if (helpText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnHelp");
            throw null;
        }
        helpText.setTextColor(textPrimary);
        ImageButton settingsButton = this.btnSettings;
        if (settingsButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnSettings");
            throw null;
        }
        NetworkInfoProvider.applyPillBackground(settingsButton, themeTokens, false);
        ImageButton settingsIcon = this.btnSettings;
        if (settingsIcon == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnSettings");
            throw null;
        }
        // The settings button is an icon, so it is tinted with a colour filter rather than a text
        // colour.
        settingsIcon.setColorFilter(textPrimary);
        NothingPowerDialView dial = this.dialPower;
        if (dial == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dialPower");
            throw null;
        }
        // The dial takes three inputs: its style comes from the settings, and its accent and light
        // flag come from the theme.
        dial.setDialStyle(settings.dialStyle);
        NothingPowerDialView dialForAccent = this.dialPower;
        if (dialForAccent == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dialPower");
            throw null;
        }
        dialForAccent.setAccentColor(accent);
        NothingPowerDialView dialForTheme = this.dialPower;
        if (dialForTheme == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dialPower");
            throw null;
        }
        dialForTheme.setLightTheme(isLight);
        LinearLayout serverCapsule = this.cardServerCapsule;
        if (serverCapsule == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cardServerCapsule");
            throw null;
        }
        // The cards share one background helper. Only the final float differs: 16 for the server
        // capsule, 18 for both bento cards and 14 for the telemetry row.
        NetworkInfoProvider.applyCardBackground(serverCapsule, themeTokens, false, 16.0f);
        TextView serverCapsuleTitle = this.txtServerCapsuleTitle;
        if (serverCapsuleTitle == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtServerCapsuleTitle");
            throw null;
        }
        serverCapsuleTitle.setTextColor(textPrimary);
        TextView serverCapsuleArrow = this.txtServerCapsuleArrow;
        if (serverCapsuleArrow == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtServerCapsuleArrow");
            throw null;
        }
        serverCapsuleArrow.setTextColor(textSecondary);
        LinearLayout bentoRoute = this.cardBentoRoute;
        if (bentoRoute == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cardBentoRoute");
            throw null;
        }
        NetworkInfoProvider.applyCardBackground(bentoRoute, themeTokens, false, 18.0f);
        TextView bentoRouteLabel = this.txtBentoRouteLabel;
        if (bentoRouteLabel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtBentoRouteLabel");
            throw null;
        }
        bentoRouteLabel.setTextColor(textSecondary);
        TextView bentoRouteValue = this.txtBentoRouteValue;
        if (bentoRouteValue == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtBentoRouteValue");
            throw null;
        }
        bentoRouteValue.setTextColor(textPrimary);
        LinearLayout bentoHealth = this.cardBentoHealth;
        if (bentoHealth == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cardBentoHealth");
            throw null;
        }
        NetworkInfoProvider.applyCardBackground(bentoHealth, themeTokens, false, 18.0f);
        TextView bentoHealthLabel = this.txtBentoHealthLabel;
        if (bentoHealthLabel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtBentoHealthLabel");
            throw null;
        }
        bentoHealthLabel.setTextColor(textSecondary);
        TextView bentoHealthValue = this.txtBentoHealthValue;
        if (bentoHealthValue == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtBentoHealthValue");
            throw null;
        }
        bentoHealthValue.setTextColor(textPrimary);
        LinearLayout telemetryRow = this.rowProTelemetry;
        if (telemetryRow == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rowProTelemetry");
            throw null;
        }
        NetworkInfoProvider.applyCardBackground(telemetryRow, themeTokens, false, 14.0f);
        TextView telemetryMeta = this.txtTelemetryMeta;
        if (telemetryMeta == null) {
            Intrinsics.throwUninitializedPropertyAccessException("txtTelemetryMeta");
            throw null;
        }
        telemetryMeta.setTextColor(textSecondary);
        // The dot-matrix timer and the sparkline take the theme's text colours too, so they stay
        // readable on the light palette.
        DotMatrixTextView timer = this.dotSessionTimer;
        // Unlike the views above, dotSessionTimer and sparklineChart are read without the
        // unassigned check, so they must also be bound before this call.
        timer.setActiveColor(textPrimary);
        // The inactive dots use a blend of the primary text colour and the background at factor
        // 0.12.
        timer.setInactiveColor(NetworkInfoProvider.blendColors(0.12f, textPrimary, themeTokens.background));
        NothingSparklineView sparkline = this.sparklineChart;
        sparkline.activePaint.setColor(textPrimary);
        sparkline.emptyPaint.setColor(themeTokens.border);
        sparkline.peakPaint.setColor(accent);
        // The sparkline's Paint objects were changed directly, which does not schedule a redraw on
        // its own. invalidate makes the new colours appear.
        sparkline.invalidate();
        // Density mode picks what is visible. Ordinal 0 hides both the action deck and the
        // telemetry row, 1 shows only the deck, and 2 shows both. The telemetry row was recoloured
        // above in every mode, so it is already styled when it becomes visible.
        switch (settings.densityMode.ordinal()) {
            case 0:
                LinearLayout minimalDeck = this.actionDeck;
                if (minimalDeck == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("actionDeck");
                    throw null;
                }
                minimalDeck.setVisibility(View.GONE);
                LinearLayout minimalTelemetry = this.rowProTelemetry;
                if (minimalTelemetry != null) {
                    minimalTelemetry.setVisibility(View.GONE);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("rowProTelemetry");
                    throw null;
                }
            case 1:
                LinearLayout balancedDeck = this.actionDeck;
                if (balancedDeck == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("actionDeck");
                    throw null;
                }
                balancedDeck.setVisibility(View.VISIBLE);
                LinearLayout balancedTelemetry = this.rowProTelemetry;
                if (balancedTelemetry != null) {
                    balancedTelemetry.setVisibility(View.GONE);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("rowProTelemetry");
                    throw null;
                }
            case 2:
                LinearLayout proDeck = this.actionDeck;
                if (proDeck == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("actionDeck");
                    throw null;
                }
                proDeck.setVisibility(View.VISIBLE);
                LinearLayout proTelemetry = this.rowProTelemetry;
                if (proTelemetry != null) {
                    proTelemetry.setVisibility(View.VISIBLE);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("rowProTelemetry");
                    throw null;
                }
            // Any further enum constant lands here and throws, so adding a density mode requires a
            // new case.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Builds the activation bottom sheet in code and shows it. Each call creates a new dialog and
     * new views and reads the stored key and status again. Its colours come from colour resources,
     * not from themeTokens.
     */
    public final void promptActivation() {
        ActivationRepository repository = ActivationRepository.INSTANCE;
        AppCompatActivity activity = this.hostActivity;
        LifecycleCoroutineScopeImpl lifecycleScope = (LifecycleCoroutineScopeImpl) LifecycleOwnerKt.getLifecycleScope(activity);
        // This runnable is handed to both activation paths as the action to run once activation
        // succeeds.
        ServiceActionRunnable onActivated = new ServiceActionRunnable(this, 4);
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        PrefStore prefs = new PrefStore(activity, 16);
        ActivationRepository.INSTANCE.isLegacyUser(prefs);
        // The stored id is trimmed before the check, so an id made only of whitespace counts as
        // missing.
        String deviceId = StringsKt.trim(prefs.getString("device_id")).toString();
        if (deviceId.length() <= 0) {
            // No stored device id yet: derive a short one from a random UUID and persist it
            String uuid = UUID.randomUUID().toString();
            Intrinsics.checkNotNullExpressionValue(uuid, "toString(...)");
            // A UUID string has 36 characters, including 4 dashes. Removing the dashes leaves 32,
            // and the first 8 are kept. The id is saved so that later calls reuse it instead of
            // generating a new one.
            deviceId = StringsKt.take(StringsKt.replace(uuid, "-", "", false), 8);
            prefs.putString("device_id", deviceId);
        }
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Sizes are in dp, converted to pixels by multiplying by density and truncating. At
        // density 2.75, for example, 20 dp becomes 55 px and 12 dp becomes 33 px.
        int padHorizontal = (int) (20 * density);
        int padTop = (int) (12 * density);
        root.setPadding(padHorizontal, padTop, padHorizontal, (int) (24 * density));
        View handle = new View(activity);
        handle.setBackgroundResource(R.drawable.main_sheet_handle);
        // The 4 dp handle height is reused further down as the trial badge's top and bottom
        // padding.
        int handleHeight = (int) (4 * density);
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams((int) (38 * density), handleHeight);
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        int gap16 = (int) (16 * density);
        handleParams.bottomMargin = gap16;
        handle.setLayoutParams(handleParams);
        root.addView(handle);
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View dot = new View(activity);
        GradientDrawable dotShape = new GradientDrawable();
        dotShape.setShape(GradientDrawable.OVAL);
        // The header dot has a fixed colour and does not follow the theme or the resources.
        dotShape.setColor(Color.parseColor("#FF2E2E"));
        dot.setBackground(dotShape);
        int gap8 = (int) (8 * density);
        ViewGroup.MarginLayoutParams dotParams = new LinearLayout.LayoutParams(gap8, gap8);
        int gap10 = (int) (10 * density);
        dotParams.setMarginEnd(gap10);
        dot.setLayoutParams(dotParams);
        header.addView(dot);
        TextView title = new TextView(activity);
        title.setText("АКТИВАЦИЯ // A.VPN");
        Typeface mono = Typeface.MONOSPACE;
        title.setTypeface(mono);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setLetterSpacing(0.08f);
        title.setTextSize(15.0f);
        title.setTextColor(ContextCompat.getColor(activity, R.color.main_text_primary));
        // A width of 0 with weight 1 lets the title take all remaining width, which pushes the
        // trial badge to the end of the row.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        header.addView(title);
        TextView trialBadge = new TextView(activity);
        trialBadge.setText("48ч БЕСПЛАТНО");
        trialBadge.setTypeface(mono);
        trialBadge.setTextSize(10.0f);
        trialBadge.setTextColor(ContextCompat.getColor(activity, R.color.main_text_secondary));
        trialBadge.setBackgroundResource(R.drawable.main_sheet_pill);
        trialBadge.setPadding(gap10, handleHeight, gap10, handleHeight);
        header.addView(trialBadge);
        root.addView(header);
        TextView intro = new TextView(activity);
        intro.setText("Получите бесплатный триал на 48 часов (0 ⭐) или подписку от 120 ⭐ (~150 ₽/мес, до 3 устройств) в @example_helper и введите персональный ключ.");
        intro.setTextSize(12.5f);
        // This adds 2 dp of extra space between lines, with the multiplier left at 1.0.
        intro.setLineSpacing((int) (2 * density), 1.0f);
        intro.setTextColor(ContextCompat.getColor(activity, R.color.main_text_secondary));
        LinearLayout.LayoutParams introParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        introParams.topMargin = gap8;
        intro.setLayoutParams(introParams);
        root.addView(intro);
        TextView keyLabel = new TextView(activity);
        keyLabel.setText("ПЕРСОНАЛЬНЫЙ КЛЮЧ");
        keyLabel.setTypeface(mono);
        keyLabel.setLetterSpacing(0.08f);
        keyLabel.setTextSize(10.5f);
        keyLabel.setTextColor(ContextCompat.getColor(activity, R.color.main_text_muted));
        LinearLayout.LayoutParams keyLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        keyLabelParams.topMargin = gap16;
        keyLabelParams.bottomMargin = (int) (6 * density);
        keyLabel.setLayoutParams(keyLabelParams);
        root.addView(keyLabel);
        EditText keyInput = new EditText(activity);
        keyInput.setBackgroundResource(R.drawable.main_sheet_input);
        keyInput.setHint("AVPN-XXXX-XXXX-XXXX");
        // The field is prefilled with the stored activation key, so reopening the sheet shows the
        // last key saved in preferences.
        keyInput.setText(prefs.getString("activation_key"));
        keyInput.setTypeface(mono);
        keyInput.setTextSize(14.0f);
        keyInput.setLetterSpacing(0.06f);
        keyInput.setSingleLine(true);
        keyInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        keyInput.setInputType(528385);
        // Input is capped at 32 characters. Longer typed or pasted text is cut by the filter.
        keyInput.setFilters(new InputFilter.LengthFilter[]{new InputFilter.LengthFilter(32)});
        int padInput = (int) (14 * density);
        // The vertical padding reuses padTop (12 dp), and the horizontal padding is 14 dp.
        keyInput.setPadding(padInput, padTop, padInput, padTop);
        keyInput.setTextColor(ContextCompat.getColor(activity, R.color.main_text_primary));
        keyInput.setHintTextColor(ContextCompat.getColor(activity, R.color.main_text_muted));
        keyInput.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));
        // The text watcher gets its own boolean holder. No other code in this method reads it.
        Ref.BooleanRef keyRef = new Ref.BooleanRef();
        keyInput.addTextChangedListener(new SanitizingTextWatcher(keyRef));
        root.addView(keyInput);
        TextView statusView = new TextView(activity);
        String status = prefs.getString("activation_status");
        String statusText;
        // A Java switch on a String throws NullPointerException when the value is null, so this
        // line relies on getString returning non-null.
        switch (status) {
            case "expired":
                statusText = "Срок подписки истёк — продлите в @example_helper";
                break;
            case "offline_grace_expired":
                statusText = "Требуется онлайн-проверка ключа";
                break;
            case "revoked":
                statusText = "Ключ или устройство отозваны — проверьте в @example_helper";
                break;
            case "limit_reached":
                statusText = "Достигнут лимит устройств (3/3)";
                break;
            // An unknown or empty status gives empty text, and the check below hides the view. The
            // activation listeners later receive this same view.
            default:
                statusText = "";
                break;
        }
        statusView.setText(statusText);
        statusView.setVisibility(statusText.length() > 0 ? View.VISIBLE : View.GONE);
        statusView.setTextSize(12.0f);
        statusView.setTextColor(ContextCompat.getColor(activity, R.color.error_color));
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = gap8;
        statusView.setLayoutParams(statusParams);
        root.addView(statusView);
        TextView activateButton = new TextView(activity);
        activateButton.setText("АКТИВИРОВАТЬ");
        activateButton.setTypeface(mono);
        activateButton.setTypeface(activateButton.getTypeface(), Typeface.BOLD);
        activateButton.setLetterSpacing(0.08f);
        activateButton.setTextSize(13.0f);
        activateButton.setGravity(Gravity.CENTER);
        activateButton.setClickable(true);
        activateButton.setFocusable(true);
        activateButton.setTextColor(Color.WHITE);
        activateButton.setBackgroundResource(R.drawable.main_sheet_button);
        LinearLayout.LayoutParams activateParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (46 * density));
        // The 14 dp input padding is reused as the activate button's top margin.
        activateParams.topMargin = padInput;
        activateButton.setLayoutParams(activateParams);
        root.addView(activateButton);
        TextView openBotButton = new TextView(activity);
        openBotButton.setText("ОТКРЫТЬ @example_helper");
        openBotButton.setTypeface(mono);
        openBotButton.setLetterSpacing(0.05f);
        openBotButton.setTextSize(12.0f);
        openBotButton.setGravity(Gravity.CENTER);
        openBotButton.setClickable(true);
        openBotButton.setFocusable(true);
        openBotButton.setTextColor(ContextCompat.getColor(activity, R.color.main_text_primary));
        openBotButton.setBackgroundResource(R.drawable.main_sheet_pill);
        LinearLayout.LayoutParams openBotParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (44 * density));
        openBotParams.topMargin = gap10;
        openBotButton.setLayoutParams(openBotParams);
        root.addView(openBotButton);
        // This holder starts empty and is shared by the dismiss listener and both activation
        // listeners.
        Ref.ObjectRef dismissedRef = new Ref.ObjectRef();
        dialog.setOnDismissListener(new ResetOnDismissListener(dismissedRef, null));
        // Tapping the button and pressing Done on the keyboard get the same ten arguments. Both
        // paths therefore share the key field, status view, holder, scope, preferences, device id,
        // dialog and callback.
        activateButton.setOnClickListener(new ActivateKeyClickListener(keyInput, statusView, activity, activateButton, dismissedRef, lifecycleScope, prefs, deviceId, dialog, onActivated));
        keyInput.setOnEditorActionListener(new ActivateOnEditorDoneListener(keyInput, statusView, activity, activateButton, dismissedRef, lifecycleScope, prefs, deviceId, dialog, onActivated));
        openBotButton.setOnClickListener(new ClickActionListener(0, activity));
        // The content view is set first because the insets helper is given the root only once it
        // is the dialog's content. Showing the dialog comes last.
        dialog.setContentView(root);
        VpnUiHelper.setupDialogInsets(dialog, root);
        dialog.show();
    }
}
