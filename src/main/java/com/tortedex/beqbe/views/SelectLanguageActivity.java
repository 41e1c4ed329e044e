/*
 * Lets the user pick Spanish or English content. The choice is written to the shared
 * ContentTypes.CONTENT_LANGUAGE field and the cached grid and categories files are deleted. The
 * main cubes screen is then started again while this screen finishes.
 */
package com.tortedex.beqbe.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.utils.ContentTypes;

import java.io.File;

public class SelectLanguageActivity extends AppCompatActivity {


    /**
     * Both files live in the app's internal files directory; each delete returns false when the
     * file is absent, and that result is ignored.
     */
    private void deleteCachedFiles(){
        // delete the cache files
        File cacheGridFile = new File(getFilesDir(), "grid_cache.json");
        cacheGridFile.delete();
        File categoryFile = new File(getFilesDir(), "categories.json");
        categoryFile.delete();
    }

    private void restartWithLanguage(){
        // reopen the main screen without the cached content
        Intent mIntent = new Intent(this, MainCubesActivity.class);
        // The cache is removed before the new screen starts, so it cannot read the old content.
        deleteCachedFiles();
        startActivity(mIntent);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_content_language);

        View spanishButton = findViewById(R.id.language_select_spanish);
        View englishButton = findViewById(R.id.language_select_english);

        spanishButton.setOnClickListener(v -> {
            // The language is set before restartWithLanguage, so the restarted screen already sees
            // it.
            ContentTypes.CONTENT_LANGUAGE = "es";
            restartWithLanguage();
        });
        englishButton.setOnClickListener(v -> {
            ContentTypes.CONTENT_LANGUAGE = "en";
            restartWithLanguage();
        });
    }
}
