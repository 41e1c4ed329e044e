/*
 * Shows rows of cubes, each with a category title, a "more" icon and a nested RecyclerView that
 * lays that row's cubes out in a horizontal strip. Each row holder owns a CubeGridsView wired to
 * its nested list, and onBindViewHolder hands it the row's cubes and the current cube listener.
 * All nested lists share one RecycledViewPool, and a tap on the icon reports the row's category id
 * to the category listener.
 */
package com.tortedex.beqbe.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.decorations.PaddingItemDecoration;
import com.tortedex.beqbe.model.Grid;
import com.tortedex.beqbe.utils.NoOpListener;
import com.tortedex.beqbe.views.CubeGridsView;
import com.tortedex.beqbe.views.GridDetailView;

import java.util.ArrayList;
import java.util.List;

public class CubeRowAdapter extends RecyclerView.Adapter<CubeRowAdapter.CubeRowViewHolder> {

    private List<Grid.Row> rows = new ArrayList<>();
    /**
     * One pool shared by every row's nested RecyclerView, so item views released by one row can be
     * reused by another instead of being inflated again.
     */
    private RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    private GridDetailView.IndexSelectionListener categoryClickListener = new NoOpListener();
    private GridDetailView.GridClickListener cubeClickListener = new NoOpListener();

    public class CubeRowViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private ImageView more;
        private RecyclerView cubes;
        private CubeGridsView cubesAdapter;

        public CubeRowViewHolder(@NonNull View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.title);
            this.more = itemView.findViewById(R.id.more);
            this.cubes = itemView.findViewById(R.id.cubes);
            // The overridden layout manager refuses horizontal scrolling, so the user can't drag a
            // row's strip sideways.
            LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false){
                @Override
                public boolean canScrollHorizontally() {
                    return false; // to disable scrolling
                }
            };
            this.cubes.setLayoutManager(layoutManager);
            this.cubes.addItemDecoration(new PaddingItemDecoration(5, 0, 5, 0));

            // Created once per holder and reused across binds, which give it a listener and a cube
            // list each time.
            cubesAdapter = new CubeGridsView(itemView.getContext(), this.cubes, false);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull CubeRowViewHolder holder, int position) {
        final Grid.Row currentRow = this.rows.get(position);

        holder.title.setText(currentRow.getCategory().name);
        // The lambda reads categoryClickListener when tapped, so a listener set after binding
        // still applies.
        holder.more.setOnClickListener((view) -> {
            this.categoryClickListener.onIconClick(currentRow.getCategory().id);
        });

        // Unlike the category listener, the cube listener is pushed in at bind time. A later
        // setCubeClickListener therefore reaches only rows bound afterwards, for example after
        // setRows triggers a full rebind.
        holder.cubesAdapter.setGridClickListener(this.cubeClickListener);
        holder.cubesAdapter.setGrids(currentRow.getCubes());
    }

    @NonNull
    @Override
    public CubeRowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.element_cube_row, parent, false);
        final CubeRowViewHolder result = new CubeRowViewHolder(v);
        // Attached right after creation, so each nested list uses the shared pool before its first
        // bind.
        result.cubes.setRecycledViewPool(this.recycledViewPool);
        return result;
    }

    @Override
    public int getItemCount() {
        return this.rows.size();
    }

    public void setRows(List<Grid.Row> rows) {
        // A null list is ignored and the current rows stay shown. Otherwise the items are copied
        // and every row is rebound.
        if (rows == null) {
            return;
        }
        this.rows.clear();
        this.rows.addAll(rows);
        this.notifyDataSetChanged();
    }

    public void setCubeClickListener(GridDetailView.GridClickListener cubeClickListener) {
        if (cubeClickListener == null) {
            this.cubeClickListener = new NoOpListener();
        } else {
            this.cubeClickListener = cubeClickListener;
        }
    }

    public void setCategoryClickListener(GridDetailView.IndexSelectionListener categoryClickListener){
        if (categoryClickListener == null) {
            this.categoryClickListener = new NoOpListener();
        } else {
            this.categoryClickListener = categoryClickListener;
        }
    }

}
