/*
 * Checks that cube work done offline is held on the device and replayed later against the backend.
 * Device.online switches connectivity, and connectivityReturns broadcasts the change and idles the
 * main looper so the app's receiver can react; any service that reaction starts still needs
 * Host.runStartedServices to run. The tests build pending requests directly with queue, which
 * always targets cube 201, and ingredientOf looks up rows of that cube on the backend afterwards.
 * The retry test writes the PENDING_RETRIES preferences itself to steer the resend throttle.
 */
package com.tortedex.beqbe.services;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortedex.beqbe.Device;
import com.tortedex.beqbe.Host;
import com.tortedex.beqbe.controllers.PendingCubeStore;
import com.tortedex.beqbe.controllers.PendingRequestController;
import com.tortedex.beqbe.model.Asset;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.model.PendingRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest {
    /**
     * Application context shared by the helpers and tests for services, preferences and files.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The device must read as online before the broadcast goes out, and the looper idle is what
     * delivers it; a started service is only queued, not run.
     */
    private void connectivityReturns() {
        Device.online(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void workDoneOfflineIsSentWhenConnectivityReturns() throws Exception {
        // The returned backend is the one the services talk to, so its tables can be checked
        // directly.
        BackendServer backend = Device.signedIn();
        Device.online(false);
        Cube cube = new Cube();
        cube.name = "Sin conexión";
        Ingredient text = new Ingredient();
        text.kind = "text";
        text.text = "escrito en el avión";
        cube.ingredients.add(text);
        // Both actions are started while offline: the new cube ends up in PendingCubeStore and the
        // delete of cube 204 as one pending request, as the two counts below assert.
        CubeActionsIntentService.startCreateCube(app, cube);
        CubeActionsIntentService.startDeleteCube(app, 204);
        Host.runStartedServices();
        assertEquals(1, PendingCubeStore.getInstance(app).getCubes().size());
        assertEquals(1, PendingRequestController.getInstance(app).getPendingRequests().size());
        // The create has not reached the backend while offline.
        assertNull(backend.find("cubes", "name", "Sin conexión"));

        // Once connectivity returns and the started service runs, both stores must be empty, so
        // every entry sent is also removed.
        connectivityReturns();
        Host.runStartedServices();
        assertEquals("escrito en el avión", backend.find("cubes", "name", "Sin conexión")
                .getAsJsonArray("ingredients").get(0).getAsJsonObject().get("text").getAsString());
        assertNull(backend.find("cubes", "id", 204));
        assertEquals(0, PendingCubeStore.getInstance(app).getCubes().size());
        assertEquals(0, PendingRequestController.getInstance(app).getPendingRequests().size());
    }

    @Test
    public void connectivityChangesResendOnlyAMinuteApartAndThreeTimesInARow() throws Exception {
        Device.signedIn();
        connectivityReturns();
        // getNextStartedService removes the intent it returns, so each later check sees only what
        // the next connectivity change started.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        connectivityReturns();
        // A change straight after the first one falls inside the waiting time and starts nothing.
        assertNull("a second change within 54 s sends nothing", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Setting last_retry to 0 puts the last attempt far in the past, so the refusal that
        // follows comes only from the retry count of 3.
        app.getSharedPreferences("PENDING_RETRIES", Context.MODE_PRIVATE).edit().putInt("retries", 3).putLong("last_retry", 0).commit();
        connectivityReturns();
        assertNull("after three retries the counter starts over", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Only last_retry is reset; the start that follows shows the count was set back by the
        // refused attempt.
        app.getSharedPreferences("PENDING_RETRIES", Context.MODE_PRIVATE).edit().putLong("last_retry", 0).commit();
        connectivityReturns();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** A request as the service queues it when one of its steps fails. */
    private void queue(int type, Ingredient ing, int galleryId, int assetId, String json, String json2) {
        // Every request built here targets cube 201; a null json or json2 leaves the matching
        // field null instead of being parsed.
        PendingRequest request = new PendingRequest();
        request.type = type;
        request.cubeId = 201;
        request.ing = ing;
        request.galleryId = galleryId;
        request.assetId = assetId;
        request.jsonObj = json == null ? null : JsonParser.parseString(json).getAsJsonObject();
        request.jsonObj2 = json2 == null ? null : JsonParser.parseString(json2).getAsJsonObject();
        PendingRequestController.getInstance(app).addPendingRequest(request);
    }

    /**
     * Builds an ingredient with only id, kind, element id and position set; the tests pass 0 where
     * the ingredient or its element has no server id yet.
     */
    private static Ingredient ingredient(int id, String kind, int elementId, int position) {
        Ingredient ing = new Ingredient();
        ing.id = id;
        ing.kind = kind;
        ing.element_id = elementId;
        ing.position = position;
        return ing;
    }

    /**
     * Returns the first ingredient of backend cube 201 whose field equals the value when both are
     * read as strings, so ("id", 608) matches a numeric id 608 because both sides become "608".
     * Missing or JSON-null fields are skipped, and null comes back when nothing matches.
     */
    private static JsonObject ingredientOf(BackendServer backend, String key, Object value) {
        for (JsonElement e : backend.find("cubes", "id", 201).getAsJsonArray("ingredients")) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(String.valueOf(value))) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * Starts the send-pending service directly, without a connectivity change and its throttle,
     * and runs it to completion.
     */
    private void sendPending() throws Exception {
        CubeActionsIntentService.startSendPending(app);
        Host.runStartedServices();
    }

    @Test
    public void queuedGalleryEditsAndVideoAreSentWithTheirGalleryAssetAndUrl() throws Exception {
        BackendServer backend = Device.signedIn();
        // Assets 306 to 308 must exist for the gallery items; gallery 501 starts with photo 306
        // and 502 empty, and cube 201 gets carousel ingredients 607 and 608 pointing at them.
        for (int id : new int[]{306, 307, 308})
            backend.table("assets").add(JsonParser.parseString("{id: " + id + ", fp_id: 'foto" + id + "', content_type: 'image/jpeg', creator_user_id: 1}"));
        backend.table("galleries").add(JsonParser.parseString("{id: 501, qube_id: 201, items: [{asset_id: 306}]}"));
        backend.table("galleries").add(JsonParser.parseString("{id: 502, qube_id: 201, items: []}"));
        backend.find("cubes", "id", 201).getAsJsonArray("ingredients").add(JsonParser.parseString("{id: 607, kind: 'carousel', element_type: 'Gallery', element_id: 501, position: 3, gap: 1}"));
        backend.find("cubes", "id", 201).getAsJsonArray("ingredients").add(JsonParser.parseString("{id: 608, kind: 'carousel', element_type: 'Gallery', element_id: 502, position: 4, gap: 1}"));
        // a new photo for gallery 501 failed at removing the old one (code 14)
        Ingredient replaced = ingredient(607, "carousel", 501, 3);
        // The old photo 306 is recorded on the ingredient; after the replay gallery 501 must list
        // only 307.
        replaced.asset = new Asset();
        replaced.asset.id = 306;
        queue(14, replaced, 0, 307, "{qube: {ingredients_attributes: [{id: 607, element_id: 501, gap: 1, position: 3}]}}", null);
        // gallery 502 lost its old photo, then attaching the new one failed (code 15)
        queue(15, ingredient(608, "carousel", 502, 5), 0, 308, "{qube: {ingredients_attributes: [{id: 608, element_id: 502, gap: 1, position: 5}]}}", null);
        // a new video whose asset was created, then its second upload failed (code 6)
        File clip = new File(app.getFilesDir(), "olas.mp4");
        // A short file is written so the queued video path points at real content for the second
        // upload.
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // With id 0 and isNew set, replaying this request must add a new ingredient, which is
        // found below by its text, the fp_id from the queued asset JSON.
        Ingredient video = ingredient(0, "video", 0, 6);
        video.filePath = clip.getPath();
        video.isNew = true;
        queue(6, video, 0, 0, "{asset: {fp_id: 'videoolas', content_type: 'video/mp4'}}", null);
        // a photo edit of an ingredient with no server id yet (code 13)
        queue(13, ingredient(0, "carousel", 0, 7), 0, 309, null, null);

        // A single replay handles all four queued requests.
        sendPending();
        assertEquals("[{\"asset_id\":307}]", backend.find("galleries", "id", 501).get("items").toString());
        assertEquals("[{\"asset_id\":308}]", backend.find("galleries", "id", 502).get("items").toString());
        // Position 5 comes from the queued attributes, replacing the 4 the backend held before.
        assertEquals(5, ingredientOf(backend, "id", 608).get("position").getAsInt());
        JsonObject added = ingredientOf(backend, "text", "videoolas");
        assertEquals("Asset", added.get("element_type").getAsString());
        // The added ingredient points at a new asset row whose fp_id is the queued one.
        assertEquals("videoolas", backend.find("assets", "id", added.get("element_id").getAsInt()).get("fp_id").getAsString());
        // The url in configs must name a file the backend actually received.
        assertNotNull(backend.file(added.getAsJsonObject("configs").get("url").getAsString()));
        List<PendingRequest> left = PendingRequestController.getInstance(app).getPendingRequests();
        assertEquals("the edit without a server id stays queued", 1, left.size());
        assertEquals(13, left.get(0).type);
    }

    @Test
    public void queuedUpdatesRejectedAgainStayQueuedUntilSent() throws Exception {
        // Only asset 306 and gallery 501 are seeded; cube 201 and ingredient 601 are expected to
        // come from the signed-in backend.
        BackendServer backend = Device.signedIn();
        backend.table("assets").add(JsonParser.parseString("{id: 306, fp_id: 'foto306', content_type: 'image/jpeg', creator_user_id: 1}"));
        backend.table("galleries").add(JsonParser.parseString("{id: 501, qube_id: 201, items: [{asset_id: 306}]}"));
        // This request carries only cube 201 and asset 306 with no JSON; once replayed, the cube's
        // thumbnail_id must be 306.
        PendingRequest thumbnail = new PendingRequest();
        thumbnail.type = 2;
        thumbnail.cubeId = 201;
        thumbnail.asset = new Asset();
        thumbnail.asset.id = 306;
        PendingRequestController.getInstance(app).addPendingRequest(thumbnail);
        // Two bodies travel together: a caption for the gallery 501 slide of asset 306, and
        // attributes adding a carousel ingredient for that gallery; both effects are asserted
        // below.
        queue(11, null, 501, 306, "{slide_properties: {caption: 'Faro'}}",
                "{qube: {ingredients_attributes: [{kind: 'carousel', gap: 1, position: 3, element_type: 'Gallery', element_id: 501}]}}");
        queue(12, null, 0, 0, "{qube: {name: 'Playas del norte'}}", null);
        queue(16, null, 0, 0, "{qube: {ingredients_attributes: [{id: 601, title: 'Rodiles!'}]}}", null);

        // the first replay runs with a session the backend no longer accepts
        app.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).edit().putString("auth_token", "token-caducado").commit();
        // With an expired token every request is refused, and all four must remain queued rather
        // than be dropped.
        sendPending();
        assertEquals(4, PendingRequestController.getInstance(app).getPendingRequests().size());
        // Restoring the valid token lets the same four requests go through on the next replay.
        app.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).edit().putString("auth_token", "token-ana").commit();
        sendPending();
        JsonObject cube = backend.find("cubes", "id", 201);
        assertEquals(306, cube.get("thumbnail_id").getAsInt());
        assertEquals("Faro", backend.find("galleries", "id", 501).getAsJsonArray("items").get(0).getAsJsonObject().get("caption").getAsString());
        assertNotNull(ingredientOf(backend, "element_id", 501));
        assertEquals("Playas del norte", cube.get("name").getAsString());
        assertEquals("Rodiles!", ingredientOf(backend, "id", 601).get("title").getAsString());
        // The queue is empty only once every request has been accepted.
        assertEquals(0, PendingRequestController.getInstance(app).getPendingRequests().size());
    }
}
