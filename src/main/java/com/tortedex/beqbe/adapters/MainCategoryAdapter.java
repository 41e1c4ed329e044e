/*
 * Shows categories as rows titled with each category's translation and reports a tap on a row by
 * passing the category id to an IndexSelectionListener. The list is the adapter's own copy,
 * replaced by setCategories. The listener field is read only at tap time, so it may be set before
 * or after the data arrives.
 */
package com.tortedex.beqbe.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.utils.NoOpListener;
import com.tortedex.beqbe.views.GridDetailView;

import java.util.ArrayList;
import java.util.List;

public class MainCategoryAdapter extends RecyclerView.Adapter<MainCategoryAdapter.MainCategoryViewHolder> {

    private List<Category> categories = new ArrayList<>();
    /**
     * Kept non-null: setCategoryClickListener turns null into a new NoOpListener, so the tap
     * handler calls it without a check.
     */
    private GridDetailView.IndexSelectionListener categoryClickListener = new NoOpListener();

    public class MainCategoryViewHolder extends RecyclerView.ViewHolder {

        private TextView title;

        public MainCategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull MainCategoryViewHolder holder, int position) {
        final Category c = this.categories.get(position);
        holder.title.setText(c.getTranslation());
        // The whole item view is the tap target, not just the title.
        holder.itemView.setOnClickListener((view) -> {
            this.categoryClickListener.onIconClick(c.id);
        });
    }

    @NonNull
    @Override
    public MainCategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.element_main_category, parent, false);
        final MainCategoryViewHolder result = new MainCategoryViewHolder(v);
        return result;
    }

    @Override
    public int getItemCount() {
        return this.categories.size();
    }

    public void setCategoryClickListener(GridDetailView.IndexSelectionListener categoryClickListener){
        if (categoryClickListener == null) {
            this.categoryClickListener = new NoOpListener();
        } else {
            this.categoryClickListener = categoryClickListener;
        }
    }

    public void setCategories(List<Category> rows) {
        // A null list leaves the current categories on screen, while an empty list clears them and
        // shows nothing.
        if (rows == null) {
            return;
        }
        this.categories.clear();
        this.categories.addAll(rows);
        this.notifyDataSetChanged();
    }

}
