/*
 * Drives a custom toolbar found inside a parent view. It has a left icon, a center slot that shows
 * either a title or an icon, and a right icon loaded from a URL with a foreground overlay. Setters
 * fill and reveal each slot. Every icon tap reports that icon's view id to one IconClickListener,
 * which is a no-op by default and can be replaced at any time.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.utils.NoOpListener;

public class ToolbarView {
	private Context context;
	private ImageView leftIcon;
	private ImageView centerIcon;
	private ImageView rightIcon;
	private ImageView rightIconForeground;
	private TextView titleView;
	private RequestOptions glideOptions;
	private IconClickListener iconListener = new NoOpListener();
	
	public static interface IconClickListener {
		public void onIconClick(int id);
	};

	public ToolbarView(Context context, View parent) {
		bindViews(context, parent);
	}
	
	private void bindViews(Context context, View parent) {
		this.context = context;
		final Toolbar toolbar = parent.findViewById(R.id.toolbar);

		leftIcon = toolbar.findViewById(R.id.left_icon);
		centerIcon = toolbar.findViewById(R.id.center_icon);
		rightIcon = toolbar.findViewById(R.id.right_icon);
		titleView = toolbar.findViewById(R.id.action_bar_title);
		rightIconForeground = toolbar.findViewById(R.id.right_icon_foreground);

		// RESOURCE caches the decoded, transformed image on disk, and the default picture is shown
		// while loading and on error.
		glideOptions = new RequestOptions()
				.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
				.placeholder(R.drawable.default_picture)
				.error(R.drawable.default_picture);
	}

	private Drawable resolveDrawable(int resourceId) {
		return ContextCompat.getDrawable(context, resourceId);
	}

	public void setLeftIcon(int resourceId) {
		leftIcon.setVisibility(View.VISIBLE);
		leftIcon.setImageDrawable(resolveDrawable(resourceId));
		// The listener field is read at tap time, so a listener set later still receives
		// R.id.left_icon.
		leftIcon.setOnClickListener(v -> iconListener.onIconClick(R.id.left_icon));
	}

	public void setTitleRes(int resourceId) {
		setTitle(context.getString(resourceId));
	}

	/**
	 * The title and the center icon share one slot, and showing one hides the other, so whichever
	 * setter ran last decides what appears.
	 */
	public void setTitle(String title) {
		titleView.setText(title);
		titleView.setVisibility(View.VISIBLE);
		centerIcon.setVisibility(View.GONE);
	}

	public void setCenterIcon(int resourceId) {
		centerIcon.setImageDrawable(resolveDrawable(resourceId));
		centerIcon.setOnClickListener(v -> iconListener.onIconClick(R.id.center_icon));
		titleView.setVisibility(View.GONE);
		centerIcon.setVisibility(View.VISIBLE);
	}

	public void setRightIcon(String url) {
		RequestBuilder<Drawable> builder = Glide
				.with(context)
				.load(url);
		builder.apply(glideOptions);
		builder.into(rightIcon);

		// Both right-hand views are made visible together. Nothing in this class hides the left or
		// right icons again once they are shown.
		rightIcon.setVisibility(View.VISIBLE);
		rightIconForeground.setVisibility(View.VISIBLE);
		rightIcon.setOnClickListener(v -> iconListener.onIconClick(R.id.right_icon));
	}

	public void setIconListener(IconClickListener newListener) {
		iconListener = newListener != null ? newListener : new NoOpListener();
	}

}
