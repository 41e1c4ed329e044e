// Stand-in for the android-tagview library's TagView (no registry serves it): a row of chips; tapping
// a deletable chip removes it and tells the listener.
package me.kaede.tagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Chips sit in one horizontal row that never wraps, whereas the library's TagView flows tags onto
 * further lines when the width runs out.
 */
public class TagView extends LinearLayout {
    private final List<Tag> tags = new ArrayList<>();
    private OnTagDeleteListener deleteListener;

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTagDeleteListener(OnTagDeleteListener listener) {
        deleteListener = listener;
    }

    public void addTag(final Tag tag) {
        TextView chip = new TextView(getContext());
        chip.setText(tag.isDeletable ? tag.text + "  ×" : tag.text);
        chip.setTextColor(tag.tagTextColor);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.tagTextSize);
        GradientDrawable background = new GradientDrawable();
        background.setColor(tag.layoutColor);
        background.setCornerRadius(tag.radius);
        chip.setBackground(background);
        chip.setPadding(16, 8, 16, 8);
        if (tag.isDeletable) {
            chip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = tags.indexOf(tag);
                    tags.remove(position);
                    removeViewAt(position);
                    if (deleteListener != null) deleteListener.onTagDeleted(position, tag);
                }
            });
        }
        tags.add(tag);
        addView(chip);
    }
}
