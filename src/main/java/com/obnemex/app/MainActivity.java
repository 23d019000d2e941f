/*
 * Sets up the main screen. It loads stored activation data into the shared app state, inflates the
 * layout, hands every view to a MainScreenBinder, attaches one click listener per control and
 * starts coroutines for background delivery, the session timer, update checks and status loading.
 * The binder is built before the layout exists and receives its views only after setContentView,
 * so nothing may touch binder views before that step. Coroutines run in lifecycleScope and are
 * cancelled when the activity's lifecycle is destroyed.
 */
package com.obnemex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwnerKt;

import androidx.core.view.ViewCompat;
import app.util.NotificationPermissionCallback;
import app.vpn.util.VpnUtils;
import callbacks.MultiCallback;
import androidx.core.view.WindowCompat;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.jvm.internal.Intrinsics;
import store.PrefStore;

import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public final class MainActivity extends AppCompatActivity {
   public static final int $stable = 0;
   public MainScreenBinder controller;
   /**
    * Both launchers are registered as field initializers, so registration happens before the
    * activity reaches STARTED, as registerForActivityResult requires.
    */
   public final ActivityResultLauncher vpnLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MultiCallback(this));
   public final ActivityResultLauncher notificationLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new NotificationPermissionCallback());

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The binder gets the same launcher instances, so the permission and VPN-consent results
      // reach the callbacks registered above.
      MainScreenBinder binder = new MainScreenBinder(this, this.vpnLauncher, this.notificationLauncher);
      controller = binder;
      ActivationRepository repository = ActivationRepository.INSTANCE;
      ActivationRepository.INSTANCE.isLegacyUser(new PrefStore(this, 16));
      // Reads activation_expires_at from the same kind of preference store and pushes it into the
      // shared state before the UI is built, so the first render already sees it.
      AppStateHolder.updateState(new ExpiryUpdate(new PrefStore(this, 16).getLong("activation_expires_at")));
      // Draws behind the system bars; the insets listener attached to rootContainer below is what
      // keeps content clear of them.
      WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
      this.setContentView(R.layout.activity_main);
      // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
      // request. A request is made only while the permission is not granted, so repeated launches
      // after granting do nothing.
      if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
         this.notificationLauncher.launch("android.permission.POST_NOTIFICATIONS");
      }

      // These lookups must follow setContentView; any id missing from activity_main leaves its
      // binder field null, and the checks below then throw.
      binder.rootContainer = this.findViewById(R.id.rootContainer);
      binder.dotTopStatus = this.findViewById(R.id.dotTopStatus);
      binder.txtBrandWordmark = this.findViewById(R.id.txtBrandWordmark);
      binder.txtNetChip = this.findViewById(R.id.txtNetChip);
      binder.txtDaysBadge = this.findViewById(R.id.txtDaysBadge);
      binder.btnHelp = this.findViewById(R.id.btnHelp);
      binder.btnSettings = this.findViewById(R.id.btnSettings);
      binder.bannerPrioritySlot = this.findViewById(R.id.bannerPrioritySlot);
      binder.dialPower = this.findViewById(R.id.dialPower);
      binder.txtStatusTitle = this.findViewById(R.id.txtStatusTitle);
      binder.txtLiveStrip = this.findViewById(R.id.txtLiveStrip);
      binder.dotSessionTimer = this.findViewById(R.id.dotSessionTimer);
      binder.rowProTelemetry = this.findViewById(R.id.rowProTelemetry);
      binder.sparklineChart = this.findViewById(R.id.sparkProTelemetry);
      binder.txtTelemetryMeta = this.findViewById(R.id.txtTelemetryMeta);
      binder.actionDeck = this.findViewById(R.id.actionDeck);
      binder.cardServerCapsule = this.findViewById(R.id.cardServerCapsule);
      binder.txtServerCapsuleTitle = this.findViewById(R.id.txtServerCapsuleTitle);
      binder.txtServerCapsuleArrow = this.findViewById(R.id.txtServerCapsuleArrow);
      binder.cardBentoRoute = this.findViewById(R.id.cardBentoRoute);
      binder.txtBentoRouteLabel = this.findViewById(R.id.txtBentoRouteLabel);
      binder.txtBentoRouteValue = this.findViewById(R.id.txtBentoRouteValue);
      binder.cardBentoHealth = this.findViewById(R.id.cardBentoHealth);
      binder.txtBentoHealthLabel = this.findViewById(R.id.txtBentoHealthLabel);
      binder.txtBentoHealthValue = this.findViewById(R.id.txtBentoHealthValue);

      TextView wordmark = binder.txtBrandWordmark;
      // Each check throws UninitializedPropertyAccessException naming the view, so a missing
      // layout id fails here with a clear name rather than later with a bare NullPointerException.
      if (wordmark == null) {
         Intrinsics.throwUninitializedPropertyAccessException("txtBrandWordmark");
         throw null;
      }
      wordmark.setText("A.VPN");
      DotMatrixTextView timer = binder.dotSessionTimer;
      if (timer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("dotSessionTimer");
         throw null;
      }
      timer.setDotRadiusDp(1.5F);
      // The field is read and checked again before the second call.
      timer = binder.dotSessionTimer;
      if (timer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("dotSessionTimer");
         throw null;
      }
      timer.setText("00:00:00");

      View view = binder.rootContainer;
      if (view == null) {
         Intrinsics.throwUninitializedPropertyAccessException("rootContainer");
         throw null;
      }
      MultiCallback insetsCallback = new MultiCallback(binder);
      ViewCompat.setOnApplyWindowInsetsListener(view, insetsCallback);

      // Settings are applied after all views are bound and before the click listeners exist, so
      // applySettings can touch any bound view.
      binder.applySettings(VpnUtils.loadSettings(this));

      view = binder.dialPower;
      if (view == null) {
         Intrinsics.throwUninitializedPropertyAccessException("dialPower");
         throw null;
      }
      // The integer picks which action the shared listener class runs: 0 for the power dial, then
      // 1 to 5 for help, settings, server card, route card and health card. Changing the order
      // here changes which control does what.
      view.setOnClickListener(new VpnActionClickListener(binder, 0));

      view = binder.btnHelp;
      if (view == null) {
         Intrinsics.throwUninitializedPropertyAccessException("btnHelp");
         throw null;
      }
      view.setOnClickListener(new VpnActionClickListener(binder, 1));

      view = binder.btnSettings;
      if (view == null) {
         Intrinsics.throwUninitializedPropertyAccessException("btnSettings");
         throw null;
      }
      view.setOnClickListener(new VpnActionClickListener(binder, 2));

      view = binder.cardServerCapsule;
      if (view == null) {
         Intrinsics.throwUninitializedPropertyAccessException("cardServerCapsule");
         throw null;
      }
      view.setOnClickListener(new VpnActionClickListener(binder, 3));

      view = binder.cardBentoRoute;
      if (view == null) {
         Intrinsics.throwUninitializedPropertyAccessException("cardBentoRoute");
         throw null;
      }
      view.setOnClickListener(new VpnActionClickListener(binder, 4));

      view = binder.cardBentoHealth;
      if (view == null) {
         Intrinsics.throwUninitializedPropertyAccessException("cardBentoHealth");
         throw null;
      }
      view.setOnClickListener(new VpnActionClickListener(binder, 5));

      // Both coroutines take the binder and are launched after every view and listener is in
      // place.
      BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> BackgroundTaskLauncher.INSTANCE.deliver(binder, continuation));
      BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> SessionTimerTickerKt.sessionTimerTicker(binder, continuation));

      // Settings are loaded a second time here; onboarding is shown only while onboardingDone is
      // false.
      if (!VpnUtils.loadSettings(this).onboardingDone) {
         VpnUiHelper.showOnboarding(this);
      }

      BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new PostUpdateCheckCoroutine(binder).run(continuation));
      BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new StatusLoadCoroutine(binder).run(continuation));

      long now = System.currentTimeMillis();
      SharedPreferences otaPrefs = this.getSharedPreferences("avpn_ota_prefs", Context.MODE_PRIVATE);
      // A missing timestamp reads as 0, which counts as never checked and lets the check run.
      long lastCheck = otaPrefs.getLong("last_startup_ota_check_ms", 0L);
      // Startup update check runs at most once every 4 hours
      if (lastCheck <= 0L || now - lastCheck >= 14400000L) {
         BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> OtaUpdateCheckCoroutineKt.checkOtaUpdate(binder, false, continuation));
      }
   }
}
