package com.tortedex.beqbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tortedex.beqbe.adapters.EditCubeIngredientsAdapter;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.views.AddIngredientActivity;
import com.tortedex.beqbe.views.CubeActivityWebView;
import com.tortedex.beqbe.views.EditCubeActivity;
import com.tortedex.beqbe.views.EditIngredientActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class EditCubeActivityTest {

  private static Ingredient ingredient(int id, String kind, String title, String text, int position) {
    Ingredient ing = new Ingredient();
    ing.id = id;
    ing.kind = kind;
    ing.title = title;
    ing.text = text;
    ing.position = position;
    return ing;
  }

  /** The seed's cube 201 of Ana, as the cube page hands it over. */
  private static EditCubeActivity openCube() {
    Context ctx = RuntimeEnvironment.getApplication();
    ctx.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).edit()
        .putString("auth_token", "token-ana").putInt("profile_id", 101).commit();
    Cube cube = new Cube();
    cube.id = 201;
    cube.name = "Playas de Asturias";
    cube.description = "Las mejores calas";
    cube.ingredients.add(ingredient(601, "text", "Rodiles", "Arena fina y olas.", 1));
    cube.ingredients.add(ingredient(602, "audio", null, "seedaudio201", 2));
    Intent intent = new Intent(ctx, EditCubeActivity.class)
        .putExtra("com.tortedex.beqbe.CUBE_ID", 201).putExtra("com.tortedex.beqbe.CUBE", cube);
    EditCubeActivity activity = Robolectric.buildActivity(EditCubeActivity.class, intent).setup().get();
    idle();
    return activity;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static View row(Activity activity, int position, int id) {
    RecyclerView list = activity.findViewById(R.id.cubeRecyclerView);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 4000);
    return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
  }

  private static void click(View view) {
    view.performClick();
    idle();
  }

  @Test
  public void editedCubeIsSavedToTheBackendAndItsPageOpens() throws Exception {
    BackendServer server = BackendServer.startForTests();
    server.reset();
    EditCubeActivity activity = openCube();
    ShadowActivity shadow = shadowOf(activity);

    // a text ingredient added through its screen
    click(activity.findViewById(R.id.switchToText));
    ShadowActivity.IntentForResult add = shadow.getNextStartedActivityForResult();
    assertEquals(AddIngredientActivity.class.getName(), add.intent.getComponent().getClassName());
    Activity adder = Robolectric.buildActivity(AddIngredientActivity.class, add.intent).setup().get();
    idle();
    ((TextView) adder.findViewById(R.id.ingTextTitle)).setText("Gulpiyuri");
    ((TextView) adder.findViewById(R.id.ingTextCont)).setText("Una playa interior.");
    click(adder.findViewById(R.id.saveTextBtn));
    shadow.receiveResult(add.intent, shadowOf(adder).getResultCode(), shadowOf(adder).getResultIntent());
    idle();

    // the new row moves to the top, the first seeded row is deleted
    EditCubeIngredientsAdapter adapter = (EditCubeIngredientsAdapter) ((RecyclerView) activity.findViewById(R.id.cubeRecyclerView)).getAdapter();
    adapter.onItemMove(3, 1);
    click(row(activity, 2, R.id.delete_layout));

    // editing a row afterwards keeps the deletion and the order
    click(row(activity, 1, R.id.ingredientTitle));
    ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
    assertEquals(EditIngredientActivity.class.getName(), edit.intent.getComponent().getClassName());
    shadow.receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("title", "Gulpiyuri!"));
    idle();
    List<String> titles = new ArrayList<>();
    for (Ingredient ing : adapter.getIngredients()) titles.add(ing.title);
    assertEquals("[Playas de Asturias, Gulpiyuri!, null]", titles.toString());

    click(row(activity, 0, R.id.cubeTitle));
    ((EditText) row(activity, 0, R.id.cubeTitleEdit)).setText("Playas del norte");
    click(activity.findViewById(R.id.saveTextBtn));
    Host.runStartedServices();

    JsonObject cube = server.find("cubes", "id", 201);
    assertEquals("Playas del norte", cube.get("name").getAsString());
    JsonObject added = null;
    JsonObject kept = null;
    for (JsonElement e : cube.getAsJsonArray("ingredients")) {
      JsonObject ing = e.getAsJsonObject();
      assertFalse(ing.toString(), ing.get("id").getAsInt() == 601);
      if (ing.get("id").getAsInt() == 602) kept = ing;
      else added = ing;
    }
    assertEquals(2, cube.getAsJsonArray("ingredients").size());
    assertEquals("Gulpiyuri!", added.get("title").getAsString());
    assertTrue(added.get("position").getAsInt() < kept.get("position").getAsInt());
    assertEquals(CubeActivityWebView.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

    // a cube uploaded with other ingredients refreshes the list
    Cube uploaded = new Cube();
    uploaded.id = 201;
    uploaded.ingredients.add(ingredient(601, "text", "Rodiles", "Arena fina y olas.", 1));
    LocalBroadcastManager.getInstance(activity).sendBroadcast(
        new Intent("com.tortedex.beqbe.services.action.ING_UPLOADED").putExtra("com.tortedex.beqbe.CUBE", uploaded));
    idle();
    assertEquals(2, adapter.getItemCount());
  }
}
