/*
 * Draws a dot-matrix bar chart of 24 columns by 6 rows. Each column shows one sample from history,
 * lit from the bottom in proportion to the largest sample, with the top dot of near-peak columns
 * drawn in a third colour. computeLayout turns the view size and padding into dot centres and a
 * radius. It runs on every size change, and onDraw runs it too if the layout is not yet valid.
 * Only the first pointCount entries of history are read, and they are drawn against the right
 * edge, so any empty columns sit on the left.
 */
package com.obnemex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class NothingSparklineView extends View {
   public final int capacity = 24;
   public final int levelCount = 6;
   public final float[] history;
   public final Paint emptyPaint;
   public final Paint activePaint;
   public final Paint peakPaint;
   public final float[] xPositions;
   public final float[] yPositions;
   /**
    * Number of valid samples at the start of history. onDraw assumes it is between 0 and capacity;
    * larger values overrun the history array.
    */
   public int pointCount;
   public float dotRadius;
   public boolean layoutValid;

   public NothingSparklineView(Context context) {
      this(context, null, 6, 0);
   }

   public NothingSparklineView(Context context, AttributeSet attrs) {
      this(context, attrs, 4, 0);
   }

   public NothingSparklineView(Context context, AttributeSet attrs, int mask, int unused) {
      this(context, (mask & 2) != 0 ? null : attrs, 0);
   }

   public NothingSparklineView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      this.history = new float[this.capacity];
      this.xPositions = new float[this.capacity];
      this.yPositions = new float[this.levelCount];
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      Paint.Style style = Paint.Style.FILL;
      paint.setStyle(style);
      paint.setColor(-14803418);
      this.emptyPaint = paint;
      paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(style);
      paint.setColor(-657929);
      this.activePaint = paint;
      paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(style);
      paint.setColor(-2680543);
      this.peakPaint = paint;
   }

   /**
    * Splits the padded area into equal cells and centres a dot in each. For a 240 by 60 content
    * area, each cell is 10 by 10, the radius is 2.8, and the x centres are 5, 15 and so on up to
    * 235 plus left padding. Any content dimension of zero or less marks the layout invalid.
    */
   public final void computeLayout(int width, int height) {
      float contentWidth = (float)width - (float)this.getPaddingLeft() - (float)this.getPaddingRight();
      float contentHeight = (float)height - (float)this.getPaddingTop() - (float)this.getPaddingBottom();
      if (!(contentWidth <= 0.0F) && !(contentHeight <= 0.0F)) {
         float stepX = contentWidth / (float)this.capacity;
         float stepY = contentHeight / (float)this.levelCount;
         this.dotRadius = Math.min(stepX, stepY) * 0.28F;

         for(int column = 0; column < this.capacity; ++column) {
            float x = ((float)column + 0.5F) * stepX + (float)this.getPaddingLeft();
            this.xPositions[column] = x;
         }

         for(int row = 0; row < this.levelCount; ++row) {
            float y = ((float)row + 0.5F) * stepY + (float)this.getPaddingTop();
            this.yPositions[row] = y;
         }

         this.layoutValid = true;
      } else {
         this.layoutValid = false;
      }

   }

   @Override
   public final void onDraw(Canvas canvas) {
      Intrinsics.checkNotNullParameter(canvas, "canvas");
      super.onDraw(canvas);
      // The layout is computed lazily if no size change has happened yet; if the view still has no
      // content area, nothing is drawn.
      if (!this.layoutValid) {
         this.computeLayout(this.getWidth(), this.getHeight());
         if (!this.layoutValid) {
            return;
         }
      }
      float radius = this.dotRadius;
      int count = this.pointCount;
      // The scale starts at 0.5, so small samples do not fill a whole column: if every sample is
      // 0.25, each column lights 3 of 6 dots instead of all of them.
      float maxValue = 0.5F;

      for(int index = 0; index < count; ++index) {
         float sample = this.history[index];
         if (sample > maxValue) {
            maxValue = sample;
         }
      }
      count = this.pointCount;
      // Samples are right-aligned; empty columns on the left
      int offset = this.capacity - count;

      for(int column = 0; column < this.capacity; ++column) {
         float x = this.xPositions[column];
         float value = column >= offset ? this.history[column - offset] : 0.0F;

         int levels = this.levelCount;
         // Values at or below 0.01 light nothing. Any larger value lights at least one dot and
         // never more than six. For example, a value of 1.0 against a maximum of 2.0 gives 3 lit
         // dots.
         int litLevels = value <= 0.01F ? 0 : Math.max(1, Math.min(levels, (int)(value / maxValue * (float)levels)));
         boolean peak;
         // A column counts as a peak only if its value exceeds 0.2 and is within 8% of the
         // maximum, so a chart of tiny values shows no peak colour.
         if (value > 0.2F && value >= 0.92F * maxValue) {
            peak = true;
         } else {
            peak = false;
         }

         for(int row = 0; row < levels; ++row) {
            // Row 0 is the top of the view, so levels are counted from the bottom and lit dots
            // stack upward.
            int level = levels - 1 - row;
            Paint paint;
            // Only the highest lit dot of a peak column takes the peak colour; the dots below it
            // use the active colour.
            if (level < litLevels && peak && level == litLevels - 1) {
               paint = peakPaint;
            } else if (level < litLevels) {
               paint = activePaint;
            } else {
               paint = emptyPaint;
            }

            canvas.drawCircle(x, yPositions[row], radius, paint);
         }
      }

   }

   @Override
   public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      this.computeLayout(width, height);
   }
}
