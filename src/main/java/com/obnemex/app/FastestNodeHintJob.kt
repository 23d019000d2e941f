/*
 * After three seconds, unless a probe is then in progress, hides the hint view and panel and
 * resets the hint text and accent colour.
 */
package com.obnemex.app

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.delay

class FastestNodeHintJob(
    private val hintView: TextView,
    private val hintText: TextView,
    private val theme: ThemeTokens,
    private val hintPanel: LinearLayout,
) {
    suspend fun run() {
        delay(3000L)
        // The state is checked once, after the delay.
        if (AppStateHolder.sharedState.value.probeInProgress) return
        hintView.setVisibility(View.GONE)
        hintText.text = "Найти самый быстрый узел для текущей сети"
        hintText.setTextColor(theme.accent)
        hintPanel.setVisibility(View.GONE)
    }
}
