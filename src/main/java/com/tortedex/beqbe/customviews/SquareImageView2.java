package com.tortedex.beqbe.customviews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A square image view whose picture is cropped to fill the square.
 */
public class SquareImageView2 extends SquareImageView {

    public SquareImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // CENTER_CROP fills the square by cutting off the picture's longer side.
        setScaleType(ScaleType.CENTER_CROP);
    }
}
