/*
 * Builds the app's bottom sheets, option rows, theme preview, onboarding steps and app and domain
 * lists, and keeps them in sync with saved settings and the VPN state. Many functions take Ref
 * holders, such as the current settings, the theme tokens, a dirty flag or a job handle, so that
 * listeners built inside them read and write one shared value after the builder returns. Option
 * groups register refresh callbacks in a common list, so one click repaints every group and the
 * theme preview. Theme changes are resolved into tokens, applied to open views, saved, and queued
 * to a JSON file that a background flush then processes.
 */
package com.obnemex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.LifecycleCoroutineScope
import app.vpn.util.VpnUtils.loadSettings
import app.vpn.util.VpnUtils.saveSettings
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Singleton holding the fixed domain and package lists and the stateless view builders, so every
 * screen shares the same instances.
 */
object VpnUiHelper {

    // Предустановленный список доменов
    val blockedDomains: List<String> = listOf(
        "chatgpt.com",
        "discord.com",
        "rutracker.org",
        "ntc.party",
        "instagram.com"
    )

    // Пакеты приложений российских сервисов
    @JvmField
    val bankAppPackages: Set<String> = setOf(
        "ru.sberbankmobile",
        "com.idamob.tinkoff.android",
        "ru.alfabank.mobile.android",
        "ru.vtb24.mobilebanking.android",
        "ru.raiffeisennews",
        "ru.gazprombank.android.mobilebank",
        "ru.psbank.mobile",
        "ru.sovcombank.halva",
        "com.openbank",
        "ru.rostel",
        "ru.gosuslugi.pos",
        "ru.ozon.app.android",
        "com.wildberries.ru",
        "ru.yandex.market",
        "com.avito.android",
        "ru.lamoda.lite",
        "ru.detmir.mobile",
        "ru.dns_shop",
        "ru.mvideo",
        "ru.yandex.taxi",
        "ru.yandex.yandexmaps",
        "com.vkontakte.android",
        "ru.oneme.app",
        "ru.mts.mymts",
        "ru.megafon.mlk",
        "ru.beeline.services"
    )

    /**
     * Builds a three-step onboarding sheet in which one button moves through the steps and closes
     * the sheet after the last one. Tokens come from the saved settings, so the sheet matches the
     * current theme.
     */
    @JvmStatic
    fun showOnboarding(activity: Activity) {
        val tokens = NetworkInfoProvider.resolveTheme(activity, loadSettings(activity))
        val (dialog, container) = createBottomSheet(activity, tokens)
        val density = activity.resources.displayMetrics.density

        // Each Triple holds, in order, the small step label, the heading and the description,
        // which bindOnboardingStep unpacks in that order.
        val steps = listOf(
            Triple("1 / 3 • 🇷🇺 УМНЫЙ РФ", "Российские банки без задержек", "Сбер, Тинькофф, Госуслуги, Ozon и WB работают напрямую на максимальной скорости — VPN их не замедляет."),
            Triple("2 / 3 • ⚡ УМНЫЙ АВТОВЫБОР", "YouTube, Telegram и AI без сбоев", "На Wi-Fi и LTE приложение само выбирает быстрый узел (Финляндия, Прага или YC) и мгновенно переключается при смене сети."),
            Triple("3 / 3 • 🩺 ЗАЩИТА В 1 НАЖАТИЕ", "Чистый экран и мгновенная починка", "Если сайт или видео тормозит — нажмите «ВСЁ РАБОТАЕТ» → «Починить», чтобы обновить сокеты за секунду.")
        )

        // A mutable holder starting at 0, shared by the click listener and bindOnboardingStep so
        // both read the same current step.
        val stepIndex = Ref.IntRef()
        val titleTv = TextView(activity).apply { textSize = 11f; typeface = Typeface.MONOSPACE; setTextColor(tokens.accent) }
        val headingTv = TextView(activity).apply { textSize = 17f; setTypeface(null, Typeface.BOLD); setTextColor(tokens.textPrimary); setPadding(0, (8 * density).toInt(), 0, (8 * density).toInt()) }
        val descTv = TextView(activity).apply { textSize = 13.5f; setTextColor(tokens.textSecondary); setPadding(0, 0, 0, (18 * density).toInt()) }

        // The button is a styled TextView, not a Button, so it uses the theme's card background
        // with the selected look and a 14 radius.
        val btnNext = TextView(activity).apply {
            textSize = 13f; typeface = Typeface.MONOSPACE; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
            setTextColor(tokens.textPrimary)
            val pad = (14 * density).toInt()
            setPadding(pad, (13 * density).toInt(), pad, (13 * density).toInt())
            NetworkInfoProvider.applyCardBackground(this, tokens, true, 14f)
        }
        // Следующий шаг, на последнем — закрытие
        btnNext.setOnClickListener {
            // Below the last index the step advances and is rebound, so with three steps two taps
            // reach index 2 and the third tap dismisses the sheet and shows the completion toast.
            if (stepIndex.element < steps.lastIndex) { stepIndex.element++; bindOnboardingStep(steps, stepIndex, titleTv, headingTv, descTv, btnNext) }
            else { saveSettings(activity, loadSettings(activity).copy(onboardingDone = true)); dialog.dismiss(); Toast.makeText(activity, "Настройка UX завершена успешно!", Toast.LENGTH_LONG).show() }
        }

        // Views go in after the drag handle that createBottomSheet already added, in the order the
        // step is read from top to bottom.
        container.addView(titleTv); container.addView(headingTv); container.addView(descTv); container.addView(btnNext)
        // The first bind fills step 0 before showing, so the sheet never appears with empty texts.
        bindOnboardingStep(steps, stepIndex, titleTv, headingTv, descTv, btnNext)
        dialog.show()
    }

