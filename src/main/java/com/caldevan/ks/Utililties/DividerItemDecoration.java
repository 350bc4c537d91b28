/*
 * Reads android:listDivider from the theme once, reserves that drawable's height below each row in
 * getItemOffsets, and paints the drawable into that gap in onDrawOver. When the theme gives no
 * divider, no space is reserved and nothing is drawn.
 */
package com.caldevan.ks.Utililties;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider under every row of a vertical list.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    public DividerItemDecoration(Context context) {
        // The TypedArray is recycled right after the drawable is taken from it, as the framework
        // requires.
        TypedArray attrs = context.obtainStyledAttributes(new int[] { android.R.attr.listDivider });
        divider = attrs.getDrawable(0);
        attrs.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A divider 2 px high adds 2 px under every row; the sides and the top get no offset.
        outRect.set(0, 0, 0, divider == null ? 0 : divider.getIntrinsicHeight());
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int left = parent.getPaddingLeft();
        // The divider spans the list's width inside its left and right padding.
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Starts below the row's bottom margin, in the space getItemOffsets reserved, so each
            // divider fills exactly that gap.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
