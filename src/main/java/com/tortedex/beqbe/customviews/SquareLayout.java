package com.tortedex.beqbe.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that measures square, taking its side from the width or from the height.
 */
public class SquareLayout extends FrameLayout {

    private boolean sizeByWidth = true;

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCubeSizeByWidth(boolean sizeByWidth) {
        this.sizeByWidth = sizeByWidth;
        // Measuring depends on this flag, so a new pass is requested.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The whole MeasureSpec of one axis is used for both axes. Sized by height, the width then
        // follows the height.
        int side = sizeByWidth ? widthMeasureSpec : heightMeasureSpec;
        super.onMeasure(side, side);
    }
}
