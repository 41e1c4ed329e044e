/*
 * Handles taps on an activity's bottom navigation bar and owns the categories bottom sheet opened
 * from it. Home and search start their activities unless the app is already there. The categories
 * item loads the list from CategoryStore and expands the sheet. Profile and compose open their
 * screens only when a user id and an auth token are stored; otherwise they show a login notice
 * dialog.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.dialog.NoticeDialog;
import com.tortedex.beqbe.model.Categories;

public class MainNavigationListener implements BottomNavigationView.OnNavigationItemSelectedListener {

	private AppCompatActivity activity;
	private CategoriesPanel categoryPanel;

	public MainNavigationListener(AppCompatActivity mainActivity, BottomNavigationView navigationView, View categoriesPanel) {
		bind(mainActivity, navigationView, categoriesPanel);
	}

	private void bind(AppCompatActivity mainActivity,
					  BottomNavigationView navigationView,
					  View categoriesSheet) {
		activity = mainActivity;
		// Creating the panel hides the sheet at once, so it stays closed until the categories item
		// is tapped.
		categoryPanel = new CategoriesPanel(categoriesSheet);
		navigationView.setOnNavigationItemSelectedListener(this);
	}

	private boolean isLoggedIn() {
		// Being logged in needs both a non-zero stored user id and a non-empty token. For example,
		// id 5 with no token, or a token with id 0 (the default when the key is missing), both
		// count as logged out.
		SharedPreferences settings = activity.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
		int user_id = settings.getInt("com.tortedex.beqbe.USER_ID",0);
		String auth_token = settings.getString("auth_token",null);

		return user_id != 0 && ! TextUtils.isEmpty(auth_token);
	}

	private void showCategories() {
		// loadCategories is called on every tap, before the sheet expands.
		final Categories categories = CategoryStore.getInstance(activity).loadCategories();
		categoryPanel.setCategories(categories);
		categoryPanel.show();
	}

	public boolean isCategoriesExpanded() {
		return categoryPanel.isExpanded();
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Every branch returns false, so BottomNavigationView never marks the tapped item as
		// selected. Navigation happens through the started activities, the sheet or the dialog
		// instead.
		switch (item.getItemId()) {
			case R.id.navigation_home:
				if (activity instanceof MainCubesActivity) {
					// Stay in this activity
					return false;
				}
				final Intent mainIntent = new Intent(activity, MainCubesActivity.class);
				activity.startActivity(mainIntent);
				return false;
			case R.id.navigation_categories:
				showCategories();
				return false;
			case R.id.navigation_search:
				if (activity instanceof SearchActivity) {
					// Stay in this activity
					return false;
				}
				final Intent searchIntent = new Intent(activity, SearchActivity.class);
				activity.startActivity(searchIntent);
				return false;
			case R.id.navigation_profile:
				if(isLoggedIn()){
					Intent intent = new Intent(activity, ProfileActivityMain.class);
					intent.putExtra("com.tortedex.beqbe.IS_MINE",true);
					activity.startActivity(intent);
				}else{
					NoticeDialog loginNotice=NoticeDialog.newInstance(R.string.need_login_title,R.string.need_login_msg);
					loginNotice.show(activity.getSupportFragmentManager(),"log in");
				}
				return false;
			case R.id.navigation_compose:
				if(isLoggedIn()){
					activity.startActivity(new Intent(activity, CubeFragmentActivity.class));
				}else{
					NoticeDialog loginNotice=NoticeDialog.newInstance(R.string.need_login_title,R.string.need_login_msg);
					loginNotice.show(activity.getSupportFragmentManager(),"log in");
				}
				return false;
		}
		return false;
	}

	public void hideCategories() {
		categoryPanel.hide();
	}

	public void setCategoryClickListener(GridDetailView.IndexSelectionListener listener) {
		categoryPanel.setCategoryClickListener(listener);
	}
}
