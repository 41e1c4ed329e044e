/*
 * Renders cubes built in memory to HTML through CubeHtmlRenderer and checks the markup by
 * substring. It also checks that CubeDeserializer reads a null wrapped cube. Each rendering test
 * builds ingredients with ing and a two-level category tree with category, calls getHtml once,
 * then asserts which fragments appear or are absent. Robolectric supplies the application context
 * that the renderer takes.
 */
package com.tortedex.beqbe.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;
import com.tortedex.beqbe.json.CubeDeserializer;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.Configs;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Ingredient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CubeHtmlRendererTest {

    /**
     * Only kind and text are set, so configs stays at whatever Ingredient gives it unless a test
     * assigns one.
     */
    private static Ingredient ing(String kind, String text) {
        Ingredient i = new Ingredient();
        i.kind = kind;
        i.text = text;
        return i;
    }

    /**
     * The translations map holds a single "en" entry, and parentId is null for a root category.
     */
    private static Category category(int id, Integer parentId, String name) {
        Category c = new Category();
        c.id = id;
        c.parentId = parentId;
        c.translations = new HashMap<>();
        c.translations.put("en", name);
        return c;
    }

    @Test
    public void rendersIngredientKindsCategoriesAndTags() {
        Cube cube = new Cube();
        Ingredient slides = ing("slideshare", "x");
        slides.configs = new Configs();
        slides.configs.url = "//www.slideshare.net/slideshow/embed_code/1";
        Ingredient music = ing("music", "https://www.mixcloud.com/a/b");
        music.configs = new Configs();
        music.configs.url = "//www.mixcloud.com/widget/iframe/?feed=b";
        // One ingredient of each kind goes in, and the assertions below expect the title
        // ingredient to be left out of the markup.
        cube.ingredients.addAll(Arrays.asList(ing("title", "Hidden title"), ing("text", "<p>Hola</p>"),
                ing("video", "https://www.youtube.com/watch?v=abc123&t=5"), ing("video", "https://vimeo.com/42"),
                ing("audio", "song.mp3"), slides, music, ing("rrss", "[\"https://twitter.com/ana\"]")));
        cube.tag_list.add("playa");
        cube.category_ids.add(11);
        Category parent = category(1, null, "Viajes");
        Category child = category(11, 1, "Playas");
        parent.children = Arrays.asList(child);
        Categories categories = new Categories();
        categories.add(parent);

        // Both rendering tests pass null and true as the last two arguments, so their markup
        // differs only by the cube and categories.
        String html = new CubeHtmlRenderer(RuntimeEnvironment.getApplication(), cube, categories, null, true).getHtml();

        assertFalse(html.contains("Hidden title"));
        assertTrue(html.contains("<p>Hola</p>"));
        // The closing quote right after the id shows that the embed URL stops at the video id, so
        // "&t=5" from the watch URL is dropped.
        assertTrue(html.contains("https://www.youtube.com/embed/abc123\""));
        assertTrue(html.contains("https://player.vimeo.com/video/42\""));
        // The audio text is a bare file name, and the expected source shows it joined onto a file
        // base URL.
        assertTrue(html.contains("<source src=\"https://files.example/api/file/song.mp3\""));
        assertTrue(html.contains("src=\"https://www.slideshare.net/slideshow/embed_code/1\""));
        assertTrue(html.contains("src=\"https://www.mixcloud.com/widget/iframe/?feed=b\""));
        assertTrue(html.contains("icon-twitter"));
        assertTrue(html.contains("href=\"custom:///etiqueta-playa\""));
        // The link uses the child's id, 11, and its label joins the parent and child names with "
        // / ".
        assertTrue(html.contains("href=\"custom:///category-11\">Viajes / Playas<"));
        assertTrue(html.contains("border-color:#1e6fb8;"));
        assertTrue(html.contains("ok.showLoginDialog();"));
    }

    @Test
    public void missingTranslationsAndMusicConfigsLeaveThoseOut() {
        Cube cube = new Cube();
        // noConfigs never gets a Configs, and noUrl gets one with url left unset, so each covers a
        // different missing step; the test expects no iframe from either.
        Ingredient noConfigs = ing("music", "https://www.mixcloud.com/a/b");
        Ingredient noUrl = ing("music", "https://www.mixcloud.com/a/c");
        noUrl.configs = new Configs();
        cube.ingredients.addAll(Arrays.asList(noConfigs, noUrl, ing("text", "<p>Hola</p>")));
        cube.category_ids.add(11);
        Category parent = category(1, null, "Viajes");
        // With its only translation cleared, the parent drops out of the label, which the test
        // expects to read just "Playas".
        parent.translations.clear();
        Category child = category(11, 1, "Playas");
        parent.children = Arrays.asList(child);
        Categories categories = new Categories();
        categories.add(parent);

        String html = new CubeHtmlRenderer(RuntimeEnvironment.getApplication(), cube, categories, null, true).getHtml();

        assertTrue(html.contains("<p>Hola</p>"));
        assertFalse(html.contains("<iframe"));
        assertTrue(html.contains("href=\"custom:///category-11\">Playas<"));
    }

    @Test
    public void aNullWrappedCubeReadsAsAnEmptyCube() {
        // A wrapper whose "qube" is null still yields a Cube object, so reading id does not throw,
        // and id stays at its default of 0.
        Cube cube = new GsonBuilder().registerTypeAdapter(Cube.class, new CubeDeserializer()).create()
                .fromJson("{\"qube\": null}", Cube.class);
        assertEquals(0, cube.id);
    }
}
