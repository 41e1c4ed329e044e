/*
 * Gives every RecyclerView item the same fixed offsets on each side, set once in the constructor.
 */
package com.tortedex.beqbe.decorations;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class PaddingItemDecoration extends RecyclerView.ItemDecoration {

    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;

    public PaddingItemDecoration(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom){
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left    = paddingLeft;
        outRect.right   = paddingRight;
        outRect.top     = paddingTop;
        outRect.bottom  = paddingBottom;
    }

}
