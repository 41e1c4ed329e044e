/*
 * Lets the user tick categories and returns the ticked ids to the caller. The list comes from
 * CategoryStore, and ids from the Intent's user_prefs extra are marked selected. When the store
 * has none, a spinner shows and MyIntentService is asked for them; a GET_CATEGORIES local
 * broadcast then fills the list. The categories field and the list given to the adapter hold the
 * same Category objects, so the selected flags shown are the ones Save reads.
 */
package com.tortedex.beqbe.views;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.CategorySelectAdapter;
import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.services.MyIntentService;

import java.util.ArrayList;

public class UserPrefsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Replaced when fetched categories arrive.
     */
    private CategorySelectAdapter categoriesAdapter;
    private BroadcastReceiver categoriesReceiver;
    /**
     * Read by the save button; replaced by the store's list in onCreate and by fetched categories
     * in the receiver.
     */
    private Categories categories = new Categories();
    /**
     * Created only when categories must be fetched.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.discardCube:
                finish();
                break;
            case R.id.saveCube:
                // The reply is the launching Intent itself, so it still carries the extras the
                // caller sent, plus cube_cats.
                Intent result = getIntent();

                ArrayList<Integer> selectedCategories = new ArrayList<>();

                // Example: categories 1, 2 and 3 with 1 and 3 selected give cube_cats [1, 3]; none
                // selected gives an empty list.
                for (Category cat: categories){
                    if (cat.selected) selectedCategories.add(cat.id);
                }
                result.putIntegerArrayListExtra("cube_cats", selectedCategories);

                setResult(RESULT_OK, result);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_prefs);

        findViewById(R.id.discardCube).setOnClickListener(this);
        findViewById(R.id.saveCube).setOnClickListener(this);

        final RecyclerView recyclerView = findViewById(R.id.recycler_view);
        categories = CategoryStore.getInstance(this).loadCategories();
        Bundle extras = getIntent().getExtras();
        // List handed to the adapter; the receiver clears and refills it, which is why it is
        // final.
        final Categories cats = new Categories();
        // With user_prefs, every store category is added and those whose id appears are marked.
        // Flags already set stay set, since nothing clears them here.
        if (extras.containsKey("user_prefs")){
            ArrayList<Integer> userCats = extras.getIntegerArrayList("user_prefs");
            if (userCats != null){
                for (Category cat: categories){
                    for (Integer userCatId: userCats){
                        if (cat.id == userCatId) {
                            cat.selected = true;
                            break;
                        }
                    }
                    cats.add(cat);
                }
            }
        }

        // Without user_prefs the store list is shown as it is. Only an empty store leads to a
        // fetch, and the adapter below then starts empty until the broadcast arrives.
        if (cats.isEmpty()){
            if (categories != null && !categories.isEmpty()) {
                // just use the bound categories
                cats.addAll(categories);
            } else {
                // get the categories
                progressDialog = new ProgressDialog(UserPrefsActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();

                MyIntentService.startGetCategories(this);
            }
        }

        categoriesAdapter = new CategorySelectAdapter(UserPrefsActivity.this, cats, 0);

        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(categoriesAdapter);


        /**
         * A broadcast receiver for the GET_CATEGORIES action.
         */
        categoriesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.tortedex.beqbe.services.action.GET_CATEGORIES".equals(action)) {
                    // The dialog exists only when onCreate started a fetch.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_categorias, Toast.LENGTH_SHORT).show();
                    } else {
                        Categories newCategories = (Categories) intent.getSerializableExtra("categs");
                        if (newCategories != null && !newCategories.isEmpty()) {
                            // Fetched categories replace the shown list and the categories field
                            // Save reads, with the user's preferences selected as from the store.
                            ArrayList<Integer> userCats = getIntent().getIntegerArrayListExtra("user_prefs");
                            // Each fetched category's flag is set from user_prefs, so ids not
                            // listed are cleared. For example, ids 1 to 4 with user_prefs [2]
                            // leave only 2 selected.
                            for (Category cat: newCategories) cat.selected = userCats != null && userCats.contains(cat.id);
                            categories = newCategories;
                            cats.clear();
                            cats.addAll(newCategories);
                            // A new adapter is set rather than notifying the old one.
                            categoriesAdapter = new CategorySelectAdapter(UserPrefsActivity.this, cats, 0);
                            recyclerView.setAdapter(categoriesAdapter);
                        }
                    }
                }
            }
        };

        // Pick up the intent-filter
        IntentFilter categoriesFilter = new IntentFilter("com.tortedex.beqbe.services.action.GET_CATEGORIES");

        // Register the categories receiver for local broadcasts, for the screen's whole life so the
        // fetched categories also arrive while it is paused
        LocalBroadcastManager.getInstance(UserPrefsActivity.this).registerReceiver(categoriesReceiver, categoriesFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister the categories receiver from local broadcasts
        LocalBroadcastManager.getInstance(UserPrefsActivity.this).unregisterReceiver(categoriesReceiver);

    }

}