    /**
     * The editor of domains forced through the VPN: an input that adds on its button or the
     * keyboard's done key, quick-add chips from blockedDomains, the saved domains with a remove
     * tap each, and an apply button. Every add and remove is saved at once; routing is applied by
     * the button, or when the sheet closes after a change.
     */
    @JvmStatic
    fun showDomainEditor(activity: Activity, onChanged: ModeChangeAction) {
        val settings = loadSettings(activity)
        val tokens = NetworkInfoProvider.resolveTheme(activity, settings)
        val (dialog, container) = createBottomSheet(activity, tokens)
        val density = activity.resources.displayMetrics.density
        val domains: MutableSet<String> = LinkedHashSet(settings.customVpnDomains)
        val dirty = Ref.BooleanRef()
        val appliedOnButton = Ref.BooleanRef()
        val renderList = Ref.ObjectRef<() -> Unit>()
        container.addView(buildSectionHeader(activity, tokens, "ДОМЕНЫ ЧЕРЕЗ VPN", "Сайт не открывается напрямую? Добавьте его домен"))
        val input = EditText(activity).apply {
            hint = "example.com"
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_DONE
            setTextColor(tokens.textPrimary)
            setHintTextColor(tokens.textSecondary)
        }
        input.setOnEditorActionListener(DomainEditorActionListener(input, activity, domains, renderList, dirty, onChanged))
        container.addView(input)
        val addRow = buildOptionRow(activity, tokens, "＋ Добавить домен", "Можно несколько через запятую или пробел") {}
        addRow.setOnClickListener(DomainActionListener(input, activity, domains, renderList, dirty, onChanged))
        container.addView(addRow)
        val chips = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        blockedDomains.forEach { domain ->
            chips.addView(TextView(activity).apply {
                text = domain
                textSize = 10.5f
                setTextColor(tokens.textPrimary)
                setPadding((6 * density).toInt(), (6 * density).toInt(), (6 * density).toInt(), (6 * density).toInt())
                NetworkInfoProvider.applyPillBackground(this, tokens, false)
                setOnClickListener { addDomainsFromInput(dirty, renderList, activity, input, { onChanged.invoke() }, domain, domains) }
            })
        }
        container.addView(HorizontalScrollView(activity).apply { addView(chips) })
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        container.addView(list)
        renderList.element = {
            list.removeAllViews()
            domains.forEach { domain ->
                val row = buildOptionRow(activity, tokens, domain, "", valueTxt = "✕ Убрать") {}
                row.setOnClickListener(DomainActionListener(domains, domain, renderList, activity, dirty, onChanged))
                list.addView(row)
            }
        }
        renderList.element()
        val applyRow = buildOptionRow(activity, tokens, "✓ Применить", "Сохранить и обновить маршруты", true) {}
        applyRow.setOnClickListener(DomainActionListener(appliedOnButton, domains, activity, dialog, dirty, onChanged))
        container.addView(applyRow)
        dialog.setOnDismissListener(ApplyOnDismissListener(dirty, appliedOnButton, activity))
        dialog.show()
    }

