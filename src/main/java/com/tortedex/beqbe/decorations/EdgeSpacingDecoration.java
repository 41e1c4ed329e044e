/*
 * Adds 2 px horizontal gaps around RecyclerView items, with no gap before the first item and no
 * vertical spacing.
 */
package com.tortedex.beqbe.decorations;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EdgeSpacingDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildLayoutPosition(view);
        int lastCount = parent.getChildCount() - 1;

        // Position 0 gets 0 on the left and 2 on the right, and every later position gets 2 on
        // both sides, so neighbours end up 4 px apart.
        if (position == 0) {
            outRect.left = 0;
            outRect.right = 2;
        } else if (position > 0){
            outRect.left = 2;
            outRect.right = 2;
        } else if (position == lastCount){
            outRect.left = 2;
            outRect.right = 0;
        }

        outRect.top = 0;
        outRect.bottom = 0;

    }

}
