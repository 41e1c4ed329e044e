/*
 * Fills the highlighted-cube card inside a parent view with a title, a subtitle and a thumbnail
 * loaded by Glide. It has two tap targets, the whole card and the joystick button, and both report
 * the bound CubeGrid to the click listener.
 */
package com.tortedex.beqbe.views;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.CubeGrid;
import com.tortedex.beqbe.utils.NoOpListener;

public class MainCubeView {
	private View rootView;
	private ImageView imageView;
	private TextView titleView;
	private TextView subtitleView;
	private Button closedJoystickButton;
	private RequestOptions glideOptions;

	private GridDetailView.GridClickListener gridClickListener = new NoOpListener();

	public MainCubeView(View parent) {
		bindViews(parent);
	}
	
	private void bindViews(View parent) {
		rootView = parent;
		imageView = parent.findViewById(R.id.main_cube_image);
		titleView = parent.findViewById(R.id.main_cube_title);
		subtitleView = parent.findViewById(R.id.main_cube_subtitle);
		closedJoystickButton = parent.findViewById(R.id.closed_joystick);

		// DATA caches the downloaded source on disk, and the default picture is shown while
		// loading and after a failed load.
		glideOptions = new RequestOptions()
				.diskCacheStrategy(DiskCacheStrategy.DATA)
				.placeholder(R.drawable.default_picture)
				.error(R.drawable.default_picture);
	}

	public void bindGrid(CubeGrid grid) {
		// A null grid, or one with id -1, is skipped entirely, so the previous text, image,
		// handlers and visibility stay as they were.
		if (grid == null || grid.id == -1) {
			return;
		}

		titleView.setText(grid.name);
		subtitleView.setText(grid.name);

		RequestBuilder<Drawable> builder = Glide
				.with(imageView.getContext())
				.load(grid.thumbnail);
		builder.apply(glideOptions);
		builder.into(imageView);

		// Each bind replaces both handlers with lambdas that capture this grid. The listener field
		// is read at tap time, so a listener set later still applies.
		rootView.setOnClickListener(v -> gridClickListener.onGridClick(grid));
		closedJoystickButton.setOnClickListener(v -> gridClickListener.onGridClick(grid));

		rootView.setVisibility(View.VISIBLE);
	}

	public void setGridClickListener(GridDetailView.GridClickListener listener){
		gridClickListener = listener;
	}
}
