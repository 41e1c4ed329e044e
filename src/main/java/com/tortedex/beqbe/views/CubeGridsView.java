/*
 * Thin wrapper that creates a CubeGridAdapter, passes it the square-by-width flag and attaches it
 * to the given RecyclerView. It then forwards grid lists and click handling to that adapter.
 */
package com.tortedex.beqbe.views;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.CubeGridAdapter;
import com.tortedex.beqbe.model.CubeGrid;

import java.util.List;

public class CubeGridsView {
	private CubeGridAdapter adapter;

	public CubeGridsView(Context context, RecyclerView container, boolean squareByWidth) {
		adapter = new CubeGridAdapter(context);
		adapter.setSquareByWidth(squareByWidth);
		container.setAdapter(adapter);
	}

	/**
	 * The view counts as empty when the adapter reports zero items.
	 */
	public boolean isEmpty() {
		return adapter.getItemCount() == 0;
	}

	public void setGrids(List<CubeGrid> grids) {
		adapter.setGrids(grids);
	}

	public void setGridClickListener(GridDetailView.GridClickListener listener) {
		adapter.setClickHandler(listener);
	}

}
