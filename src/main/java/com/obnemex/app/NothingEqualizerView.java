/*
 * Draws five rounded bars along the bottom edge of the view. While active, the bars rise and fall
 * with a sine wave driven by a looping animator; while inactive, they sit flat and short in a
 * dimmer colour. updateAnimation is the single place that starts or stops the animator. It is
 * called on attach, on window visibility change and when active changes, so the animator runs only
 * while the view is active, attached and visible. onDraw reads the current phase on every frame.
 */
package com.obnemex.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.util.EqualizerPhaseListener;
import kotlin.jvm.internal.Intrinsics;

public final class NothingEqualizerView extends View {
   public static final int $stable = 0;
   public final RectF barRect;
   public final Paint barPaint;
   /**
    * Sweeps one full sine period, from 0 to 2π, every 1400 ms and repeats forever. The listener
    * receives this view; onDraw uses phase as the wave offset.
    */
   public final ValueAnimator animator;
   public boolean active;
   public float phase;

   public NothingEqualizerView(Context context) {
      this(context, null, 6, 0);
   }

   public NothingEqualizerView(Context context, AttributeSet attrs) {
      this(context, attrs, 4, 0);
   }

   /**
    * Bit 2 of mask drops the attrs: the one-argument constructor passes 6, so attrs becomes null,
    * and the two-argument one passes 4, so attrs is kept. defStyleAttr is always 0.
    */
   public NothingEqualizerView(Context context, AttributeSet attrs, int mask, int unused) {
      this(context, (mask & 2) != 0 ? null : attrs, 0);
   }

   public NothingEqualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      this.barRect = new RectF();
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(-657929);
      this.barPaint = paint;
      ValueAnimator phaseAnimator = ValueAnimator.ofFloat(0.0F, ((float)Math.PI * 2F));
      phaseAnimator.setDuration(1400L);
      phaseAnimator.setRepeatCount(ValueAnimator.INFINITE);
      phaseAnimator.setInterpolator(new LinearInterpolator());
      phaseAnimator.addUpdateListener(new EqualizerPhaseListener(this));
      this.animator = phaseAnimator;
   }

   public final void updateAnimation() {
      // A detached or hidden window cancels the animator even while active, so no frames are
      // produced off-screen. isRunning keeps repeated calls from restarting the wave.
      if (this.active && this.isAttachedToWindow() && this.getWindowVisibility() == View.VISIBLE) {
         if (!this.animator.isRunning()) {
            this.animator.start();
         }
      } else {
         this.animator.cancel();
      }

   }

   public final boolean getActive() {
      return this.active;
   }

   @Override
   public final void onAttachedToWindow() {
      super.onAttachedToWindow();
      this.updateAnimation();
   }

   @Override
   public final void onDetachedFromWindow() {
      this.animator.cancel();
      super.onDetachedFromWindow();
   }

   @Override
   public final void onDraw(Canvas canvas) {
      Intrinsics.checkNotNullParameter(canvas, "canvas");
      super.onDraw(canvas);
      float width = (float)this.getWidth();
      float height = (float)this.getHeight();
      // A zero or negative size draws nothing, which also avoids a zero width in the bar maths.
      if (!(width <= 0.0F) && !(height <= 0.0F)) {
         byte barCount = 5;
         float barWidth = 2.0F;
         // Bars and gaps share the width equally
         float fittedWidth = width / ((float)barCount * 2.0F - 1.0F);
         if (!(fittedWidth < barWidth)) {
            barWidth = fittedWidth;
         }

         float cornerRadius = 0.5F * barWidth;
         Paint paint = this.barPaint;
         int color;
         if (this.active) {
            color = -657929;
         } else {
            color = -12698040;
         }

         paint.setColor(color);

         for(int index = 0; index < barCount; ++index) {
            // Each bar's wave is offset by 0.9 radians from the previous one, and the sine is
            // mapped to the range 0 to 1. Inactive bars use a fixed level of 0.26.
            float level = this.active ? (0.5F + 0.5F * (float)Math.sin(index * 0.9F + this.phase)) : 0.26F;

            // Active heights span 0.28 to 1.0 of the view, so a level of 0.5 gives 0.64 of the
            // height. Inactive bars are 0.26 of the height.
            float barHeight = height * (this.active ? 0.72F * level + 0.28F : level);
            // A bar is never shorter than it is wide, so the rounded corners always form a full
            // cap.
            if (barHeight < barWidth) {
               barHeight = barWidth;
            }

            // Bars start every two bar widths. With a width of 10 they start at 0, 20, 40, 60 and
            // 80, so the last one ends at exactly 90. If the 2 minimum applies, the bars run past
            // a narrow view.
            float left = (barWidth + barWidth) * (float)index;
            float top = height - barHeight;
            this.barRect.set(left, top, barWidth + left, height);
            canvas.drawRoundRect(this.barRect, cornerRadius, cornerRadius, this.barPaint);
         }

      }
   }

   @Override
   public final void onWindowVisibilityChanged(int visibility) {
      super.onWindowVisibilityChanged(visibility);
      this.updateAnimation();
   }

   public final void setActive(boolean active) {
      // Setting the same value does nothing, so no extra redraw or animator call happens.
      if (this.active != active) {
         this.active = active;
         this.updateAnimation();
         this.invalidate();
      }

   }
}
