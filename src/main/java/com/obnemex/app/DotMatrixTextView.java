/*
 * Draws text as a grid of circles, taking each character from a fixed table of 7-row strings in
 * which '#' marks a lit dot. Measuring sizes the view to the full-size grid at the configured dot
 * radius. computeLayout then scales spacing and radii down to fit the real size minus padding and
 * caches the result, and onDraw reads only that cache. Setters that change the text or the radius
 * rebuild the cache and request layout and a redraw, while the color setters only repaint.
 */
package com.obnemex.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

/**
 * A view that draws its text as a dot matrix seven rows high.
 */
public final class DotMatrixTextView extends View {

    /** Each character is drawn as a dot matrix of 7 rows by its width in columns. */
    public static final Map<Character, String[]> GLYPHS = MapsKt.mapOf(
            new Pair<>('0', new String[]{" ### ", "#   #", "#  ##", "# # #", "##  #", "#   #", " ### "}),
            new Pair<>('1', new String[]{"  #  ", " ##  ", "  #  ", "  #  ", "  #  ", "  #  ", " ### "}),
            new Pair<>('2', new String[]{" ### ", "#   #", "    #", "  ## ", " #   ", "#    ", "#####"}),
            new Pair<>('3', new String[]{" ### ", "#   #", "    #", "  ## ", "    #", "#   #", " ### "}),
            new Pair<>('4', new String[]{"   # ", "  ## ", " # # ", "#  # ", "#####", "   # ", "   # "}),
            new Pair<>('5', new String[]{"#####", "#    ", "#### ", "    #", "    #", "#   #", " ### "}),
            new Pair<>('6', new String[]{" ### ", "#    ", "#### ", "#   #", "#   #", "#   #", " ### "}),
            new Pair<>('7', new String[]{"#####", "    #", "   # ", "  #  ", " #   ", " #   ", " #   "}),
            new Pair<>('8', new String[]{" ### ", "#   #", "#   #", " ### ", "#   #", "#   #", " ### "}),
            new Pair<>('9', new String[]{" ### ", "#   #", "#   #", " ####", "    #", "#   #", " ### "}),
            new Pair<>('-', new String[]{"     ", "     ", "     ", " ### ", "     ", "     ", "     "}),
            new Pair<>('%', new String[]{"##  #", "## # ", "  #  ", " #   ", "# ## ", "  ## ", "     "}),
            new Pair<>('/', new String[]{"    #", "   # ", "   # ", "  #  ", " #   ", " #   ", "#    "}),
            new Pair<>('.', new String[]{"  ", "  ", "  ", "  ", "  ", "##", "##"}),
            new Pair<>(':', new String[]{"  ", "##", "##", "  ", "##", "##", "  "}),
            new Pair<>(' ', new String[]{"  ", "  ", "  ", "  ", "  ", "  ", "  "}),
            new Pair<>('A', new String[]{" ### ", "#   #", "#   #", "#####", "#   #", "#   #", "#   #"}),
            new Pair<>('B', new String[]{"#### ", "#   #", "#### ", "#   #", "#   #", "#   #", "#### "}),
            new Pair<>('C', new String[]{" ### ", "#   #", "#    ", "#    ", "#    ", "#   #", " ### "}),
            new Pair<>('D', new String[]{"#### ", "#   #", "#   #", "#   #", "#   #", "#   #", "#### "}),
            new Pair<>('E', new String[]{"#####", "#    ", "#### ", "#    ", "#    ", "#    ", "#####"}),
            new Pair<>('F', new String[]{"#####", "#    ", "#### ", "#    ", "#    ", "#    ", "#    "}),
            new Pair<>('G', new String[]{" ### ", "#   #", "#    ", "# ###", "#   #", "#   #", " ### "}),
            new Pair<>('I', new String[]{" ### ", "  #  ", "  #  ", "  #  ", "  #  ", "  #  ", " ### "}),
            new Pair<>('K', new String[]{"#   #", "#  # ", "###  ", "#  # ", "#   #", "#   #", "#   #"}),
            new Pair<>('L', new String[]{"#    ", "#    ", "#    ", "#    ", "#    ", "#    ", "#####"}),
            new Pair<>('M', new String[]{"#   #", "## ##", "# # #", "#   #", "#   #", "#   #", "#   #"}),
            new Pair<>('N', new String[]{"#   #", "##  #", "# # #", "#  ##", "#   #", "#   #", "#   #"}),
            new Pair<>('O', new String[]{" ### ", "#   #", "#   #", "#   #", "#   #", "#   #", " ### "}),
            new Pair<>('P', new String[]{"#### ", "#   #", "#   #", "#### ", "#    ", "#    ", "#    "}),
            new Pair<>('R', new String[]{"#### ", "#   #", "#   #", "#### ", "#  # ", "#   #", "#   #"}),
            new Pair<>('S', new String[]{" ####", "#    ", " ### ", "    #", "    #", "#   #", " ### "}),
            new Pair<>('T', new String[]{"#####", "  #  ", "  #  ", "  #  ", "  #  ", "  #  ", "  #  "}),
            new Pair<>('U', new String[]{"#   #", "#   #", "#   #", "#   #", "#   #", "#   #", " ### "}),
            new Pair<>('V', new String[]{"#   #", "#   #", "#   #", "#   #", "#   #", " # # ", "  #  "})
    );
    private static final int ROWS = 7;

