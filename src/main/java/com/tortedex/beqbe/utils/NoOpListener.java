/*
 * Implements several listener interfaces. The two shown callbacks do nothing, so one instance can
 * be passed wherever any of these listeners is required.
 */
package com.tortedex.beqbe.utils;

import com.tortedex.beqbe.adapters.ListMarker;
import com.tortedex.beqbe.model.CubeGrid;
import com.tortedex.beqbe.views.GridDetailView;
import com.tortedex.beqbe.views.ToolbarView;

public class NoOpListener implements ListMarker, GridDetailView.GridClickListener, GridDetailView.IndexSelectionListener, ToolbarView.IconClickListener {

    @Override
    public void onIconClick(int iconId) {

    }

    @Override
    public void onGridClick(CubeGrid grid) {

    }
}
