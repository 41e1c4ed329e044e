/*
 * Wraps a bottom sheet that holds a vertical list of categories. The constructor finds the sheet,
 * the list and the close button inside the given view, attaches a MainCategoryAdapter and starts
 * the sheet hidden. Callers then fill it with setCategories, expand it with show, and route
 * category taps through setCategoryClickListener.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.tortedex.beqbe.adapters.MainCategoryAdapter;
import com.tortedex.beqbe.decorations.PaddingItemDecoration;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Category;

import java.util.List;

public class CategoriesPanel {

    private BottomSheetBehavior<View> behavior;

    private MainCategoryAdapter categoriesAdapter;

    private ImageButton closeButton;

    public CategoriesPanel(View panel) {
        initViews(panel);
    }

    private void initViews(View panel) {

        behavior = BottomSheetBehavior.from(panel.findViewById(R.id.main_categories_container));
        closeButton = panel.findViewById(R.id.close);

        final RecyclerView categoriesRecycler = panel.findViewById(R.id.categories);
        categoriesRecycler.setLayoutManager(new LinearLayoutManager(panel.getContext()));
        categoriesRecycler.addItemDecoration(new PaddingItemDecoration(40, 0, 20, 20));
        categoriesAdapter = new MainCategoryAdapter();
        categoriesRecycler.setAdapter(categoriesAdapter);

        // The close button only hides the sheet and leaves the list as it is, so a later show
        // displays the same categories again.
        closeButton.setOnClickListener(v -> hide());

        // The sheet is hidden at the end of setup, so the panel stays out of view until show is
        // called.
        hide();
    }

    public void show() {
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public void hide() {
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public void setCategories(List<Category> categories) {
        categoriesAdapter.setCategories(categories);
    }

    public void setCategoryClickListener(GridDetailView.IndexSelectionListener listener) {
        categoriesAdapter.setCategoryClickListener(listener);
    }

    /**
     * Only STATE_EXPANDED counts here, so a sheet that is being dragged, settling or collapsed
     * reports false.
     */
    public boolean isExpanded() {
        return behavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }
    
}
