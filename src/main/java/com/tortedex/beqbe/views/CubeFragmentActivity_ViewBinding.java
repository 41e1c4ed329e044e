/*
 * Connects CubeFragmentActivity to its layout: it fills the grid, footer and separator fields, and
 * gives the four media-mode labels and the accept button debounced click listeners. Each clickable
 * view is looked up once, cast for its field and kept in a private field, so unbind can remove its
 * listener. unbind nulls every bound field and listener, and a second call throws
 * IllegalStateException.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.creditagricolenx.R;

public class CubeFragmentActivity_ViewBinding implements Unbinder {
    private CubeFragmentActivity target;
    /**
     * Held only for unbind; the four switch views below serve their labels the same way.
     */
    private View acceptCubeBtnView;
    private View switchToAudioView;
    private View switchToTextView;
    private View switchToFotoView;
    private View switchToVideoView;

    public CubeFragmentActivity_ViewBinding(final CubeFragmentActivity target, View source) {
        this.target = target;
        target.gridIngsParent = Utils.findRequiredViewAsType(source, R.id.gridIngsParent, "field 'gridIngsParent'", RelativeLayout.class);
        target.footerParent = Utils.findRequiredViewAsType(source, R.id.footer_parent, "field 'footerParent'", LinearLayout.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.gridIngs, "field 'recyclerView'", RecyclerView.class);
        // One lookup serves both the field and the handler; castView fails if the view is not a
        // TextView.
        View view = Utils.findRequiredView(source, R.id.switchToFoto, "field 'switchToFoto' and method 'switchToFoto'");
        target.switchToFoto = Utils.castView(view, R.id.switchToFoto, "field 'switchToFoto'", TextView.class);
        this.switchToFotoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Clicking the photo label calls switchToFoto; the video, audio and text labels
                // follow the same pattern with their own methods.
                target.switchToFoto();
            }
        });
        View view2 = Utils.findRequiredView(source, R.id.switchToVideo, "field 'switchToVideo' and method 'switchToVideo'");
        target.switchToVideo = Utils.castView(view2, R.id.switchToVideo, "field 'switchToVideo'", TextView.class);
        this.switchToVideoView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.switchToVideo();
            }
        });
        View view3 = Utils.findRequiredView(source, R.id.switchToAudio, "field 'switchToAudio' and method 'switchToAudio'");
        target.switchToAudio = Utils.castView(view3, R.id.switchToAudio, "field 'switchToAudio'", TextView.class);
        this.switchToAudioView = view3;
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.switchToAudio();
            }
        });
        View view4 = Utils.findRequiredView(source, R.id.switchToText, "field 'switchToText' and method 'switchToText'");
        target.switchToText = Utils.castView(view4, R.id.switchToText, "field 'switchToText'", TextView.class);
        this.switchToTextView = view4;
        view4.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.switchToText();
            }
        });
        // The accept button is cast to AppCompatImageButton, and its click calls
        // openCategoriesFragment.
        View view5 = Utils.findRequiredView(source, R.id.acceptCubeBtn, "field 'acceptCubeBtn' and method 'openCategoriesFragment'");
        target.acceptCubeBtn = Utils.castView(view5, R.id.acceptCubeBtn, "field 'acceptCubeBtn'", AppCompatImageButton.class);
        this.acceptCubeBtnView = view5;
        view5.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.openCategoriesFragment();
            }
        });
        // The separators are bound as plain views with no listener, so unbind only nulls them.
        target.firstSeparator = Utils.findRequiredView(source, R.id.first_separator, "field 'firstSeparator'");
        target.secondSeparator = Utils.findRequiredView(source, R.id.second_separator, "field 'secondSeparator'");
        target.thirdSeparator = Utils.findRequiredView(source, R.id.third_separator, "field 'thirdSeparator'");
    }

    @Override
    public void unbind() {
        // Copied to a local before the field is nulled, so every bound field can still be cleared.
        CubeFragmentActivity bound_target_copy = this.target;
        if (bound_target_copy == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        bound_target_copy.gridIngsParent = null;
        bound_target_copy.footerParent = null;
        bound_target_copy.recyclerView = null;
        bound_target_copy.switchToFoto = null;
        bound_target_copy.switchToVideo = null;
        bound_target_copy.switchToAudio = null;
        bound_target_copy.switchToText = null;
        bound_target_copy.acceptCubeBtn = null;
        bound_target_copy.firstSeparator = null;
        bound_target_copy.secondSeparator = null;
        bound_target_copy.thirdSeparator = null;
        // Each stored clickable view loses its listener and is dropped, so the views no longer
        // refer to the activity through the listeners.
        this.switchToFotoView.setOnClickListener(null);
        this.switchToFotoView = null;
        this.switchToVideoView.setOnClickListener(null);
        this.switchToVideoView = null;
        this.switchToAudioView.setOnClickListener(null);
        this.switchToAudioView = null;
        this.switchToTextView.setOnClickListener(null);
        this.switchToTextView = null;
        this.acceptCubeBtnView.setOnClickListener(null);
        this.acceptCubeBtnView = null;
    }
}
