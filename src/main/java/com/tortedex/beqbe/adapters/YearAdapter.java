/*
 * Shows an array of years as text rows, one per element in array order; getYear maps an adapter
 * position back to the year shown there.
 */
package com.tortedex.beqbe.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.creditagricolenx.R;

public class YearAdapter extends RecyclerView.Adapter<YearAdapter.YearViewHolder> {

    /**
     * Held by reference, not copied; its length sets the item count.
     */
    private int[] years;

    public YearAdapter(int[] years){
        this.years = years;
    }

    class YearViewHolder extends RecyclerView.ViewHolder {

        private final TextView year;

        YearViewHolder(@NonNull View view) {
            super(view);
            year = view.findViewById(R.id.year);
        }
    }

    @Override
    public void onBindViewHolder(YearViewHolder vh, int pos){
        final int y = this.years[pos];
        // Printed as plain decimal digits with no grouping separator.
        vh.year.setText(String.valueOf(y));
    }

    public int getYear(int pos) {
        // Uses the same index as the row, so a position outside 0 to length-1 throws
        // ArrayIndexOutOfBoundsException.
        return this.years[pos];
    }

    @Override
    public int getItemCount() {
        return this.years.length;
    }

    @NonNull
    @Override
    public YearViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType){
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_year, parent, false);
        return new YearViewHolder(v);
    }
}
