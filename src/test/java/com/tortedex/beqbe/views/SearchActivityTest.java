/*
 * Tests SearchActivity against a reset BackendServer whose search returns 20 results per page,
 * newest first: public cubes matching by name or tag, and profiles matching by name. A search
 * starts from the button or from a STRING_TO_SEARCH extra, and grid() runs the started services
 * and lays out the results list so its items exist.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.tortedex.beqbe.Host;
import com.tortedex.beqbe.creditagricolenx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private BackendServer server;

    @Before
    public void backend() throws Exception {
        server = BackendServer.startForTests();
        server.reset();
    }

    private void addCube(int id, String type, String slug, String name) {
        // deepCopy keeps seeded cube 202 unchanged while the copy keeps its other fields, such as
        // privacy and tags; only id, type, slug and name differ.
        JsonObject cube = server.find("cubes", "id", 202).deepCopy();
        cube.addProperty("id", id);
        cube.addProperty("type", type);
        cube.addProperty("slug", slug);
        cube.addProperty("name", name);
        server.table("cubes").add(cube);
    }

    private static SearchActivity search(Intent intent) {
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static RecyclerView grid(SearchActivity search) throws Exception {
        Host.runStartedServices();
        RecyclerView grid = search.findViewById(R.id.customGrid);
        // Lays the RecyclerView out at exactly 480 by 800 pixels, since without a layout pass it
        // creates no item views, so getChildAt would find nothing and scrolling could not reach
        // the end.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return grid;
    }

    private static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void typedTermShowsMatchesPageByPageAndOpensThem() throws Exception {
        // 24 cubes named "Senda 0" to "Senda 23", all matching "senda".
        for (int i = 0; i < 24; i++) addCube(900 + i, "Qube", "senda-" + i, "Senda " + i);
        SearchActivity search = search(new Intent());
        ((EditText) search.findViewById(R.id.cubeSearchEdit)).setText("senda");
        search.findViewById(R.id.cubeSearchBtn).performClick();
        RecyclerView grid = grid(search);
        // Page 1 holds 20 results; scrolling to the end is expected to fetch page 2, indices 20 to
        // 23, for 24 in all.
        assertEquals(20, grid.getAdapter().getItemCount());

        grid.scrollBy(0, 100000);
        assertEquals(24, grid(search).getAdapter().getItemCount());

        grid.getChildAt(0).performClick();
        Intent cube = nextActivity();
        assertEquals(CubeActivityWebView.class.getName(), cube.getComponent().getClassName());
    }

    @Test
    public void emptyBoxNoMatchTagAndProfileResult() throws Exception {
        SearchActivity search = search(new Intent());
        search.findViewById(R.id.cubeSearchBtn).performClick();
        // An empty box gives this toast instead of a search.
        assertEquals(search.getString(R.string.texto_busqueda), ShadowToast.getTextOfLatestToast());

        ((EditText) search.findViewById(R.id.cubeSearchEdit)).setText("xyzzy");
        search.findViewById(R.id.cubeSearchBtn).performClick();
        grid(search);
        assertEquals(View.VISIBLE, search.findViewById(R.id.noResultsTxt).getVisibility());

        // The extra starts a search as soon as the activity opens; "postre" is expected to match
        // one result.
        SearchActivity tagged = search(new Intent().putExtra("com.tortedex.beqbe.STRING_TO_SEARCH", "postre"));
        RecyclerView grid = grid(tagged);
        assertEquals(1, grid.getAdapter().getItemCount());

        ((EditText) tagged.findViewById(R.id.cubeSearchEdit)).setText("bruno");
        tagged.findViewById(R.id.cubeSearchBtn).performClick();
        // A profile result, which the backend sends with type "Profile", is expected to open
        // DeepLinksActivity with the profile's site URL rather than a cube screen.
        grid(tagged).getChildAt(0).performClick();
        Intent link = nextActivity();
        assertEquals(DeepLinksActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://www.cubesite.example/p/bruno", link.getDataString());
    }
}
