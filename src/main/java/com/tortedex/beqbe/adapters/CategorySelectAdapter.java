/*
 * Shows each category as a checkbox labelled with its translation and keeps selectedCategories in
 * step with the user's ticks, so that getSelectedIds can report the chosen ids. The constructor
 * seeds that list from the categories already flagged selected. After that, the checkbox listener
 * adds or removes entries and writes each Category's selected flag directly, so the caller's
 * objects change as well. A positive limit refuses a new tick once three are selected, and a limit
 * of zero refuses to untick the last one. A negative limit applies neither rule.
 */
package com.tortedex.beqbe.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.utils.ContentTypes;
import com.tortedex.beqbe.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class CategorySelectAdapter extends RecyclerView.Adapter<CategorySelectAdapter.CategoryViewHolder> {
    
    private final Context context;
    private final String language;
    /**
     * This is the caller's list itself, not a copy, so the selected flags written by the listener
     * are visible to whoever passed it in.
     */
    private List<Category> categories = new ArrayList<>();
    /**
     * Holds the same Category objects as categories, and membership is decided with equals, so
     * only categories whose box is ticked should be here.
     */
    private List<Category> selectedCategories = new ArrayList<>();
    /**
     * getSelectedIds returns this one instance each time, so a list a caller got earlier changes
     * when getSelectedIds is called again.
     */
    private final ArrayList<Integer> selectedIds = new ArrayList<>();
    private final int limit;

    public CategorySelectAdapter(Context c, List<Category> array, int selectionLimit) {
        // The app language is used only when ContentTypes.CONTENT_LANGUAGE is empty; otherwise that
        // constant itself becomes the translation key.
        language = ContentTypes.CONTENT_LANGUAGE.isEmpty() ? FileUtils.getAppLanguage(c) : ContentTypes.CONTENT_LANGUAGE;
        categories = array;
        for (Category category : categories) {
            if (category.selected)
                selectedCategories.add(category);
        }
        limit = selectionLimit;
        context = c;
    }


    class CategoryViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;

        CategoryViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.categoryCheck);
        }
    }


    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, int position) {
        final Category category = categories.get(position);
        // The label is the translation for the language chosen in the constructor.
        final String categoryName = category.translations.get(language);
        holder.checkBox.setText(categoryName);
        // The old listener is detached before setChecked, so restoring a recycled row's state
        // cannot fire the listener bound for another category and change that category's
        // selection.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(category.selected);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The position is read when the box changes, not captured at bind time, so it
                // points at the row's current item.
                Category c = categories.get(holder.getAdapterPosition());
                c.selected = isChecked;
                boolean contains = false;
                if (isChecked) {
                    // For any positive limit this compares with three: with three categories
                    // selected, a fourth tick shows the toast and is undone, and the list stays at
                    // three.
                    if ((limit > 0) && selectedCategories.size() == 3) {
                        Toast.makeText(context, R.string.limite_maximo_categorias, Toast.LENGTH_SHORT).show();
                        // A setChecked from inside this listener does not call it again, so the
                        // flag is put back here.
                        buttonView.setChecked(false);
                        c.selected = false;
                    }
                    else {
                        // The membership scan keeps a category from being added twice when the
                        // listener fires for one already in the list.
                        for (Category cat : selectedCategories) {
                            if (cat.equals(c)) {
                                contains = true;
                                break;
                            }
                        }

                        if (!contains) {
                            selectedCategories.add(c);
                        }
                    }
                }
                else {
                    // With limit 0 the last selected category cannot be unchecked; it is checked
                    // and flagged selected again.
                    if (limit == 0 && selectedCategories.size() == 1) {
                        Toast.makeText(context, R.string.limite_minimo_categorias, Toast.LENGTH_SHORT).show();
                        buttonView.setChecked(true);
                        c.selected = true;
                    }
                    else {
                        // A category is removed only if it is present, so unticking a box that was
                        // never recorded leaves the list unchanged.
                        for (Category cat : selectedCategories) {
                            if (cat.equals(c)) {
                                contains = true;
                                break;
                            }
                        }

                        if (contains) {
                            // remove(Object) deletes the first element equal to c.
                            selectedCategories.remove(c);
                        }
                    }
                }
            }
        });

    }

    @Override
    public int getItemViewType(int position) {
        // A single view type means every row uses the same layout and holder.
        return 0;
    }
    
    /**
     * selectedIds is refilled on each call, so it holds the ids selected now, each once.
     */
    public ArrayList<Integer> getSelectedIds() {
        selectedIds.clear();
        for (Category category : selectedCategories) {
            selectedIds.add(category.id);
        }
        return selectedIds;
    }


    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated against the parent for its layout params but not attached, because
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.categoria_select_item, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

}
