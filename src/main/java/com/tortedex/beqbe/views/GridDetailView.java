/*
 * Shows one Grid as two parts: a highlighted cube on top, through MainCubeView, and a list of rows
 * below, through CubeRowAdapter. bindGrid splits the grid between them. One GridClickListener is
 * shared by both, so a tap on the highlight or on a row cube reaches the same handler. Also
 * declares the two listener interfaces the other views use.
 */
package com.tortedex.beqbe.views;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.CubeRowAdapter;
import com.tortedex.beqbe.decorations.PaddingItemDecoration;
import com.tortedex.beqbe.model.CubeGrid;
import com.tortedex.beqbe.model.Grid;

public class GridDetailView {
	private MainCubeView cubeGridView;
	private CubeRowAdapter rowsAdapter;

	public GridDetailView(View parent, RecyclerView rowsRecycler) {
		bindViews(parent, rowsRecycler);
	}

	private void bindViews(View parent, RecyclerView rowsRecycler) {
		cubeGridView = new MainCubeView(parent);

		// Rows Recycler
		rowsAdapter = new CubeRowAdapter();
		// Returning false from canScrollVertically stops this list from scrolling vertically on
		// its own.
		rowsRecycler.setLayoutManager(new LinearLayoutManager(rowsRecycler.getContext(), LinearLayoutManager.VERTICAL, false) {
			@Override
			public boolean canScrollVertically() {
				return false;
			}
		});
		rowsRecycler.addItemDecoration(new PaddingItemDecoration(0, 10, 0, 10));
		rowsRecycler.setAdapter(rowsAdapter);

	}

	public void bindGrid(Grid grid) {
		cubeGridView.bindGrid(grid.getHighlightCube());
		rowsAdapter.setRows(grid.getRows());
	}

	public void setGridClickListener(GridClickListener listener) {
		rowsAdapter.setCubeClickListener(listener);
		cubeGridView.setGridClickListener(listener);
	}

	public void setRowClickListener(IndexSelectionListener listener) {
		rowsAdapter.setCategoryClickListener(listener);
	}

	public static interface GridClickListener {
		public void onGridClick(CubeGrid grid);
	}

	public static interface IndexSelectionListener {
		public void onIconClick(int categoryId);
	}
}
