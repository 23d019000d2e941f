package app.util;

import android.animation.ValueAnimator;

import com.obnemex.app.NothingEqualizerView;

/**
 * Animator listener of NothingEqualizerView: stores the animated wave phase and redraws.
 */
public final class EqualizerPhaseListener implements ValueAnimator.AnimatorUpdateListener {
    public final Object target;

    public EqualizerPhaseListener(Object target) {
        this.target = target;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        NothingEqualizerView view = (NothingEqualizerView) this.target;
        view.phase = (Float) animator.getAnimatedValue();
        view.invalidate();
    }
}
