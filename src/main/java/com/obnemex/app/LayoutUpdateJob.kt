package com.obnemex.app

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlin.jvm.internal.Ref

class LayoutUpdateJob(
    private val renderFlag: Ref.BooleanRef,
    private val stateRef: Ref.ObjectRef<Job?>,
    private val probeCard: LinearLayout,
    private val headerTitle: TextView,
    private val statusText: TextView,
    private val theme: ThemeTokens,
    private val infoText: TextView,
    private val progressRow: LinearLayout,
    private val progressFill: View,
    private val progressRest: View,
    private val clickFlag: Ref.BooleanRef,
    private val scope: LifecycleCoroutineScope,
) {
    /**
     * collectLatest cancels an unfinished update when a newer state arrives, so only the latest
     * state is rendered. A fresh RecalibrateCardUpdater is built for each state.
     */
    suspend fun run() {
        AppStateHolder.sharedState.collectLatest { state ->
            RecalibrateCardUpdater(renderFlag, stateRef, probeCard, headerTitle, statusText, theme, infoText, progressRow, progressFill, progressRest, clickFlag, implScope(scope), null).invoke(state, null)
        }
    }
}

/**
 * The lifecycle scope as RecalibrateCardUpdater's parameter type, LifecycleCoroutineScopeImpl, which
 * Kotlin cannot name (it is internal to androidx.lifecycle); getLifecycleScope returns that class.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> implScope(scope: LifecycleCoroutineScope): T = scope as T
