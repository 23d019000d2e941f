package com.obnemex.app

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlin.jvm.internal.Ref

class LayoutUpdateJob(
    private val statusRef: Ref.BooleanRef,
    private val textRef: Ref.ObjectRef<Job?>,
    private val panel: LinearLayout,
    private val title: TextView,
    private val subtitle: TextView,
    private val theme: ThemeTokens,
    private val label: TextView,
    private val footer: LinearLayout,
    private val divider: View,
    private val spacer: View,
    private val flagRef: Ref.BooleanRef,
    private val scope: LifecycleCoroutineScope,
) {
    /**
     * collectLatest cancels an unfinished update when a newer state arrives, so only the latest
     * state is rendered. A fresh ActivationUiUpdater is built for each state.
     */
    suspend fun run() {
        AppStateHolder.sharedState.collectLatest { state ->
            ActivationUiUpdater(statusRef, textRef, panel, title, subtitle, theme, label, footer, divider, spacer, flagRef, implScope(scope), null).invoke(state, null)
        }
    }
}

/**
 * The lifecycle scope as ActivationUiUpdater's parameter type, LifecycleCoroutineScopeImpl, which
 * Kotlin cannot name (it is internal to androidx.lifecycle); getLifecycleScope returns that class.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> implScope(scope: LifecycleCoroutineScope): T = scope as T
