/*
 * Measures a FrameLayout's children, sizing the layout to its largest visible child plus margins
 * and padding. Once its own size is known, it measures the match-parent children again at exact
 * sizes. onMeasure drives the work: its first pass fills the matchParentChildren list, and its
 * second pass reads that list. resolveMeasureSpec fits each wanted size to the parent's
 * constraint. If anything in this path throws, measuring falls back to the stock FrameLayout.
 */
package com.rallavik.messenger.chat.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class FrameLayoutFixed extends FrameLayout {
    /**
     * Cleared at the start of each onMeasure and filled with visible children whose width or
     * height is match-parent. It is only read later in the same call.
     */
    private final ArrayList<View> matchParentChildren = new ArrayList<>(1);

    public FrameLayoutFixed(Context context) {
        super(context);
    }

    public FrameLayoutFixed(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public FrameLayoutFixed(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int childCount = getChildCount();
            // Match-parent children need a second pass unless both dimensions are exact
            boolean measureMatchParent = !(View.MeasureSpec.getMode(widthMeasureSpec) == 1073741824
                    && View.MeasureSpec.getMode(heightMeasureSpec) == 1073741824);
            // Clearing first drops views listed by the previous measure, so removed or changed
            // children are not measured again.
            this.matchParentChildren.clear();
            int childState = 0;
            int maxHeight = 0;
            int maxWidth = 0;
            for (int index = 0; index < childCount; index++) {
                View childAt = getChildAt(index);
                // 8 is View.GONE. Gone children are not measured and add nothing to the size.
                if (childAt.getVisibility() != 8) {
                    // Zero used space means each child sees the full parent spec, reduced only by
                    // padding and its own margins.
                    measureChildWithMargins(childAt, widthMeasureSpec, 0, heightMeasureSpec, 0);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) childAt.getLayoutParams();
                    maxWidth = Math.max(maxWidth, childAt.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin);
                    maxHeight = Math.max(maxHeight, childAt.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin);
                    childState = getChildMeasuredState(childAt) | childState;
                    // -1 is MATCH_PARENT. Such children are collected only when a dimension is not
                    // exact, because the final size may then differ from the spec they were first
                    // measured against.
                    if (measureMatchParent && (layoutParams.width == -1 || layoutParams.height == -1)) {
                        this.matchParentChildren.add(childAt);
                    }
                }
            }
            int paddingLeft = getPaddingLeft() + getPaddingRight();
            int paddingTop = getPaddingTop() + getPaddingBottom();
            // Each side is the largest child plus padding, raised to the suggested minimum. For
            // example, a tallest child of 100 with margins of 8 and padding of 12 gives 120, which
            // a minimum of 150 raises to 150.
            int max = Math.max(paddingTop + maxHeight, getSuggestedMinimumHeight());
            int max2 = Math.max(paddingLeft + maxWidth, getSuggestedMinimumWidth());
            Drawable foreground = getForeground();
            if (foreground != null) {
                max = Math.max(max, foreground.getMinimumHeight());
                max2 = Math.max(max2, foreground.getMinimumWidth());
            }
            // The child state is shifted left 16 bits for the height before it is resolved.
            setMeasuredDimension(resolveMeasureSpec(max2, widthMeasureSpec, childState),
                    resolveMeasureSpec(max, heightMeasureSpec, childState << 16));
            int size = this.matchParentChildren.size();
            // Measuring again only runs with two or more collected children, so a single
            // match-parent child keeps its first measure.
            if (size <= 1) {
                return;
            }
            for (int index = 0; index < size; index++) {
                View view = this.matchParentChildren.get(index);
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                // A match-parent width becomes an exact size: this view's measured width minus
                // padding and margins. A width of 400 with padding 10+10 and margins 5+5 gives
                // exactly 370. Any other width is worked out again from the parent spec.
                int childWidthMeasureSpec = marginLayoutParams.width == -1
                        ? View.MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight()
                        - marginLayoutParams.leftMargin - marginLayoutParams.rightMargin, 1073741824)
                        : getChildMeasureSpec(widthMeasureSpec,
                        getPaddingLeft() + getPaddingRight() + marginLayoutParams.leftMargin + marginLayoutParams.rightMargin,
                        marginLayoutParams.width);
                // The height follows the same rule as the width, using the measured height, the
                // top and bottom padding and the margins.
                int childHeightMeasureSpec = marginLayoutParams.height == -1
                        ? View.MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom()
                        - marginLayoutParams.topMargin - marginLayoutParams.bottomMargin, 1073741824)
                        : getChildMeasureSpec(heightMeasureSpec,
                        getPaddingTop() + getPaddingBottom() + marginLayoutParams.topMargin + marginLayoutParams.bottomMargin,
                        marginLayoutParams.height);
                view.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        } catch (Exception e) {
            // Any exception in the custom path, such as a failed cast of layout params, falls back
            // to FrameLayout's own measure, so a measured dimension is still set.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private int getChildMeasuredState(View view) {
        int widthState = view.getMeasuredWidth() & ~0xffffff;
        return view.getMeasuredHeight() >> 16 & ~0xff | widthState;
    }

    /**
     * Under AT_MOST (Integer.MIN_VALUE), a wanted size above the limit is clamped and gets the
     * too-small flag 0x1000000, so 350 against 300 gives 300 plus the flag. Under EXACTLY the spec
     * size wins, and under UNSPECIFIED the wanted size is kept. The top eight bits of the child
     * state are then OR-ed in.
     */
    private static int resolveMeasureSpec(int size, int measureSpec, int childMeasuredState) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        if (mode == Integer.MIN_VALUE) {
            if (specSize < size) {
                size = 0x1000000 | specSize;
            }
        } else if (mode != 0 && mode == 1073741824) {
            size = specSize;
        }
        return size | ~0xffffff & childMeasuredState;
    }
}
