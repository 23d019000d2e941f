/*
 * Routes each ValueAnimator frame into one float property of NothingPowerDialView, picked by mode,
 * then invalidates the view so the next draw uses the new value.
 */
package com.obnemex.app

import android.animation.ValueAnimator

class DialAnimatorListener(
    private val view: NothingPowerDialView,
    private val mode: Int,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        // mode 0 sets transitionProgress, 1 sweepProgress, 2 pulsePhase; any other value, such as
        // 3 or -1, sets breathPhase.
        when (mode) {
            // The Float cast needs a float animator, such as one from ofFloat.
            0 -> { view.transitionProgress = animator.animatedValue as Float; view.invalidate() }
            1 -> { view.sweepProgress = animator.animatedValue as Float; view.invalidate() }
            2 -> { view.pulsePhase = animator.animatedValue as Float; view.invalidate() }
            else -> {
                view.breathPhase = animator.animatedValue as Float
                view.invalidate()
            }
        }
    }
}
