// Stand-in for the Titanium SDK (not served by any registry): only what this app calls. Runs no JavaScript.
package org.appcelerator.titanium.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Lays its children over each other (DEFAULT), one below another (VERTICAL) or side by side (HORIZONTAL). */
public class TiCompositeLayout extends ViewGroup {
    public enum LayoutArrangement { DEFAULT, VERTICAL, HORIZONTAL }

    /** A child that auto-fills a direction takes the whole room in it. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public boolean autoFillsWidth;
        public boolean autoFillsHeight;

        public LayoutParams() {
            super(WRAP_CONTENT, WRAP_CONTENT);
        }
    }

    private final LayoutArrangement arrangement;

    public TiCompositeLayout(Context context, LayoutArrangement arrangement) {
        super(context);
        this.arrangement = arrangement;
    }

    public LayoutArrangement getArrangement() {
        return arrangement;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            boolean fillsWidth = lp instanceof LayoutParams && ((LayoutParams) lp).autoFillsWidth;
            boolean fillsHeight = lp instanceof LayoutParams && ((LayoutParams) lp).autoFillsHeight;
            child.measure(fillsWidth ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                    : getChildMeasureSpec(widthMeasureSpec, 0, lp.width),
                    fillsHeight ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    : getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // This stub places each child from the top-left by its measured size alone. It ignores
        // padding and left or top positions, and a HORIZONTAL row never wraps, unlike Titanium,
        // which applies those properties and wraps horizontal rows by default.
        int x = 0, y = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            if (arrangement == LayoutArrangement.VERTICAL) {
                y += child.getMeasuredHeight();
            } else if (arrangement == LayoutArrangement.HORIZONTAL) {
                x += child.getMeasuredWidth();
            }
        }
    }
}
