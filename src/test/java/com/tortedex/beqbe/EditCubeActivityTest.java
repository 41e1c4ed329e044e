/*
 * Drives the cube editor under Robolectric against a stub backend, checking both the adapter's
 * list and the records the backend holds after a save. Each test builds the editor from an intent
 * that carries a Cube, taps rows of its RecyclerView, and hands the results of the ingredient
 * screens back by hand. The shared helpers seed a two-ingredient cube, store a signed-in session
 * in shared preferences, lay the list out so row views exist, and idle the main looper after each
 * tap so that posted work runs before the next assertion. Media downloads, trims and crops finish
 * off the main thread, so await polls with sleeps and idles. Saves reach the backend only once the
 * started services are run.
 */
package com.tortedex.beqbe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortedex.beqbe.adapters.EditCubeIngredientsAdapter;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.CubeViewIng;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.retrofit.FileStackClient;
import com.tortedex.beqbe.retrofit.FilestackApiClient;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.views.AddIngredientActivity;
import com.tortedex.beqbe.views.CubeActivityWebView;
import com.tortedex.beqbe.views.EditCubeActivity;
import com.tortedex.beqbe.views.EditIngredientActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class EditCubeActivityTest {

  /**
   * Fills only the fields these tests read; gap keeps its default unless inGap sets it.
   */
  private static Ingredient ingredient(int id, String kind, String title, String text, int position) {
    Ingredient ing = new Ingredient();
    ing.id = id;
    ing.kind = kind;
    ing.title = title;
    ing.text = text;
    ing.position = position;
    return ing;
  }

  /** The seed's cube 201 of Ana. */
  private static Cube seedCube() {
    Cube cube = new Cube();
    cube.id = 201;
    cube.name = "Playas de Asturias";
    cube.description = "Las mejores calas";
    cube.ingredients.add(ingredient(601, "text", "Rodiles", "Arena fina y olas.", 1));
    // The audio row has no title and keeps its file handle in text.
    cube.ingredients.add(ingredient(602, "audio", null, "seedaudio201", 2));
    return cube;
  }

  /** The cube's editor, as the cube page opens it. */
  private static EditCubeActivity openCube(Cube cube) {
    Context ctx = RuntimeEnvironment.getApplication();
    // commit rather than apply, so the token and profile id are on disk before the activity is
    // created.
    ctx.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).edit()
        .putString("auth_token", "token-ana").putInt("profile_id", 101).commit();
    Intent intent = new Intent(ctx, EditCubeActivity.class)
        .putExtra("com.tortedex.beqbe.CUBE_ID", 201).putExtra("com.tortedex.beqbe.CUBE", cube);
    // setup() drives the activity to resumed; the idle then runs whatever it posted, such as
    // filling the list.
    EditCubeActivity activity = Robolectric.buildActivity(EditCubeActivity.class, intent).setup().get();
    idle();
    return activity;
  }

  private static void idle() {
    // Runs the tasks queued on the main looper, so posted UI work, started activities and toasts
    // are in place before the test looks.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static View row(Activity activity, int position, int id) {
    RecyclerView list = activity.findViewById(R.id.cubeRecyclerView);
    // A RecyclerView binds no holders until it is measured and laid out; this fixed 480 by 4000
    // box is tall enough for the few rows these tests use. A row outside it would give a null
    // holder and a NullPointerException.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 4000);
    return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
  }

  private static void click(View view) {
    // performClick runs the listener at once; the idle lets the work it posts land.
    view.performClick();
    idle();
  }

  @Test
  public void editedCubeIsSavedToTheBackendAndItsPageOpens() throws Exception {
    // The returned server holds the tables that are read after the save.
    BackendServer server = Device.signedIn();
    EditCubeActivity activity = openCube(seedCube());
    ShadowActivity shadow = shadowOf(activity);

    // a text ingredient added through its screen
    click(activity.findViewById(R.id.switchToText));
    // The shadow records the intent for a result instead of launching it, so the test builds the
    // adder itself from the same intent.
    ShadowActivity.IntentForResult add = shadow.getNextStartedActivityForResult();
    assertEquals(AddIngredientActivity.class.getName(), add.intent.getComponent().getClassName());
    Activity adder = Robolectric.buildActivity(AddIngredientActivity.class, add.intent).setup().get();
    idle();
    ((TextView) adder.findViewById(R.id.ingTextTitle)).setText("Gulpiyuri");
    ((TextView) adder.findViewById(R.id.ingTextCont)).setText("Una playa interior.");
    click(adder.findViewById(R.id.saveTextBtn));
    // Delivers the adder's result to the editor, as the system would when the adder finishes.
    shadow.receiveResult(add.intent, shadowOf(adder).getResultCode(), shadowOf(adder).getResultIntent());
    idle();

    // the audio row moves to the top, the text row is deleted, the new row stays below
    EditCubeIngredientsAdapter adapter = (EditCubeIngredientsAdapter) ((RecyclerView) activity.findViewById(R.id.cubeRecyclerView)).getAdapter();
    // Position 0 is the cube's header row, so the rows are header, text 601, audio 602, new text.
    // Moving 2 to 1 gives header, audio, 601, new, so the delete at position 2 removes 601.
    adapter.onItemMove(2, 1);
    click(row(activity, 2, R.id.delete_layout));

    // editing a row afterwards keeps the deletion and the order
    click(row(activity, 2, R.id.ingredientTitle));
    ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
    assertEquals(EditIngredientActivity.class.getName(), edit.intent.getComponent().getClassName());
    shadow.receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("title", "Gulpiyuri!"));
    idle();
    List<String> titles = new ArrayList<>();
    for (Ingredient ing : adapter.getIngredients()) titles.add(ing.title);
    // Header title, the untitled audio row, then the edited new row: 601 has not come back and the
    // move held.
    assertEquals("[Playas de Asturias, null, Gulpiyuri!]", titles.toString());

    // Tapping the header title shows an edit field for the cube's name in row 0.
    click(row(activity, 0, R.id.cubeTitle));
    ((EditText) row(activity, 0, R.id.cubeTitleEdit)).setText("Playas del norte");
    click(activity.findViewById(R.id.saveTextBtn));
    // The save starts service work; running it here is what makes the backend's copy change.
    Host.runStartedServices();

    JsonObject cube = server.find("cubes", "id", 201);
    assertEquals("Playas del norte", cube.get("name").getAsString());
    JsonObject added = null;
    JsonObject kept = null;
    for (JsonElement e : cube.getAsJsonArray("ingredients")) {
      JsonObject ing = e.getAsJsonObject();
      // Ingredient 601 must be gone from the stored cube; the message prints the offending record.
      assertFalse(ing.toString(), ing.get("id").getAsInt() == 601);
      if (ing.get("id").getAsInt() == 602) kept = ing;
      else added = ing;
    }
    assertEquals(2, cube.getAsJsonArray("ingredients").size());
    assertEquals("Gulpiyuri!", added.get("title").getAsString());
    // The new row keeps its place after the audio row in the stored order.
    assertTrue(added.get("position").getAsInt() > kept.get("position").getAsInt());
    // After saving, the editor opens the cube's web page.
    assertEquals(CubeActivityWebView.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

    // a cube uploaded with other ingredients refreshes the list
    Cube uploaded = new Cube();
    uploaded.id = 201;
    uploaded.ingredients.add(ingredient(601, "text", "Rodiles", "Arena fina y olas.", 1));
    LocalBroadcastManager.getInstance(activity).sendBroadcast(
        new Intent("com.tortedex.beqbe.services.action.ING_UPLOADED").putExtra("com.tortedex.beqbe.CUBE", uploaded));
    idle();
    // Two items are the header and the broadcast cube's single ingredient, down from three, so the
    // list was rebuilt from the broadcast's cube.
    assertEquals(2, adapter.getItemCount());
  }

  private static Ingredient inGap(int id, String title, int gap, int position) {
    Ingredient ing = ingredient(id, "text", title, "texto", position);
    // gap sits beside position; the drag test reads both after a move.
    ing.gap = gap;
    return ing;
  }

  @Test
  public void aCubePassedAloneIsEditedAndARowDraggedLowJoinsTheGapAbove() throws Exception {
    Device.signedIn();
    Cube cube = seedCube();
    cube.ingredients.clear();
    cube.ingredients.add(inGap(611, "A", 1, 0));
    cube.ingredients.add(inGap(612, "B", 2, 0));
    cube.ingredients.add(inGap(613, "C", 2, 1));
    Context ctx = RuntimeEnvironment.getApplication();
    // Only the cube extra is passed, with no CUBE_ID.
    Intent intent = new Intent(ctx, EditCubeActivity.class).putExtra("com.tortedex.beqbe.CUBE", cube);
    EditCubeActivity activity = Robolectric.buildActivity(EditCubeActivity.class, intent).setup().get();
    idle();
    EditCubeIngredientsAdapter adapter = (EditCubeIngredientsAdapter) ((RecyclerView) activity.findViewById(R.id.cubeRecyclerView)).getAdapter();
    // Three ingredients plus the header row, whose title is the cube's name.
    assertEquals(4, adapter.getItemCount());
    assertEquals("Playas de Asturias", adapter.getIngredients().get(0).title);

    // A goes below C: it takes C's gap and the last place in it
    adapter.onItemMove(1, 3);
    StringBuilder order = new StringBuilder();
    // subList(1, 4) skips the header row.
    for (Ingredient ing : adapter.getIngredients().subList(1, 4)) order.append(ing.title).append(ing.gap).append(ing.position).append(' ');
    assertEquals("B20 C21 A22 ", order.toString());
  }

  @Test
  public void rowsOfACubeMissingFromTheStoreStayOnQuickOrUnsavedTaps() throws Exception {
    Device.signedIn();
    Cube cube = seedCube();
    cube.ingredients.add(ingredient(0, "text", "Pendiente", "sin subir", 3));
    EditCubeActivity activity = openCube(cube);
    EditCubeIngredientsAdapter adapter = (EditCubeIngredientsAdapter) ((RecyclerView) activity.findViewById(R.id.cubeRecyclerView)).getAdapter();

    // the row without a server id can be neither opened nor deleted
    click(row(activity, 3, R.id.ingredientTitle));
    // The row with id 0 shows the not_modifiable toast instead of opening its editor.
    assertEquals(activity.getString(R.string.not_modifiable), ShadowToast.getTextOfLatestToast());
    // Clearing the toast keeps the delete check from passing on the first toast.
    ShadowToast.reset();
    click(row(activity, 3, R.id.delete_layout));
    assertEquals(activity.getString(R.string.not_modifiable), ShadowToast.getTextOfLatestToast());
    assertEquals(4, adapter.getItemCount());

    // a second tap on a row on its way out deletes nothing more
    View delete = row(activity, 1, R.id.delete_layout);
    click(delete);
    click(delete);
    // Only one row went: 4 becomes 3, and the pending row moves to index 2, after the header and
    // the audio row.
    assertEquals(3, adapter.getItemCount());
    assertEquals("Pendiente", adapter.getIngredients().get(2).title);
  }

  /** A file uploaded to FileStack as the app uploads one; its handle. */
  private static String upload(File file, String type) throws Exception {
    String url = FilestackApiClient.createFilestackService(FileStackClient.class)
        .uploadFileBqb(file.getName(), RequestBody.create(MediaType.parse(type), file), type).execute().body()
        .getAsJsonObject().get("url").getAsString();
    // The handle is the last segment of the returned url, the part after the final slash.
    return url.substring(url.lastIndexOf('/') + 1);
  }

  /** Idles the main thread until done, as downloads, trims and crops finish off it. */
  private static void await(BooleanSupplier done) throws InterruptedException {
    // At most 200 rounds of 50 ms, about ten seconds; the final assert fails the test if the
    // condition never held.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      idle();
    }
    assertTrue(done.getAsBoolean());
  }

  /** A tap on the row opens its editor; there a new title, the save button, and the result goes back. */
  private static CubeViewIng edit(EditCubeActivity activity, int position, String title, int save) throws Exception {
    ShadowActivity shadow = shadowOf(activity);
    click(row(activity, position, R.id.ingredientTitle));
    // The editor may be started only after work off the main thread, so wait until the shadow has
    // recorded it.
    await(() -> shadow.peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
    // The ingredient as the cube editor prepared it, with the local paths of the downloaded files.
    CubeViewIng ing = (CubeViewIng) started.intent.getSerializableExtra("ingredient");
    // For a video, a single 8 by 8 frame at one second is registered for the trim_ file named
    // after the video in the files directory, so the shadow retriever can return a thumbnail of
    // the trimmed clip.
    if (ing.videoPath != null) ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(
        new File(activity.getFilesDir(), "trim_" + new File(ing.videoPath).getName()).getPath()), 1000000, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    Activity editor = Robolectric.buildActivity(EditIngredientActivity.class, started.intent).setup().get();
    idle();
    ImageView crop = editor.findViewById(R.id.cropImageView);
    // Only the photo editor has a crop view; for it, wait until the image has been loaded into
    // that view.
    await(() -> crop == null || crop.getDrawable() != null);
    ((EditText) editor.findViewById(R.id.ingTitleEdit)).setText(title);
    // The save button's id differs by editor: btSave for video, saveBtn for the others.
    click(editor.findViewById(save));
    // The result is set only after the off-thread trim or crop, so wait for the editor to finish.
    await(editor::isFinishing);
    shadow.receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    idle();
    return ing;
  }

  @Test
  public void savedAudioVideoAndPhotoAreDownloadedEditedAndSaved() throws Exception {
    BackendServer server = Device.signedIn();
    File dir = RuntimeEnvironment.getApplication().getFilesDir();
    // Real media made by the other test class's helpers, uploaded so the backend holds bytes for
    // each handle.
    String audio = upload(EditIngredientActivityTest.wav(new File(dir, "mar.wav"), 2), "audio/x-wav");
    String video = upload(EditIngredientActivityTest.mp4(new File(dir, "olas.mp4"), 5), "video/mp4");
    Bitmap green = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    green.eraseColor(Color.GREEN);
    File jpeg = new File(dir, "faro.jpg");
    try (FileOutputStream out = new FileOutputStream(jpeg)) {
      green.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
    String photo = upload(jpeg, "image/jpeg");
    // the cube holds the sound, a video and a gallery of one photo
    JsonObject cube = server.find("cubes", "id", 201);
    // Index 1 is the audio ingredient 602; its text and asset 304 now point at the uploaded sound.
    cube.getAsJsonArray("ingredients").get(1).getAsJsonObject().addProperty("text", audio);
    server.find("assets", "id", 304).addProperty("fp_id", audio);
    // Assets 305 and 306 for the clip and the photo, a gallery 501 on cube 201 holding asset 306,
    // and ingredients 606 and 607 that point at them through element_type and element_id.
    server.table("assets").add(JsonParser.parseString("{id: 305, fp_id: '" + video + "', content_type: 'video/mp4', creator_user_id: 1}"));
    server.table("assets").add(JsonParser.parseString("{id: 306, fp_id: '" + photo + "', content_type: 'image/jpeg', creator_user_id: 1}"));
    server.table("galleries").add(JsonParser.parseString("{id: 501, qube_id: 201, items: [{asset_id: 306}]}"));
    cube.getAsJsonArray("ingredients").add(JsonParser.parseString("{id: 606, kind: 'video', element_type: 'Asset', element_id: 305, text: '" + video + "', position: 3, gap: 1}"));
    cube.getAsJsonArray("ingredients").add(JsonParser.parseString("{id: 607, kind: 'carousel', element_type: 'Gallery', element_id: 501, position: 4, gap: 1}"));

    List<Cube> fetched = new ArrayList<>();
    // Catches the cube from the GET_CUBE broadcast, so the editor opens on the backend's current
    // data instead of the seed.
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        fetched.add((Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE"));
      }
    }, new IntentFilter("com.tortedex.beqbe.services.action.GET_CUBE"));
    MyIntentService.startGetCube(RuntimeEnvironment.getApplication(), 201);
    Host.runStartedServices();
    // get(0) throws if no broadcast arrived.
    EditCubeActivity activity = openCube(fetched.get(0));

    // Rows 2, 3 and 4 are the audio, video and gallery ingredients. The returned ingredient still
    // names the downloaded file, which must equal the uploaded bytes.
    CubeViewIng sound = edit(activity, 2, "Mar", R.id.saveBtn);
    assertArrayEquals(server.file(audio), Files.readAllBytes(new File(sound.filePath).toPath()));
    CubeViewIng clip = edit(activity, 3, "Olas", R.id.btSave);
    assertArrayEquals(server.file(video), Files.readAllBytes(new File(clip.videoPath).toPath()));
    edit(activity, 4, "Faro", R.id.saveBtn);
    click(activity.findViewById(R.id.saveTextBtn));
    Host.runStartedServices();

    JsonArray ings = server.find("cubes", "id", 201).getAsJsonArray("ingredients");
    // Ingredients 601, the audio, the video and the gallery.
    assertEquals(4, ings.size());
    JsonObject savedSound = ings.get(1).getAsJsonObject(), savedClip = ings.get(2).getAsJsonObject();
    assertEquals("Mar", savedSound.get("title").getAsString());
    assertNotNull(server.file(savedSound.get("text").getAsString()));
    // A different handle means the edited audio was uploaded as a new file.
    assertFalse(audio.equals(savedSound.get("text").getAsString()));
    assertEquals("Olas", savedClip.get("title").getAsString());
    assertNotNull(server.file(savedClip.get("text").getAsString()));
    assertFalse(video.equals(savedClip.get("text").getAsString()));
    assertEquals("Faro", ings.get(3).getAsJsonObject().get("title").getAsString());
    JsonArray slides = server.find("galleries", "id", 501).getAsJsonArray("items");
    // Still one slide, but it names a new asset whose image was uploaded anew.
    assertEquals(1, slides.size());
    String edited = server.find("assets", "id", slides.get(0).getAsJsonObject().get("asset_id").getAsInt()).get("fp_id").getAsString();
    Bitmap faro = BitmapFactory.decodeByteArray(server.file(edited), 0, server.file(edited).length);
    assertFalse(photo.equals(edited));
    // Green within 8 of full, which allows for JPEG loss.
    assertEquals(255, Color.green(faro.getPixel(20, 15)), 8);
  }
}