    /**
     * Lets content draw under the status and navigation bars and makes the bars fully transparent,
     * with no contrast scrim. Both bars are set to light-on-dark icons, which suits dark sheet
     * backgrounds.
     */
    @JvmStatic
    fun makeSystemBarsTransparent(window: Window) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.navigationBarColor = Color.TRANSPARENT
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.setBackgroundColor(Color.TRANSPARENT)
        window.isNavigationBarContrastEnforced = false
        window.isStatusBarContrastEnforced = false
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false
    }

    /**
     * Asks the VPN service to reapply routing, but only while the stored state is connected or
     * connecting. When the VPN is off, nothing is sent and the change takes effect on the next
     * connect.
     */
    @JvmStatic
    fun applyRoutingIfActive(activity: Activity) {
        val state = AppStateHolder.sharedState.value
        if (state.connected || state.connecting) {
            // The custom action string is how the service tells this request apart from other
            // start commands.
            val intent = Intent(activity, ObneMexService::class.java).setAction("com.obnemex.app.APPLY_ROUTING")
            activity.startService(intent)
        }
    }

    /**
     * Replaces the saved custom domain list with the given set, keeping every other setting, then
     * raises the dirty flag and runs the optional callback. The routing itself is not reapplied
     * here. The callback or the owner of the flag decides when that happens.
     */
    @JvmStatic
    fun saveDomains(activity: Activity, domains: Set<String>, dirtyFlag: Ref.BooleanRef, onChanged: (() -> Unit)?) {
        val cfg = loadSettings(activity).copy(customVpnDomains = domains.toList())
        saveSettings(activity, cfg)
        dirtyFlag.element = true
        onChanged?.invoke()
    }

    /**
     * Parses free text into domains, merges them into the shared set, saves, redraws the list and
     * clears the input field. renderState must already hold the list redraw function. Otherwise an
     * UninitializedPropertyAccessException is thrown, after the save has already happened.
     */
    @JvmStatic
    fun addDomainsFromInput(
        dirtyFlag: Ref.BooleanRef,
        renderState: Ref.ObjectRef<() -> Unit>,
        activity: Activity,
        inputField: EditText,
        onChanged: () -> Unit,
        input: String,
        domains: MutableSet<String>
    ) {
        // Blank input skips parsing. Otherwise the text is split by the normalizer's separator
        // pattern, entries that normalize to null are dropped, and duplicates are removed. For
        // example, "a.com, b.com a.com" gives two tokens if both normalize.
        val tokens = if (input.isBlank()) {
            emptyList()
        } else {
            DomainNormalizer.separatorRegex.split(input)
                .mapNotNull { DomainNormalizer.normalizeDomain(it) }
                .distinct()
        }
        // Nothing valid means nothing is saved or cleared, so the user can correct the text in
        // place.
        if (tokens.isEmpty()) {
            Toast.makeText(activity, "Введите корректный домен (например example.com)", Toast.LENGTH_SHORT).show()
            return
        }
        // Set.add returns false for entries already present, so added counts only the new ones and
        // can be 0 even when tokens is not empty.
        var added = 0
        tokens.forEach { raw ->
            if (domains.add(raw)) added++
        }
        // Saves even when nothing new was added, so the dirty flag is raised in both cases.
        saveDomains(activity, domains, dirtyFlag, onChanged)
        val renderList = renderState.element
            ?: throw UninitializedPropertyAccessException("lateinit property renderList has not been initialized")
        renderList()
        inputField.setText("")
        // The success toast lists every parsed token, including ones that were already in the set.
        // "Already in list" appears only when none were new.
        Toast.makeText(activity, if (added > 0) "Добавлено в VPN: ${tokens.joinToString(", ")}" else "Уже в списке", Toast.LENGTH_SHORT).show()
    }

    /**
     * Adds a labelled row of equal-width segmented buttons for one setting, one button per value.
     * A click calls onSelected, runs every registered refresh callback so every group repaints,
     * and redraws the theme preview from settingsHolder. Generic T lets one builder serve any enum
     * or value whose equality marks the selected button.
     */
    @JvmStatic
    fun <T> addOptionGroup(
        activity: Activity,
        sectionLabels: ArrayList<TextView>,
        sheetContainer: LinearLayout,
        refreshCallbacks: ArrayList<() -> Unit>,
        tokensHolder: Ref.ObjectRef<ThemeTokens>,
        density: Float,
        previewContainer: LinearLayout,
        settingsHolder: Ref.ObjectRef<RelaySettings>,
        label: String,
        values: List<Pair<T, String>>,
        currentStateProvider: () -> T,
        onSelected: (T) -> Unit
    ) {
        val titleLabel = TextView(activity).apply {
            text = label
            textSize = 10.5f
            typeface = Typeface.MONOSPACE
            setTextColor(tokensHolder.element.textSecondary)
            setPadding(0, (6 * density).toInt(), 0, (4 * density).toInt())
        }
        // The label is put in sectionLabels so the caller can recolour it later when the theme
        // changes.
        sectionLabels.add(titleLabel)
        sheetContainer.addView(titleLabel)

        val segmentedWrap = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = (6 * density).toInt() }
        }
        val buttons = ArrayList<Pair<T, TextView>>()

        // The refresh callback reads the live state and the current tokens each time it runs, not
        // values captured now, so it stays right after later theme or setting changes.
        refreshCallbacks.add { refreshOptionGroup(currentStateProvider, buttons, tokensHolder) }

        values.forEachIndexed { index, value ->
            val (stateId, buttonLabel) = value
            val button = TextView(activity).apply {
                text = buttonLabel
                textSize = 10.5f
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                val verticalPad = (9 * density).toInt()
                setPadding((6 * density).toInt(), verticalPad, (6 * density).toInt(), verticalPad)
                // Zero width with weight 1 splits the row evenly, for example three buttons each
                // get a third. Only buttons before the last get an end margin, so the row has no
                // trailing gap.
                val marginParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                if (index < values.lastIndex) {
                    marginParams.marginEnd = (5 * density).toInt()
                }
                layoutParams = marginParams
                setOnClickListener {
                    onSelected(stateId)
                    // onSelected must update the state that currentStateProvider reads before this
                    // runs, or every group would repaint with the old selection.
                    refreshCallbacks.forEach { it() }
                    renderThemePreview(previewContainer, settingsHolder)
                }
            }
            buttons.add(Pair(stateId, button))
            segmentedWrap.addView(button)
        }
        // Paints the initial selection before the row is added, so the current value shows as
        // selected at once.
        refreshOptionGroup(currentStateProvider, buttons, tokensHolder)
        sheetContainer.addView(segmentedWrap)
    }

    /**
     * Repaints a button group so that only the button whose id equals the current state has the
     * selected card background and accent text. If no id matches, all buttons look unselected.
     */
    @JvmStatic
    fun <T> refreshOptionGroup(
        currentStateProvider: () -> T,
        buttons: List<Pair<T, TextView>>,
        tokensHolder: Ref.ObjectRef<ThemeTokens>
    ) {
        val current = currentStateProvider()
        for ((stateId, tv) in buttons) {
            val isSelected = stateId == current
            NetworkInfoProvider.applyCardBackground(tv, tokensHolder.element, isSelected, 10f)
            tv.setTextColor(if (isSelected) tokensHolder.element.accent else tokensHolder.element.textPrimary)
        }
    }

    /**
     * Shows the update sheet from an inflated layout, filling in the version, size and changelog,
     * and wires the buttons. Downloading is handed to DownloadClickListener, which gets the
     * views, the scope and a shared job handle.
     */
    @JvmStatic
    fun showUpdateDialog(activity: Activity, scope: LifecycleCoroutineScope, info: ReleaseInfo, fromMainScreen: Boolean) {
        val dialog = BottomSheetDialog(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_update, null)
        dialog.setContentView(view)
        setupDialogInsets(dialog, view)

        val titleVersionTV = view.findViewById<TextView>(R.id.updateTitle)!!
        val changelogTV = view.findViewById<TextView>(R.id.updateChangelog)!!
        val progressBar = view.findViewById<ProgressBar>(R.id.updateProgressBar)
        val percentText = view.findViewById<TextView>(R.id.updatePercentage)
        val cancelBtn = view.findViewById<Button>(R.id.btnLater)!!
        val downloadBtn = view.findViewById<Button>(R.id.btnNow)!!

        // Bytes go to mebibytes with one decimal. For example, 5,242,880 bytes gives " (5.0 МБ)".
        // A size of zero or less leaves the suffix out. The format uses the default locale, so the
        // decimal separator can be a comma.
        val sizeString = if (info.sizeBytes > 0) " (${"%.1f".format(info.sizeBytes / (1024.0 * 1024.0))} МБ)" else ""
        titleVersionTV.text = "ОБНОВЛЕНИЕ // v${info.versionName}$sizeString"

        val customNotes = info.changelog
        // A blank changelog falls back to a generic stability and speed note, so the text is never
        // empty.
        changelogTV.text = if (customNotes.isBlank()) {
            "Исправления стабильности, скорости и интерфейса."
        } else {
            customNotes
        }

        // The handle starts empty and is shared with the download listener. Whatever job is stored
        // there is cancelled however the sheet is closed.
        val downloadJobHandle = Ref.ObjectRef<Job?>()

        dialog.setOnDismissListener {
            downloadJobHandle.element?.cancel()
        }

        cancelBtn.setOnClickListener {
            dialog.dismiss()
        }

        downloadBtn.setOnClickListener(
            DownloadClickListener(
                downloadBtn, cancelBtn, progressBar, percentText, downloadJobHandle,
                scope, activity, info, fromMainScreen, dialog
            )
        )
        dialog.show()
    }

    /**
     * Fills the three texts from the step at the current index and sets the button label. It shows
     * "next" before the last step and a start label on it. The index must be within steps, or the
     * list lookup throws.
     */
    @JvmStatic
    fun bindOnboardingStep(
        steps: List<Triple<String, String, String>>,
        stepIndex: Ref.IntRef,
        titleTv: TextView,
        headingTv: TextView,
        descTv: TextView,
        btnNext: TextView
    ) {
        val (topLabel, heading, description) = steps[stepIndex.element]
        titleTv.text = topLabel
        headingTv.text = heading
        descTv.text = description
        btnNext.text = if (stepIndex.element < steps.lastIndex) "ДАЛЕЕ →" else "НАЧАТЬ РАБОТУ ✓"
    }

    /**
     * Builds an empty themed bottom sheet and returns it with the vertical container that callers
     * fill. The container sits in a ScrollView so long content scrolls, and already holds a small
     * rounded drag handle coloured with the border token.
     */
    @JvmStatic
    fun createBottomSheet(activity: Activity, tokens: ThemeTokens): Pair<BottomSheetDialog, LinearLayout> {
        val dialog = BottomSheetDialog(activity)
        val density = activity.resources.displayMetrics.density
        val padHorizontal = (18 * density).toInt()
        val scrollView = ScrollView(activity).apply {
            isFillViewport = true
            setBackgroundColor(Color.TRANSPARENT)
        }

        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padHorizontal, (12 * density).toInt(), padHorizontal, (24 * density).toInt())
        }
        val sheetHandle = View(activity).apply {
            layoutParams = LinearLayout.LayoutParams((42 * density).toInt(), (4 * density).toInt()).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = (14 * density).toInt() }
            background = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = 99f * density; setColor(tokens.border) }
        }
        container.addView(sheetHandle)
        scrollView.addView(container)
        dialog.setContentView(scrollView)
        // The sheet frame only exists once the dialog is shown, so its behaviour and background
        // are set here. The ScrollView's parent is that frame. If it is not a View, the sheet
        // keeps its defaults.
        dialog.setOnShowListener {
            val sheet = scrollView.parent as? View ?: return@setOnShowListener
            val behavior = BottomSheetBehavior.from(sheet)
            behavior.peekHeight = (620f * density).toInt()
            // Opening expanded with skipCollapsed means the sheet never stops at the 620dp peek
            // height when dismissed by dragging down.
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.skipCollapsed = true
            behavior.isFitToContents = true
            NetworkInfoProvider.applyCardBackground(sheet, tokens, false, 24f)
        }
        return Pair(dialog, container)
    }

    /**
     * Builds a bold monospace title with an optional smaller subtitle below it. A null or blank
     * subtitle adds no view, so no empty padded line appears.
     */
    @JvmStatic
    fun buildSectionHeader(context: Context, tokens: ThemeTokens, label: String, subtitle: String?): LinearLayout {
        val density = context.resources.displayMetrics.density
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = (12 * density).toInt() }
            val nameTv = TextView(context).apply {
                text = label
                textSize = 15f
                typeface = Typeface.MONOSPACE
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(tokens.textPrimary)
            }
            addView(nameTv)
            if (!subtitle.isNullOrBlank()) {
                val subTv = TextView(context).apply {
                    text = subtitle
                    textSize = 12f
                    setTextColor(tokens.textSecondary)
                    setPadding(0, (4 * density).toInt(), 0, 0)
                }
                addView(subTv)
            }
        }
    }

    /**
     * Builds a clickable card row with a title, an optional description and an optional value pill
     * at the end. When active is true, both the card and the pill use their selected styling and
     * the pill text uses the accent colour.
     */
    @JvmStatic
    fun buildOptionRow(
        context: Context,
        tokens: ThemeTokens,
        title: String,
        description: String,
        active: Boolean = false,
        valueTxt: String? = null,
        onClick: () -> Unit
    ): LinearLayout {
        val density = context.resources.displayMetrics.density
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            isFocusable = true
            val pad = (14 * density).toInt()
            setPadding(pad, pad, pad, pad)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = (8 * density).toInt() }
            NetworkInfoProvider.applyCardBackground(this, tokens, active, 16f)

            val textColumn = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 lets the text column take all space left over after the
                // pill, so the pill stays at the end edge.
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                val titleTv = TextView(context).apply {
                    text = title
                    textSize = 13.5f
                    setTypeface(null, Typeface.BOLD)
                    setTextColor(tokens.textPrimary)
                }
                addView(titleTv)
                // A blank description adds no view, so single-line rows keep a compact height.
                if (!description.isBlank()) {
                    val descTv = TextView(context).apply {
                        text = description
                        textSize = 11.5f
                        setTextColor(tokens.textSecondary)
                        setPadding(0, (3 * density).toInt(), 0, 0)
                    }
                    addView(descTv)
                }
            }
            addView(textColumn)

            if (!valueTxt.isNullOrBlank()) {
                val pillTv = TextView(context).apply {
                    text = valueTxt
                    textSize = 10.5f
                    typeface = Typeface.MONOSPACE
                    setTextColor(if (active) tokens.accent else tokens.textSecondary)
                    setPadding((8 * density).toInt(), (4 * density).toInt(), (8 * density).toInt(), (4 * density).toInt())
                    NetworkInfoProvider.applyPillBackground(this, tokens, active)
                }
                addView(pillTv)
            }
            setOnClickListener { onClick() }
        }
    }

    /**
     * Rebuilds the theme preview inside the container from the holder's current settings. It
     * clears old children first, so it can be called after every option click without stacking
     * duplicates. Only the theme mode, accent, density and dial style are copied into a fresh
     * RelaySettings, and every other field keeps its defaults.
     */
    @JvmStatic
    fun renderThemePreview(container: LinearLayout, settingsState: Ref.ObjectRef<RelaySettings>) {
        val previewSettings = settingsState.element
        val theme = previewSettings.themeMode
        val accent = previewSettings.accentPreset
        val dense = previewSettings.densityMode
        val dialStyle = previewSettings.dialStyle

        val context = container.context
        val density = context.resources.displayMetrics.density
        val tokens = NetworkInfoProvider.resolveTheme(
            context,
            RelaySettings(themeMode = theme, accentPreset = accent, densityMode = dense, dialStyle = dialStyle)
        )
        container.removeAllViews()

        // The container's own background and padding are reset on every call, so a theme switch
        // also repaints the frame.
        container.background = NetworkInfoProvider.roundedDrawable(tokens.background, tokens.border, 16f, density, 1.2f)
        val pad = (12 * density).toInt()
        container.setPadding(pad, pad, pad, pad)

        val topRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val dot = View(context).apply {
            val dotSize = (7 * density).toInt()
            layoutParams = LinearLayout.LayoutParams(dotSize, dotSize)
            background = NetworkInfoProvider.roundedDrawable(tokens.statusGreen, tokens.statusGreen, 99f, density, 0f)
        }
        val title = TextView(context).apply {
            // The texts in the preview are fixed sample values, used only to show colours and
            // layout.
            text = "  A.VPN • ПРЕВЬЮ"
            textSize = 10.5f
            typeface = Typeface.MONOSPACE
            setTextColor(tokens.textPrimary)
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        }
        val subTag = TextView(context).apply {
            text = "28 дн."
            textSize = 9.5f
            typeface = Typeface.MONOSPACE
            setTextColor(tokens.accent)
            setPadding((6 * density).toInt(), (2 * density).toInt(), (6 * density).toInt(), (2 * density).toInt())
            background = NetworkInfoProvider.roundedDrawable(NetworkInfoProvider.blendColors(0.16f, tokens.accent, tokens.surface), tokens.accent, 99f, density, 0.8f)
        }
        topRow.addView(dot)
        topRow.addView(title)
        topRow.addView(subTag)
        container.addView(topRow)

        val dialPreview = TextView(context).apply {
            // The when covers every DialStyle value with no else branch, so adding a style to the
            // enum requires a label here.
            text = when (dialStyle) {
                DialStyle.NOTHING_DOT -> "◉ NOTHING DOT"
                DialStyle.CLASSIC_RING -> "◯ CLASSIC RING"
                DialStyle.SOLID_PILL -> "▬ SOLID PILL"
            } + " • ЗАЩИЩЁН"
            textSize = 11f
            typeface = Typeface.MONOSPACE
            gravity = Gravity.CENTER
            setTextColor(tokens.textPrimary)
            val vPad = (8 * density).toInt()
            setPadding((10 * density).toInt(), vPad, (10 * density).toInt(), vPad)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = vPad }
            background = NetworkInfoProvider.roundedDrawable(tokens.surface, tokens.accent, 14f, density, 1.2f)
        }
        container.addView(dialPreview)

        // MINIMAL density leaves out the stats row entirely. PRO_TELEMETRY shows a sample speed
        // and latency tile, and any other mode shows a sample health tile.
        if (dense != DensityMode.MINIMAL) {
            val statsRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = (6 * density).toInt() }
            }
            val routingTile = TextView(context).apply {
                text = "🇷🇺 Умный РФ"
                textSize = 9.5f
                setTextColor(tokens.textSecondary)
                gravity = Gravity.CENTER
                val tPad = (6 * density).toInt()
                setPadding(tPad, tPad, tPad, tPad)
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = (4 * density).toInt() }
                background = NetworkInfoProvider.roundedDrawable(tokens.surface, tokens.border, 10f, density, 0.8f)
            }
            val metricsTile = TextView(context).apply {
                text = when (dense) { DensityMode.PRO_TELEMETRY -> "↓ 24.1 Мбит/с • 42ms"; else -> "🩺 5/5 OK" }
                textSize = 9.5f
                setTextColor(tokens.statusGreen)
                gravity = Gravity.CENTER
                val tPad = (6 * density).toInt()
                setPadding(tPad, tPad, tPad, tPad)
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = (4 * density).toInt() }
                background = NetworkInfoProvider.roundedDrawable(tokens.surface, tokens.border, 10f, density, 0.8f)
            }
            statsRow.addView(routingTile)
            statsRow.addView(metricsTile)
            container.addView(statsRow)
        }
    }

    /**
     * Drives the recalibrate button and its progress line from one VpnState, with three outcomes.
     * It shows progress while probing, a finished result for a short window after probing ends, or
     * the idle look. calibrationRunning and probeTriggered persist between calls and decide whether
     * the finished result is still due. The timer job handle lets a newer call cancel a pending
     * hide.
     */
    @JvmStatic
    fun updateRecalibrateButton(
        calibrationRunning: Ref.BooleanRef,
        hideJob: Ref.ObjectRef<Job?>,
        btnRecalibrate: LinearLayout,
        title: TextView,
        counterText: TextView,
        tokens: ThemeTokens,
        infoText: TextView,
        progressLine: LinearLayout,
        progressFill: View,
        progressRest: View,
        probeTriggered: Ref.BooleanRef,
        sheetScope: LifecycleCoroutineScope,
        state: VpnStateSnapshot
    ) {
        val subColor = tokens.textSecondary

        // While probing, any pending hide job is cancelled, so an old timer cannot hide the
        // progress views during a new run.
        if (state.probeInProgress) {
            calibrationRunning.element = true

            hideJob.element?.cancel()

            // Total is forced to at least 1 and the done count is clamped into 0..total. For
            // example, probeTotal 5 and probeDone 2 give "2 left of 5"... more exactly, remaining
            // 3 out of 5, with weights 2 and 3, so the bar is 40% filled.
            val total = if (state.probeTotal >= 1) state.probeTotal else 1
            val done = state.probeDone.coerceIn(0, total)
            val remaining = (total - done).coerceAtLeast(0)

            btnRecalibrate.isEnabled = false
            btnRecalibrate.isClickable = false
            btnRecalibrate.alpha = 0.72f
            title.text = "⏳ Перезамер каналов..."
            counterText.visibility = View.VISIBLE
            counterText.text = "Осталось: $remaining из $total"
            counterText.setTextColor(tokens.textPrimary)
            infoText.text = "Параллельная проверка всех узлов..."
            infoText.setTextColor(subColor)
            progressLine.visibility = View.VISIBLE
            val fillParams = progressFill.layoutParams as LinearLayout.LayoutParams
            // A minimum weight of 0.05 keeps a sliver of the bar visible at 0 done, for example
            // 0.05 against 5 when nothing has finished.
            fillParams.weight = done.toFloat().coerceAtLeast(0.05f)
            val restParams = progressRest.layoutParams as LinearLayout.LayoutParams
            restParams.weight = remaining.toFloat().coerceAtLeast(0f)
            progressLine.requestLayout()
        } else {
            // The finished result is shown only if this sheet saw the run, or the flag was set,
            // and the result is fresh.
            if (probeTriggered.element || calibrationRunning.element) {
                // True when the probe's finish time is set and the current time is less than 3500 ms
                // past it, and also while it is still in the future.
                val cooldownActive = state.probeFinishedAtMs > 0 && System.currentTimeMillis() - state.probeFinishedAtMs < 3500L
                if (cooldownActive) {
                    probeTriggered.element = false
                    calibrationRunning.element = false
                    // Elapsed time in seconds with one decimal and a dot separator. For example,
                    // 1234 ms gives "1.2", and 0 ms is raised to "0.1".
                    val elapsedSec = String.format(Locale.US, "%.1f", (state.probeElapsedMs / 1000.0).coerceAtLeast(0.1))
                    btnRecalibrate.isEnabled = true
                    btnRecalibrate.isClickable = true
                    btnRecalibrate.alpha = 1.0f
                    title.text = "🔄 Перезамерить все каналы"
                    counterText.visibility = View.VISIBLE
                    counterText.text = "✅ Готово за ${elapsedSec}с"
                    counterText.setTextColor(tokens.statusGreen)
                    infoText.text = "Выбран лучший канал для текущей сети"
                    infoText.setTextColor(tokens.statusGreen)
                    progressLine.visibility = View.VISIBLE
                    val fillParams = progressFill.layoutParams as LinearLayout.LayoutParams
                    // Weights 1 and 0 draw the bar as fully filled.
                    fillParams.weight = 1.0f
                    val restParams = progressRest.layoutParams as LinearLayout.LayoutParams
                    restParams.weight = 0.0f
                    progressLine.requestLayout()
                    hideJob.element?.cancel()
                    // Через несколько секунд итог замера скрывается
                    hideJob.element = sheetScope.launch {
                        delay(3500L)
                        counterText.visibility = View.GONE
                        infoText.setTextColor(tokens.textSecondary)
                        progressLine.visibility = View.GONE
                    }
                    // The early return keeps the idle branch below from overwriting the result
                    // just shown.
                    return
                }
            }

            // Resets to idle only when probeTriggered is clear. If it is still set with no fresh
            // result, the current views are left as they are.
            if (!probeTriggered.element) {
                btnRecalibrate.isEnabled = true
                btnRecalibrate.isClickable = true
                btnRecalibrate.alpha = 1.0f
                title.text = "🔄 Перезамерить все каналы"
                counterText.visibility = View.GONE
                infoText.text = "Найти самый быстрый узел для текущей сети"
                infoText.setTextColor(subColor)
                progressLine.visibility = View.GONE
            }
        }
    }

    /**
     * Rebuilds the app list from the holder's rows, keeping those whose label or package contains
     * the query, ignoring case. An empty or whitespace query keeps every row. The checkboxes edit
     * checkedPackages directly, so the caller reads the selection from that set later.
     */
    @JvmStatic
    fun filterAppList(
        containerApps: LinearLayout,
        loadedApps: Ref.ObjectRef<List<AppRow>>,
        activity: Activity,
        checkedPackages: MutableSet<String>,
        newText: String
    ) {
        containerApps.removeAllViews()
        val query = newText.trim().lowercase(Locale.ROOT)
        val filtered = loadedApps.element.filter { app ->
            query.isEmpty() || app.label.lowercase(Locale.ROOT).contains(query) || app.packageName.lowercase(Locale.ROOT).contains(query)
        }
        // Отмеченные приложения идут первыми
        val sortedList = filtered.sortedWith(compareBy { it.packageName !in checkedPackages })
        val pad = (4 * activity.resources.displayMetrics.density).toInt()
        val iconSize = (32 * activity.resources.displayMetrics.density).toInt()

        sortedList.forEach { app ->
            val rowLayout = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(pad, pad * 2, pad, pad * 2)
            }

            val icon = ImageView(activity).apply {
                setImageDrawable(app.icon)
                layoutParams = LinearLayout.LayoutParams(iconSize, iconSize).apply { setMarginEnd(pad * 3) }
            }

            val nameView = TextView(activity).apply {
                text = app.label
                setTextColor(Color.WHITE)
                textSize = 13f
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            }

            val checkbox = CheckBox(activity).apply {
                // The initial state is set before the listener is attached, so building the row
                // does not change the set.
                isChecked = app.packageName in checkedPackages
                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) checkedPackages.add(app.packageName) else checkedPackages.remove(app.packageName)
                }
            }

            // Tapping anywhere on the row toggles the checkbox, which fires its listener and
            // updates the set.
            rowLayout.setOnClickListener { checkbox.toggle() }
            rowLayout.addView(icon)
            rowLayout.addView(nameView)
            rowLayout.addView(checkbox)
            containerApps.addView(rowLayout)
        }
    }

    /**
     * Applies new visual settings in a fixed order. It stores the settings and tokens, repaints
     * the open sheet and its subtitles, saves, notifies through onSettingsChanged, writes the queue file
     * and starts a flush. Tokens are resolved before any repaint, because every later step reads
     * tk.element.
     */
    @JvmStatic
    fun applyThemeSettings(
        settingsHolder: Ref.ObjectRef<RelaySettings>,
        tk: Ref.ObjectRef<ThemeTokens>,
        activity: Activity,
        dialog: BottomSheetDialog,
        sectionLabels: List<TextView>,
        onSettingsChanged: (RelaySettings) -> Unit,
        scope: CoroutineScope,
        radIn: Float,
        updated: RelaySettings
    ) {
        // 1. Сохраняем текущие настройки и токены
        settingsHolder.element = updated
        tk.element = NetworkInfoProvider.resolveTheme(activity, updated)

        // 2. Перекрашиваем контейнер нижнего листа
        val stack = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
        // The sheet frame is null if the dialog has no Material sheet frame yet, and then the
        // background is left unchanged. radIn goes in the argument that other calls fill with the
        // display density.
        if (stack != null) {
            val newTokens = tk.element
            stack.background = NetworkInfoProvider.roundedDrawable(newTokens.surface, newTokens.border, 24.0f, radIn, 1.0f)
        }

        // 3. Обновляем цвета подписей
        sectionLabels.forEach { it.setTextColor(tk.element.textSecondary) }

        // 4. Сохраняем настройки
        saveSettings(activity, updated)

        // 5. Сообщаем об изменении настроек
        onSettingsChanged(updated)

        // 6. Записываем изменения визуальных настроек в очередь avpn_prefs_queue.json
        val dirtyPrefs = JSONObject().apply {
            put("theme_mode", updated.themeMode.key)
            put("accent_preset", updated.accentPreset.key)
            put("density_mode", updated.densityMode.key)
            put("dial_style", updated.dialStyle.key)
        }
        val updatedAt = System.currentTimeMillis()
        // Copies the four keys through their JSON string into a separate object, so the dirty flag
        // and timestamp are added only to the queued copy.
        val queued = JSONObject(dirtyPrefs.toString())
        queued.put("dirty", true)
        queued.put("updated_at", updatedAt)
        // Creating the folder and writing the file are wrapped so an IO failure is swallowed. The
        // flush below starts in either case.
        runCatching {
            val dir = File(activity.filesDir, "avpn")
            dir.mkdirs()
            File(dir, "avpn_prefs_queue.json").writeText(queued.toString())
        }

        // 7. Обрабатываем очередь в фоне
        scope.launch {
            PrefsSyncQueue.flush(activity)
        }
    }

    /**
     * Makes the dialog edge-to-edge and opens its sheet fully expanded. It also keeps the
     * content's bottom padding clear of the system bars. The window can be null before the dialog
     * is attached, and then the bars stay as they are.
     */
    @JvmStatic
    fun setupDialogInsets(dialog: BottomSheetDialog, view: View) {
        val window = dialog.window
        if (window != null) {
            makeSystemBarsTransparent(window)
        }
        dialog.setOnShowListener {
            // If there is no Material sheet frame, the show listener does nothing, and insets
            // still apply when the system sends them.
            val sheet = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet) ?: return@setOnShowListener
            BottomSheetBehavior.from(sheet).apply {
                state = BottomSheetBehavior.STATE_EXPANDED
                peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO
                skipCollapsed = true
                isFitToContents = true
            }
            // Insets are requested again once the sheet is laid out, so the padding listener runs
            // with the real bar sizes.
            ViewCompat.requestApplyInsets(view)
        }
        // The base padding is read once, before the listener, so repeated inset passes do not add
        // up. For example, a base of 16 px with 48 px of bars always gives 64 px, not 112 px on
        // the second pass.
        val paddingBottom = view.paddingBottom
        // Нижний отступ увеличивается на высоту системных панелей
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, paddingBottom + sysBars.bottom)
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }
    }
}