    /**
     * Assigning this field directly skips the uppercasing and layout rebuild that setText
     * performs.
     */
    public String text = "0.0";
    public int activeColor = 0xFFF5F5F7;
    public int inactiveColor = 0xFF1D1D23;
    /**
     * Radius in dp of a lit dot before scaling. The distance between dot centers is 2.55 times
     * this.
     */
    public float dotRadiusDp = 2f;

    /**
     * Both paints take the field colors in the constructor, and the color setters keep them in
     * step with the fields.
     */
    public final Paint activePaint;
    public final Paint inactivePaint;

    // Cached layout: while the text and size stay the same, onDraw only draws.
    public float dotSpacing;
    public float activeRadius;
    public float inactiveRadius;
    public float originX;
    public float originY;
    /**
     * False while the text is empty or the view has no size. onDraw then tries to compute the
     * layout again before drawing.
     */
    public boolean layoutValid;

    public DotMatrixTextView(android.content.Context context) { this(context, null, 0); }
    public DotMatrixTextView(android.content.Context context, AttributeSet attrs) { this(context, attrs, 0); }
    /**
     * Field initializers run before this body, so the paints pick up the default colors.
     */
    public DotMatrixTextView(android.content.Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Paint activeDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activeDotPaint.setColor(activeColor);
        activeDotPaint.setStyle(Paint.Style.FILL);
        activePaint = activeDotPaint;
        Paint inactiveDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        inactiveDotPaint.setColor(inactiveColor);
        inactiveDotPaint.setStyle(Paint.Style.FILL);
        inactivePaint = inactiveDotPaint;
    }

    public final String getText() { return text; }
    /**
     * Uppercasing with Locale.ROOT lets lowercase input use the capital glyphs on any device
     * locale. A null value throws here, and an unchanged value does no work.
     */
    public final void setText(String value) {
        String up = value.toUpperCase(java.util.Locale.ROOT);
        if (!kotlin.jvm.internal.Intrinsics.areEqual(text, up)) {
            text = up;
            computeLayout(getWidth(), getHeight());
            // The text length changes the measured width, so a new measure is needed as well as
            // the cache rebuilt for the current size.
            requestLayout();
            invalidate();
        }
    }

    public final int getActiveColor() { return activeColor; }
    /**
     * A color change only affects the paint, so no layout is needed.
     */
    public final void setActiveColor(int color) { this.activeColor = color; activePaint.setColor(color); invalidate(); }

    public final int getInactiveColor() { return inactiveColor; }
    public final void setInactiveColor(int color) { this.inactiveColor = color; inactivePaint.setColor(color); invalidate(); }

    public final float getDotRadiusDp() { return dotRadiusDp; }
    /**
     * The radius drives both the measured size and the cached spacing, so both are redone.
     */
    public final void setDotRadiusDp(float dp) { this.dotRadiusDp = dp; computeLayout(getWidth(), getHeight()); requestLayout(); invalidate(); }

    /**
     * '.', ':' and ' ' take 2 columns. Every other character takes 5, including characters missing
     * from the table.
     */
    public static int glyphColumns(char ch) { return (ch == '.' || ch == ':' || ch == ' ') ? 2 : 5; }

