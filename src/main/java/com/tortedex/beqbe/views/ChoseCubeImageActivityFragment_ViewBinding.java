/*
 * Connects the fragment's crop view and filter list fields to the layout, and wires four buttons
 * to the fragment: rotate left, rotate right, cancel and save. Each button uses a debouncing click
 * listener, which drops repeat taps that come in quick succession. ButterKnife.bind in
 * onCreateView creates it and returns it as the Unbinder, and onDestroyView calls unbind to clear
 * the fields and listeners.
 */
package com.tortedex.beqbe.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.creditagricolenx.R;
import com.theartofdev.edmodo.cropper.CropImageView;

public class ChoseCubeImageActivityFragment_ViewBinding implements Unbinder {
    private ChoseCubeImageActivityFragment target;
    /**
     * The button views are kept only so unbind can remove their listeners.
     */
    private View rotateLeftView;
    private View rotateRightView;
    private View cancelView;
    private View saveView;
    public ChoseCubeImageActivityFragment_ViewBinding(final ChoseCubeImageActivityFragment target, View source) {
        this.target = target;
        // findRequiredViewAsType throws if the id is missing or the view has another type, and
        // puts the quoted field name in the message.
        target.mCropView = Utils.findRequiredViewAsType(source, R.id.cropImageView, "field 'mCropView'", CropImageView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.imagesFiltered, "field 'recyclerView'", RecyclerView.class);
        View view;
        // The quoted text names the target method and appears only in the error thrown when the
        // view is missing.
        view = Utils.findRequiredView(source, R.id.rotateLeft, "method 'rotateLeft'");
        rotateLeftView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.rotateLeft();
            }
        });
        view = Utils.findRequiredView(source, R.id.rotateRight, "method 'rotateRight'");
        rotateRightView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.rotateRight();
            }
        });
        view = Utils.findRequiredView(source, R.id.cancelTextBtn, "method 'cancelEdition'");
        cancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.cancelEdition();
            }
        });
        view = Utils.findRequiredView(source, R.id.saveTextBtn, "method 'cropImage'");
        saveView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.cropImage();
            }
        });
    }
    @Override
    public void unbind() {
        ChoseCubeImageActivityFragment target = this.target;
        // A second unbind throws instead of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared first, so a repeated call fails at the check above.
        this.target = null;
        target.mCropView = null;
        target.recyclerView = null;
        rotateLeftView.setOnClickListener(null);
        rotateLeftView = null;
        rotateRightView.setOnClickListener(null);
        rotateRightView = null;
        cancelView.setOnClickListener(null);
        cancelView = null;
        saveView.setOnClickListener(null);
        saveView = null;
    }
}
