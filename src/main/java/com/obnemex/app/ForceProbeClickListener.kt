/*
 * Handles a tap on the probe card. It first checks whether the card is enabled and whether the
 * shared state already shows a probe running. If the tap is allowed, it flags the probe as locally
 * triggered, locks and dims the card, and shows the title, counter and a progress row at its
 * starting width. It then calls onForceProbe. The card stays disabled afterwards, so a second tap
 * returns at the guard.
 */
package com.obnemex.app

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ForceProbeClickListener(
    private val probeCard: LinearLayout,
    private val localProbeTriggered: Ref.BooleanRef,
    private val txtProbeTitle: TextView,
    private val txtProbeCounter: TextView,
    private val tokens: ThemeTokens,
    private val progressBarRow: LinearLayout,
    private val progressFill: View,
    private val progressEmpty: View,
    private val onForceProbe: () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Both checks turn repeated taps, or a tap during a probe started elsewhere, into no-ops.
        if (!probeCard.isEnabled || AppStateHolder.sharedState.value.probeInProgress) {
            return
        }
        localProbeTriggered.element = true
        probeCard.isEnabled = false
        probeCard.isClickable = false
        probeCard.alpha = 0.72f
        txtProbeTitle.text = "⏳ Перезамер каналов..."
        txtProbeCounter.visibility = View.VISIBLE
        txtProbeCounter.text = "Осталось: …"
        txtProbeCounter.setTextColor(tokens.textPrimary)
        progressBarRow.visibility = View.VISIBLE
        val fillParams = progressFill.layoutParams as LinearLayout.LayoutParams
        // Weights 0.05 and 0.95 start the fill at 5% of the row. requestLayout makes the changed
        // weights take effect.
        fillParams.weight = 0.05f
        val emptyParams = progressEmpty.layoutParams as LinearLayout.LayoutParams
        emptyParams.weight = 0.95f
        progressBarRow.requestLayout()
        onForceProbe()
    }
}