    public final void computeLayout(int width, int height) {
        // An empty text or zero size marks the cache invalid, so onDraw draws nothing.
        if (text.length() == 0 || width <= 0 || height <= 0) { layoutValid = false; return; }
        final float baseSpacing = dotRadiusDp * 2.55f * getResources().getDisplayMetrics().density;
        final float baseRadius = dotRadiusDp * getResources().getDisplayMetrics().density;
        int totalWidth = 0;
        // Adds one gap column between neighbouring characters but none after the last. For "0.0"
        // this gives 5+1+2+1+5 = 14 columns.
        for (int i = 0; i < text.length(); i++) {
            totalWidth += glyphColumns(text.charAt(i));
            if (i < StringsKt.getLastIndex(text)) totalWidth += 1;
        }
        // This counts the spacings between the first and last dot centers, so 14 columns give 13
        // spacings. One radius is added at each edge.
        int columns = totalWidth - 1;
        if (columns < 0) columns = 0;
        final float width0 = (columns * baseSpacing) + baseRadius * 2f;
        final float height0 = ((ROWS - 1) * baseSpacing) + baseRadius * 2f;

        // The scale only shrinks and never enlarges. For example, with radius 2dp at density 2,
        // "0.0" needs 13 * 10.2 + 8 = 140.6 px, and 112.5 px of room gives a scale of 0.8. The
        // smaller of the width and height ratios wins.
        float scale = 1f;
        float availableWidth  = width  - getPaddingLeft() - getPaddingRight();
        float availableHeight = height - getPaddingTop()  - getPaddingBottom();
        // If padding leaves no room at all, that axis is ignored and the scale stays 1.
        if (availableWidth > 0f && width0 > availableWidth) {
            scale = Math.min(scale, availableWidth / width0);
        }
        if (availableHeight > 0f && height0 > availableHeight) {
            scale = Math.min(scale, availableHeight / height0);
        }

        dotSpacing     = baseSpacing * scale;
        activeRadius   = baseRadius  * scale;
        // Unlit dots are drawn at 65% of the lit radius.
        inactiveRadius = activeRadius * 0.65f;
        // The grid is left-aligned: spare horizontal room stays on the right.
        originX = getPaddingLeft() + activeRadius;
        // Spare vertical room is split evenly above and below the grid.
        final float extra = Math.max(0f, availableHeight - ((ROWS - 1) * dotSpacing + activeRadius * 2f));
        originY = getPaddingTop() + extra / 2f + activeRadius;
        layoutValid = true;
    }

    /**
     * Uses the same column count as computeLayout, except that empty text is measured as one
     * 5-column glyph. Fractions are truncated, and resolveSize lets the parent's spec cap or
     * override the result.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final float baseSpacing = dotRadiusDp * 2.55f * getResources().getDisplayMetrics().density;
        final float baseRadius = dotRadiusDp * getResources().getDisplayMetrics().density;
        int totalWidth = 0;
        if (text.length() == 0) {
            totalWidth = 5;
        } else {
            for (int i = 0; i < text.length(); i++) {
                totalWidth += glyphColumns(text.charAt(i));
                if (i < StringsKt.getLastIndex(text)) totalWidth += 1;
            }
        }
        int columns = totalWidth - 1;
        if (columns < 0) columns = 0;
        int w = (int)(columns * baseSpacing + baseRadius * 2f + getPaddingLeft() + getPaddingRight());
        int h = (int)((ROWS - 1) * baseSpacing + baseRadius * 2f + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    /**
     * The actual size is known only here, so the cache is rebuilt for it.
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        computeLayout(w, h);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        if (text.length() == 0) return;
        if (!layoutValid) {
            computeLayout(getWidth(), getHeight());
            if (!layoutValid) return;
        }

        final float sp = dotSpacing;
        final float ar = activeRadius;
        final float ir = inactiveRadius;
        final float ox = originX;
        final float oy = originY;

        // Running column index across the whole text, gap columns included.
        int column = 0;
        for(int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // A character missing from the table falls back to the 2-wide space glyph but keeps
            // its 5-column width.
            String[] glyph = GLYPHS.get(ch);
            if (glyph == null) {
                Object spaceGlyph = GLYPHS.get(' ');
                kotlin.jvm.internal.Intrinsics.checkNotNull(spaceGlyph);
                glyph = (String[]) spaceGlyph;
            }
            int glyphWidth = glyphColumns(ch);

            for (int row = 0; row < ROWS; row++) {
                final String line = glyph[row];
                final float cy = oy + row * sp;
                for (int col = 0; col < glyphWidth; col++) {
                    // Columns beyond a row's string length count as unlit. This matters when the
                    // narrow space glyph stands in for a 5-column character.
                    boolean active = col < line.length() && line.charAt(col) == '#';
                    float cx = ox + (column + col) * sp;
                    if (active) {
                        canvas.drawCircle(cx, cy, ar, activePaint);
                    } else if (ch != ' ' && ch != '.' && ch != ':') {
                        canvas.drawCircle(cx, cy, ir, inactivePaint);
                    }
                }
            }
            // Skips the glyph plus one gap column, the same spacing counted when measuring.
            column += glyphWidth + 1;
        }
    }

}
