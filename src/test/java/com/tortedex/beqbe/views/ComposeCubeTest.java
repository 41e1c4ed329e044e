/*
 * Drives the cube composer through the user interface and checks the cubes it publishes or
 * refuses. openComposer signs in, adds category 9, opens the composer from the home screen's
 * compose button and runs the services started during setup. The tests then act through tap, type,
 * tag and pickCategories and read the ingredient panel with panelRows. Results are checked on
 * backend rows, started intents, toasts and files, and Device.AudioEffects is installed as a
 * shadow for every test.
 */
package com.tortedex.beqbe.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.tortedex.beqbe.Device;
import com.tortedex.beqbe.Host;
import com.tortedex.beqbe.adapters.CubeIngAdapter;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.services.CubeActionsIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.AudioEffects.class)
public class ComposeCubeTest {
    /**
     * Backend returned by Device.signedIn, queried directly for the published cube.
     */
    private BackendServer backend;
    /**
     * Kept so a test can recreate the activity; composer must be read from it again afterwards.
     */
    private ActivityController<CubeFragmentActivity> controller;
    private CubeFragmentActivity composer;

    @Before
    public void openComposer() throws Exception {
        backend = Device.signedIn();
        backend.table("categories").add(JsonParser.parseString("{id: 9, translations: {es: 'Música', en: 'Music'}}"));
        MainCubesActivity home = Robolectric.buildActivity(MainCubesActivity.class).setup().get();
        home.findViewById(R.id.navigation_compose).performClick();
        Intent compose = shadowOf(home).getNextStartedActivity();
        // The compose button must open CubeFragmentActivity, and that same intent builds the
        // composer.
        assertEquals(CubeFragmentActivity.class.getName(), compose.getComponent().getClassName());
        controller = Robolectric.buildActivity(CubeFragmentActivity.class, compose).setup();
        composer = controller.get();
        // Runs the services the composer started while opening, so later runStartedServices calls
        // see only what the test causes.
        Host.runStartedServices();
    }

