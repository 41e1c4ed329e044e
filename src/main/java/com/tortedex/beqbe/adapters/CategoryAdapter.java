/*
 * Shows a list of categories as buttons, each labelled with its translation, and reports a press
 * by passing the category id to an IndexSelectionListener. setCategories replaces the adapter's
 * own list and redraws every item. setClickListener may be called before or after binding, because
 * each button's handler reads the listener field only when pressed.
 */
package com.tortedex.beqbe.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.utils.NoOpListener;
import com.tortedex.beqbe.views.GridDetailView;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    /**
     * Kept non-null: it starts as a NoOpListener and setClickListener turns null into a new one,
     * so the click handler calls it without a check.
     */
    private GridDetailView.IndexSelectionListener clickListener = new NoOpListener();
    private List<Category> categories = new ArrayList<>();

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public CategoryViewHolder(@NonNull View categoryButton) {
            super(categoryButton);
        }
    }

    public CategoryAdapter(Context context){
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        // The item root inflated from element_category is cast to Button below, so that layout's
        // root must be a Button or binding throws ClassCastException.
        Category c = this.categories.get(position);
        ((Button) holder.itemView).setText(c.getTranslation());
        holder.itemView.setOnClickListener((view) -> {
            clickListener.onIconClick(c.id);
        });
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.element_category, parent, false);
        return new CategoryViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return this.categories.size();
    }

    /**
     * rows must be non-null. Its items are copied into the adapter's own list, so later changes to
     * rows show only after another call.
     */
    public void setCategories(List<Category> rows) {
        this.categories.clear();
        this.categories.addAll(rows);
        this.notifyDataSetChanged();
    }

    public void setClickListener(GridDetailView.IndexSelectionListener clickListener){
        if (clickListener == null) {
            this.clickListener = new NoOpListener();
        } else {
            this.clickListener = clickListener;
        }
    }

}
