/*
 * Shows one category: a button leading to its parent, its trimmed name, and a horizontal row of
 * its children. bindCategory can be called again to show another category.
 * setCategoryClickListener sends taps on both the parent button and the children to one listener,
 * which is a no-op until one is set.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.CategoryAdapter;
import com.tortedex.beqbe.decorations.PaddingItemDecoration;
import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.utils.NoOpListener;

public class CategoryDetailView {
	private Context context;
	private Button parentButton;
	private TextView nameView;

	private CategoryAdapter childAdapter;
	/**
	 * Starting with a no-op lets the parent button be tapped before any listener has been set.
	 */
	private GridDetailView.IndexSelectionListener categoryClickListener = new NoOpListener();

	public CategoryDetailView(Context context, View parent) {
		bindViews(context, parent);
	}
	
	private void bindViews(Context context, View parent) {
		this.context = context;
		parentButton = parent.findViewById(R.id.parent);
		nameView = parent.findViewById(R.id.name);

		// Categories Recycler
		childAdapter = new CategoryAdapter(context);
		final RecyclerView recyclerView = parent.findViewById(R.id.categories);
		recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
		recyclerView.addItemDecoration(new PaddingItemDecoration(10, 0, 10, 0));
		recyclerView.setAdapter(childAdapter);
	}

	public void bindCategory(Category category) {
		bindParent(category.parentId);

		// A name made only of whitespace hides the label. For example, "  Music " is shown as
		// "Music", while "   " sets the view to GONE.
		if (category.getTranslation().trim().isEmpty()) {
			nameView.setVisibility(View.GONE);
		} else {
			nameView.setText(category.getTranslation().trim());
			nameView.setVisibility(View.VISIBLE);
		}

		childAdapter.setCategories(category.children);
	}

	private void bindParent(int categoryId) {
		// The parent is looked up by id in the shared CategoryStore. A result equal to
		// Category.EMPTY is treated as having no parent, so the button is hidden and its old
		// handler is cleared.
		final Category parent = CategoryStore.getInstance(context).getCategory(categoryId);
		if (Category.EMPTY.equals(parent)) {
			parentButton.setOnClickListener(null);
			parentButton.setVisibility(View.GONE);
		} else {
			parentButton.setText(parent.getTranslation());
			// The lambda reads the categoryClickListener field at tap time, so a listener set
			// after binding still receives the parent's id.
			parentButton.setOnClickListener(v -> categoryClickListener.onIconClick(parent.id));
			parentButton.setVisibility(View.VISIBLE);
		}
	}

	public void setCategoryClickListener(GridDetailView.IndexSelectionListener listener) {
		categoryClickListener = listener != null ? listener : new NoOpListener();
		childAdapter.setClickListener(categoryClickListener);
	}

}