    /**
     * Advancing the looper clock 200 ms runs work posted with short delays after the click.
     */
    private void tap(int id) {
        composer.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Only sets the text; nothing is clicked and no editor action fires.
     */
    private void type(int id, String text) {
        ((TextView) composer.findViewById(id)).setText(text);
    }

    private int panelRows() {
        return ((RecyclerView) composer.findViewById(R.id.gridIngs)).getAdapter().getItemCount();
    }

    /**
     * The DONE editor action submits the typed text, and the tests then read the toast or the
     * stored tag list.
     */
    private void tag(String text) {
        EditText tags = composer.findViewById(R.id.cubeTagsEdit);
        tags.setText(text);
        tags.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Clicks the check box of the first count rows, which must already be laid out.
     */
    private void pickCategories(int count) {
        RecyclerView grid = composer.findViewById(R.id.recycler_view);
        for (int i = 0; i < count; i++)
            grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.categoryCheck).performClick();
    }

    @Test
    public void composesAndPublishesACubeWithEveryIngredient() throws Exception {
        tap(R.id.capturePhoto);
        tap(R.id.switchToVideo);
        tap(R.id.captureVideo);
        composer.findViewById(R.id.stopRecording).performClick();
        Device.decodes(composer.getFilesDir());
        shadowOf(Looper.getMainLooper()).idle();
        tap(R.id.switchToAudio);
        tap(R.id.record);
        // A 300 ms wall-clock pause between the two record taps.
        Thread.sleep(300);
        tap(R.id.record);
        Device.decodes(composer.getFilesDir());
        tap(R.id.play);
        tap(R.id.saveBtn);
        tap(R.id.switchToText);
        type(R.id.ingTextTitle, "Nota");
        type(R.id.ingTextCont, "primera\nsegunda");
        tap(R.id.saveTextBtn);
        tap(R.id.switchToFoto);
        tap(R.id.openGallery);
        Intent pick = shadowOf(composer).getNextStartedActivityForResult().intent;
        shadowOf(composer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Device.galleryPicture("playa.jpg")));
        // The gallery photo is processed in the background, so this polls up to 2.5 s for the
        // fifth row.
        for (int i = 0; i < 50 && panelRows() < 5; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(5, panelRows());

        // The text moves to the top and the photo is deleted from its row.
        RecyclerView panel = composer.findViewById(R.id.gridIngs);
        ((CubeIngAdapter) panel.getAdapter()).onItemMove(3, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Moving the text from row 3 to row 0 shifts the first three rows down one, so row 1 is
        // now the captured photo; deleting it leaves text, video, audio and the gallery picture,
        // the order asserted at the end.
        panel.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.delete_layout).performClick();
        assertEquals(4, panelRows());

        tap(R.id.acceptCubeBtn);
        tap(R.id.cubeTitle);
        type(R.id.cubeTitleEdit, "Vacaciones");
        tap(R.id.cubeSubTitle);
        type(R.id.cubeSubTitleEdit, "En la playa");
        tap(R.id.selectCubeImage);
        Intent choose = shadowOf(composer).getNextStartedActivityForResult().intent;
        // The chooser is built from the composer's own intent, and its result is fed back to the
        // composer by hand.
        ChoseCubeImageActivity chooser = Robolectric.buildActivity(ChoseCubeImageActivity.class, choose).setup().get();
        chooser.findViewById(R.id.capturePhoto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        chooser.findViewById(R.id.saveTextBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(composer).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        tag("viaje");
        pickCategories(2);
        tap(R.id.categoryCheck);
        tap(R.id.saveBtn);
        // Publishing starts the create service, and running it lets the composer open the web view
        // for the new cube.
        Host.runStartedServices();

        Intent opened = shadowOf(composer).getNextStartedActivity();
        assertEquals(CubeActivityWebView.class.getName(), opened.getComponent().getClassName());
        JsonObject cube = backend.find("cubes", "name", "Vacaciones");
        // The opened web view must carry the backend id of the cube just created.
        assertEquals(cube.get("id").getAsInt(), opened.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0));
        assertEquals("En la playa", cube.get("description").getAsString());
        assertEquals("viaje", cube.getAsJsonArray("tag_list").get(0).getAsString());
        assertEquals(2, cube.getAsJsonArray("category_ids").size());
        assertEquals(0, cube.get("privacy_level").getAsInt());
        assertTrue(cube.has("thumbnail_id"));
        StringBuilder kinds = new StringBuilder();
        for (JsonElement ing : cube.getAsJsonArray("ingredients"))
            kinds.append(ing.getAsJsonObject().get("kind").getAsString()).append(' ');
        // The order follows the panel after the move and the delete, each kind followed by one
        // space.
        assertEquals("text video audio carousel ", kinds.toString());
    }

    @Test
    public void refusesEmptyTextEmptyTitleShortTagsAndAFourthCategory() throws Exception {
        tap(R.id.switchToText);
        type(R.id.ingTextTitle, "Solo título");
        // A title without content is refused and adds no row.
        tap(R.id.saveTextBtn);
        assertEquals(0, panelRows());

        tap(R.id.acceptCubeBtn);
        tap(R.id.cubeTitle);
        type(R.id.cubeTitleEdit, "   ");
        // A title of spaces is refused with a toast and starts no service.
        tap(R.id.saveBtn);
        assertEquals(composer.getString(R.string.error_titulo_vacio), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(composer.getApplication()).getNextStartedService());

        tag("a");
        // A one-letter tag is refused, and only "ok" ends up in tag_list.
        assertEquals(composer.getString(R.string.error_etiqueta_corta), ShadowToast.getTextOfLatestToast());
        tag("ok");
        // Picking a fourth category is refused with the limit toast, leaving three, as asserted at
        // the end.
        pickCategories(4);
        assertEquals(composer.getString(R.string.limite_maximo_categorias), ShadowToast.getTextOfLatestToast());
        tap(R.id.saveBtn); // refused again for the title, after reading the categories
        type(R.id.cubeTitleEdit, "Con título");
        tap(R.id.saveBtn);
        // Only now, with a real title, is the create service started.
        Intent create = shadowOf(composer.getApplication()).getNextStartedService();
        assertNotNull(create);
        Cube cube = (Cube) create.getSerializableExtra(CubeActionsIntentService.EXTRA_CUBE);
        assertEquals("[ok]", cube.tag_list.toString());
        assertEquals(3, cube.category_ids.size());
    }

    @Test
    public void aLongGalleryVideoIsTrimmedToTwentySeconds() throws Exception {
        tap(R.id.switchToVideo);
        tap(R.id.openGallery);
        Intent pick = shadowOf(composer).getNextStartedActivityForResult().intent;
        // A 30-second gallery video makes the composer start the trim screen, whose intent is
        // taken next.
        shadowOf(composer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Device.galleryVideo("olas.mp4", 30)));
        Intent trim = shadowOf(composer).getNextStartedActivityForResult().intent;
        File trimmed = new File(composer.getFilesDir(), "trim_olas.mp4");
        // Registers a frame at 1,000,000 microseconds, one second, for the trimmed file so the
        // frame retriever can return it.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(trimmed.getPath()), 1000000,
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        Activity trimmer = Robolectric.buildActivity(EditIngredientActivity.class, trim).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        trimmer.findViewById(R.id.btSave).performClick();
        // Trimming finishes in the background, so this polls up to 200 times at 20 ms, about 4 s,
        // until the trimmer finishes.
        for (int i = 0; i < 200 && !trimmer.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The trimmer's result code and intent are passed back to the composer by hand.
        shadowOf(composer).receiveResult(trim, shadowOf(trimmer).getResultCode(), shadowOf(trimmer).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, panelRows());
        // The first track of the trimmed file must have a duration of 20000.
        assertEquals(20000, MovieCreator.build(trimmed.getPath()).getTracks().get(0).getDuration());
    }

    @Test
    public void aSecondQuickDeleteIsIgnoredAndTheRestoredPanelClosesOffScreen() throws Exception {
        tap(R.id.switchToText);
        for (String title : new String[]{"Uno", "Dos"}) {
            type(R.id.ingTextTitle, title);
            type(R.id.ingTextCont, "texto");
            tap(R.id.saveTextBtn);
        }
        assertEquals(2, panelRows());
        View delete = ((RecyclerView) composer.findViewById(R.id.gridIngs)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.delete_layout);
        // The second click follows at once and must not remove a second row.
        delete.performClick();
        delete.performClick();
        assertEquals(1, panelRows());

        // the panel left open comes back open after a recreation, and closing it hides it again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Recreating replaces the activity, so composer is read from the controller again.
        controller.recreate();
        composer = controller.get();
        tap(R.id.switchToText);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View panel = composer.findViewById(R.id.gridIngsParent);
        // A left margin plus translation below zero puts the panel's left edge outside the parent,
        // off screen.
        assertTrue(((FrameLayout.LayoutParams) panel.getLayoutParams()).leftMargin + panel.getTranslationX() < 0);
    }

    @Test
    public void anUnreadableRecordingIsNotShownAsPlaying() throws Exception {
        tap(R.id.switchToAudio);
        tap(R.id.record);
        Thread.sleep(300);
        tap(R.id.record);
        // Every WAV in the files directory is set to throw an IOException when the media player
        // loads it.
        for (File f : composer.getFilesDir().listFiles())
            if (f.getName().endsWith(".wav"))
                ShadowMediaPlayer.addException(DataSource.toDataSource(f.getAbsolutePath()), new IOException("unreadable"));
        tap(R.id.play);
        // The play button must keep the play drawable, because playback never started.
        assertEquals(R.drawable.play, shadowOf(((ImageView) composer.findViewById(R.id.play)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aGalleryVideoWithoutADurationIsAdded() throws Exception {
        tap(R.id.switchToVideo);
        tap(R.id.openGallery);
        Intent pick = shadowOf(composer).getNextStartedActivityForResult().intent;
        // A duration of 0 leads to no trim screen; the video still has to be added.
        shadowOf(composer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Device.galleryVideo("sin_duracion.mp4", 0)));
        // Polls up to 2.5 s for the background work that adds the row.
        for (int i = 0; i < 50 && panelRows() < 1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, panelRows());
    }
}
