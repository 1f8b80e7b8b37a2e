/*
 * Lays its children out as one row of squares whose side equals the row's height. onMeasure widens
 * each child to the given height before the normal frame measure runs. onLayout then replaces the
 * frame's placement, spreading the squares so the first touches the left edge and, with two or
 * more, the last ends at the right edge.
 */
package com.xiaomi.ggsdk.ad.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

public class SpacedRowLayout extends FrameLayout {
    public SpacedRowLayout(Context context) {
        super(context);
    }

    /**
     * Adds one PreviewItemView per group of image paths, each with the same listener and style.
     */
    public void addItems(int style, List<List<String>> groups, View.OnClickListener listener) {
        Context context = getContext();
        for (List<String> group : groups) {
            PreviewItemView item = new PreviewItemView(context);
            addView(item);
            item.setOnClickListener(listener);
            item.bind(style, group);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int count = getChildCount();
        int rowHeight = getMeasuredHeight();
        int margin = 0; // margin between two views
        if (count > 1) {
            // With width 1000, height 200 and three children, the gap is (1000 - 600) / 2 = 200,
            // so the lefts are 0, 400 and 800. Integer division leaves any remainder at the right,
            // and squares wider than the row together give a negative gap, so they overlap.
            margin = (getMeasuredWidth() - count * rowHeight) / (count - 1);
        }
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int l = i * (rowHeight + margin);
            child.layout(l, 0, l + rowHeight, rowHeight);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // make each child as wide as this row is high
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            LayoutParams layoutParams = (LayoutParams)getChildAt(i).getLayoutParams();
            layoutParams.width = heightSize;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
