/*
 * Arranges its children as a level pack: child 0 sits at the top-left, the middle children form
 * one row beneath it, and the last child is stretched over the whole view as an overlay. onMeasure
 * sizes every child and adds up the row; onLayout then places the children with the same spacing
 * and the same rule for skipping hidden children, so the row fits the measured width. Child order
 * carries meaning, so callers must add the overlay last.
 */
package de.ralrelor.rescuepilot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import de.ralrelor.lib.util.Vector2;

public class LevelPackLayout extends ViewGroup
{
    /**
     * Scratch output of placeChild, holding the measured size of the child placed most recently;
     * onLayout reads it to move its cursor down after child 0 and right after each row child.
     */
    private final Vector2 cellSize = new Vector2(0.0, 0.0);

    /**
     * Ten density-independent pixels in device pixels, e.g. density 2.0 gives 20 px; it is added
     * inside the view's own padding on the left, top and right, and twice to the height.
     */
    private final int padding;

    public LevelPackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        padding = (int)(10 * context.getResources().getDisplayMetrics().density);
    }

    public LevelPackLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        padding = (int)(10 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * EXACTLY returns the spec size, AT_MOST clips the content size to it (content 370 under
     * AT_MOST 300 gives 300), and UNSPECIFIED returns the content size unchanged.
     */
    private static int measureSize(int measureSpec, int contentSize) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int size;

        if (specMode == MeasureSpec.EXACTLY)
        {
            size = specSize;
        }
        else if (specMode == MeasureSpec.AT_MOST)
        {
            size = Math.min(contentSize, specSize);
        }
        else
        {
            size = contentSize;
        }

        return size;
    }

    /**
     * Lays the child out at its measured size from the given corner and writes that size into
     * childSize for the caller, so it must run after the child has been measured.
     */
    private void placeChild(View child, int posX, int posY, Vector2 childSize) {
        final int width = child.getMeasuredWidth();
        final int height = child.getMeasuredHeight();
        childSize.set(width, height);
        child.layout(posX, posY, posX + width, posY + height);
    }

    protected GameLayoutParams newDefaultParams() {
        return new GameLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public GameLayoutParams newLayoutParams(AttributeSet attrs) {
        return new GameLayoutParams(getContext(), attrs);
    }

    /**
     * Only width and height carry over into the new params.
     */
    protected GameLayoutParams convertLayoutParams(ViewGroup.LayoutParams p) {
        return new GameLayoutParams(p.width, p.height);
    }

    /**
     * Because this rejects other params types, addView replaces them through generateLayoutParams,
     * which keeps the GameLayoutParams cast in onMeasure from failing.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof GameLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return newDefaultParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return newLayoutParams(attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return convertLayoutParams(p);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int childCount = getChildCount();
        // With fewer than two children there is no overlay to separate from the row, so nothing is
        // positioned.
        if (childCount < 2)
        {
            return;
        }

        int posX = getPaddingLeft() + padding;
        int posY = getPaddingTop() + padding;

        View child = getChildAt(0);
        placeChild(child, posX, posY, cellSize);

        // The row starts directly below child 0, with no extra gap between them.
        posY += (int)cellSize.y;

        // Place the middle children side by side in one row below the first child
        for (int i = 1; i < childCount - 1; i++)
        {
            child = getChildAt(i);
            // Skipped as in onMeasure, so the row matches the measured width.
            if (child.getVisibility() == GONE)
            {
                continue;
            }
            placeChild(child, posX, posY, cellSize);

            // Steps are 1.15 times the child's width, so 100 px cells placed from x 20 land at 20,
            // 135 and 250, leaving a gap of 15 px between them.
            posX = (int)(posX + (int)cellSize.x * 1.15f);
        }

        child = getChildAt(childCount - 1);
        // The overlay spans the full measured area, including both paddings, and covers the other
        // children.
        child.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int childCount = getChildCount();
        // Fewer than two children falls back to the plain View measurement instead of the pack
        // arithmetic.
        if (childCount < 2)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int contentHeight = 0;

        View child = getChildAt(0);

        GameLayoutParams params = (GameLayoutParams)child.getLayoutParams();
        int paramsHeight = params.height;
        int paramsWidth = params.width;

        // measureChild measures against this view's own specs minus its padding, not against the
        // width left in the row.
        measureChild(child, widthMeasureSpec, heightMeasureSpec);
        int cellHeight = child.getMeasuredHeight();
        int cellWidth = child.getMeasuredWidth();

        int contentWidth = getPaddingLeft() + padding;

        for (int i = 1; i < childCount - 1; i++)
        {
            child = getChildAt(i);
            if (child.getVisibility() == GONE)
            {
                continue;
            }

            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            // The last row slot gets no trailing gap, so it matches onLayout: three 100 px
            // children with padding 20 and no view padding give 20 + 115 + 115 + 100 + 20 = 370.
            contentWidth += child.getMeasuredWidth() * ((i == childCount - 2) ? 1.0f:1.15f);
            contentHeight = Math.max(child.getMeasuredHeight(), contentHeight);
        }

        contentWidth += padding + getPaddingRight();
        // Vertical padding is counted on both sides, but child 0's height is added only in the
        // call below.
        contentHeight += padding + padding + getPaddingBottom() + getPaddingTop();

        // The width is the wider of child 0 and the row, and the height stacks child 0 above the
        // tallest row child, e.g. 60 + (80 + 40) = 180 before the spec clips it.
        setMeasuredDimension(
                measureSize(widthMeasureSpec, Math.max(cellWidth, contentWidth)),
                measureSize(heightMeasureSpec, cellHeight + contentHeight));

        child = getChildAt(childCount - 1);
        // Measured to exactly the area set in onLayout, so its gravity centres within it.
        child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }
}
