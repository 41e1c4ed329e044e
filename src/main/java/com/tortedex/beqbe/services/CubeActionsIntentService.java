/*
 * Runs cube create, edit, delete and resend work on the IntentService worker thread, making
 * blocking calls to the Beqbe API client and to an upload client. onHandleIntent builds the API
 * client once, reloads the auth token from shared preferences and then dispatches on the intent
 * action. A step that fails is stored as a PendingRequest under a numeric type, and a failed
 * create stores the whole cube in PendingCubeStore. A later ACTION_SEND_PENDING intent drains both
 * stores through createCube and retryPendingRequest. Media follow one chain: upload the file, take
 * the last URL segment as fp_id, create an asset, then link that asset to the cube thumbnail, an
 * ingredient or a gallery.
 */
package com.tortedex.beqbe.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tortedex.beqbe.controllers.CreationStore;
import com.tortedex.beqbe.controllers.CubeStore;
import com.tortedex.beqbe.controllers.PendingCubeStore;
import com.tortedex.beqbe.controllers.PendingRequestController;
import com.tortedex.beqbe.model.Asset;
import com.tortedex.beqbe.model.Configs;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Cubes;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.model.PendingRequest;
import com.tortedex.beqbe.retrofit.BeqbeApiClient;
import com.tortedex.beqbe.retrofit.BeqbeClient;
import com.tortedex.beqbe.retrofit.FileStackClient;
import com.tortedex.beqbe.retrofit.FilestackApiClient;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * IntentService delivers intents one at a time on a single background thread. That is why the
 * blocking call.execute() calls below can run directly, and why apiClient and authToken, set at
 * the top of onHandleIntent, stay stable for every helper called during that intent.
 */
public class CubeActionsIntentService extends IntentService {

    /**
     * Created lazily by the first intent and reused by later intents while this service instance
     * lives. Every helper that talks to the Beqbe API reads it, and all of them are reached only
     * from onHandleIntent after it is set.
     */
    private BeqbeClient apiClient;
    /**
     * Read again from preferences at the start of each intent and passed unchanged to every API
     * call. It is null when no token is stored.
     */
    private String authToken;

    /**
     * The string passed to the superclass names the worker thread that runs onHandleIntent.
     */
    public CubeActionsIntentService() {
        super("CubeActionsIntentService");
    }

    /**
     * Returns true only when a ConnectivityManager is available and the active network reports
     * connected. Callers use the answer to choose between sending a request now and queueing it as
     * a PendingRequest.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a ConnectivityManager the device is treated as offline, so the caller queues
        // instead of sending.
        if (cm == null)
            return false;

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null &&
                activeNetwork.isConnected());
    }

    /**
     * Works in three phases. First, cubes whose create failed are taken out of PendingCubeStore
     * and created again. Second, queued PendingRequests are taken out and retried by type. Only
     * when both stores were empty does it scan CubeStore for cubes that never reached the server
     * or still have unsent ingredients.
     */
    private void sendPendingRequests() {
        ArrayList<Cube> cubes = PendingCubeStore.getInstance(this).getCubes();
        boolean resend = false;
        if(cubes != null && !cubes.isEmpty()) {
            resend = true;
            // Iterating over a copy lets removeCube change the stored list during the loop, and
            // lets createCube add the cube back, without disturbing the iteration.
            ArrayList<Cube> cubesCopy = new Cubes();
            cubesCopy.addAll(cubes);
            for(Cube cube : cubesCopy) {
                // Each cube leaves the store before createCube runs. If the create fails again,
                // notifyCubeCreateFailed adds it back, so the cube stays queued for the next send.
                PendingCubeStore.getInstance(this).removeCube(cube);
                createCube(cube);
            }
        }
        List<PendingRequest> requests = PendingRequestController.getInstance(this).getPendingRequests();
        if(requests != null && !requests.isEmpty()) {
            resend = true;
            // A copy is needed because each retried helper that fails adds a new request to the
            // same controller while this loop is still running.
            ArrayList<PendingRequest> requestsCopy = new ArrayList<>(requests);
            for (PendingRequest request : requestsCopy) {
                // Removing before retrying keeps one entry per request. A retry that fails queues
                // a fresh request itself, or is queued again by retryPendingRequest for the types
                // whose helpers do not queue.
                PendingRequestController.getInstance(this).removePendingRequest(request);
                retryPendingRequest(request);
            }
        } else if(!resend){
            // This scan runs only when there were no pending requests and resend is still false,
            // so both stores were empty. Example: one pending cube and no pending requests sets
            // resend to true and skips this scan. A cube with id 0 was never created on the
            // server, so it goes through createCube; any other cube goes through uploadCube when
            // needed.
            for (Cube cube : CubeStore.getInstance(this).getCubes()) {
                if(cube.id == 0) {
                    createCube(cube);
                } else {
                    boolean send = false;
                    for (Ingredient ing : cube.ingredients) {
                        // Header, title and subtitle ingredients are ignored when deciding whether
                        // to upload. The first other ingredient whose uploaded flag is false is
                        // enough to trigger uploadCube for the whole cube.
                        if ("header".equals(ing.kind) || "title".equals(ing.kind) || "subtitle".equals(ing.kind)) {
                            continue;
                        }
                        if (!ing.uploaded) {
                            send = true;
                            break;
                        }
                    }
                    if (send) {
                        uploadCube(cube);
                    }
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(this.apiClient == null) {
            // The HTTP cache lives under getCacheDir() and is capped at 10 × 1024 × 1024 =
            // 10,485,760 bytes. It is set up before the null-intent check, so the client exists
            // even when that check returns.
            int cacheSize = 10 * 1024 * 1024; // 10 MiB
            Cache cache = new Cache(getCacheDir(), cacheSize);

            this.apiClient = BeqbeApiClient.createService(BeqbeClient.class, cache);
        }

        // A null intent ends the handling after client setup.
        if(intent == null)
            return;

        // Get authorization token
        SharedPreferences sharedPreferences = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        // The token is read on every intent, so a token saved after the service started is used by
        // the next intent. A missing token gives null.
        authToken = sharedPreferences.getString("auth_token", null);

        final String action = intent.getAction();
        // When offline, no request is attempted. notifyCubeCreateFailed queues the whole cube in
        // PendingCubeStore and broadcasts ACTION_CUBE_CREATE with the error flag set.
        if (ACTION_CUBE_CREATE.equals(action)) {
            final Cube cube = (Cube) intent.getSerializableExtra(EXTRA_CUBE);
            if(isNetworkAvailable()) {
                createCube(cube);
            } else {
                notifyCubeCreateFailed(cube);
            }
        } else if (ACTION_CUBE_EDIT.equals(action)) {
            // An edit runs three steps in order: delete the listed ingredients, send the changed
            // positions, then run uploadCube for the rest. When offline, each step is queued as
            // type 17, 18 or 19 respectively. The extra is a Serializable ArrayList and may be
            // null, which skips the delete step.
            ArrayList<Ingredient> ingsDel = (ArrayList<Ingredient>) intent.getSerializableExtra(EXTRA_INGREDIENTS_TO_DELETE);
            Cube cube = (Cube) intent.getSerializableExtra(EXTRA_CUBE);
            if(ingsDel != null && !ingsDel.isEmpty()) {
                if(isNetworkAvailable()) {
                    // deleteIngredients queues its own type 17 request when the server update
                    // fails, so only the offline case is queued here.
                    deleteIngredients(cube.id, ingsDel);
                } else {
                    PendingRequest request = new PendingRequest();
                    request.type = 17;
                    request.cubeId = cube.id;
                    request.ingsToDel = ingsDel;
                    PendingRequestController.getInstance(this).addPendingRequest(request);
                }
            }
            ArrayList<Ingredient> ingsToUpdate = new ArrayList<>();
            for(Ingredient ing : cube.ingredients) {
                // An ingredient is sent only when its position differs from positionOld. Example:
                // moved from positionOld 2 to position 4 is included; one with both values at 3 is
                // left out.
                if(ing.position != ing.positionOld)
                    ingsToUpdate.add(ing);
            }
            if(!ingsToUpdate.isEmpty()) {
                if(isNetworkAvailable()) {
                    updateIngredientPositions(cube.id, ingsToUpdate);
                } else {
                    // Type 18 carries the position list in the ingsToDel field, and
                    // retryPendingRequest case 18 reads it from that same field.
                    PendingRequest request = new PendingRequest();
                    request.type = 18;
                    request.cubeId = cube.id;
                    request.ingsToDel = ingsToUpdate;
                    PendingRequestController.getInstance(this).addPendingRequest(request);
                }
            }
            // Connectivity is checked again here, because the earlier steps may have taken long
            // enough for the network state to change.
            if(isNetworkAvailable()) {
                uploadCube(cube);
            } else {
                PendingRequest request = new PendingRequest();
                request.type = 19;
                request.cube = cube;
                PendingRequestController.getInstance(this).addPendingRequest(request);
            }
        } else if (ACTION_DELETE_CUBE.equals(action)) {
            // A missing id extra reads as 0, and 0 is ignored, so nothing is sent, queued or
            // broadcast.
            int cubeId = intent.getIntExtra(EXTRA_CUBE_ID, 0);
            if(cubeId != 0) {
                if (isNetworkAvailable()) {
                    deleteCube(cubeId);
                } else {
                    PendingRequest request = new PendingRequest();
                    request.type = 20;
                    request.cubeId = cubeId;
                    PendingRequestController.getInstance(this).addPendingRequest(request);
                }
            }
        } else if (ACTION_SEND_PENDING.equals(action)) {
            sendPendingRequests();
        }
    }

    // request.type is the code under which the failed step was queued in this class
    private void retryPendingRequest(PendingRequest request) {
        // Cases 2, 11, 12, 15 and 16 call helpers that only return false on failure, so those
        // cases put the request back themselves. The other helpers queue their own failures under
        // the code that matches the step that failed.
        switch (request.type) {
            case 0:
                uploadThumbnailFile(request.cube, request.filePath);
                break;
            case 1:
                createAsset(request.cube, request.jsonObj);
                break;
            case 2:
                if(!setCubeThumbnail(request.cubeId, request.asset))
                    PendingRequestController.getInstance(this).addPendingRequest(request);
                break;
            case 3:
                uploadNewTextIngredient(request.cube, request.ing);
                break;
            case 4:
                uploadIngredientFile(request.cubeId, request.ing, request.isEdit);
                break;
            case 5:
                createAssetForIngredient(request.cubeId, request.jsonObj, request.ing, request.isEdit);
                break;
            // Code 6 stores the same fields as code 5, so the asset is created again, the video
            // file is uploaded again for its URL, and the ingredient is added or updated
            // depending on isEdit.
            case 6:
                createAssetForIngredient(request.cubeId, request.jsonObj, request.ing, request.isEdit);
                break;
            case 7:
                addIngredient(request.cubeId, request.ing);
                break;
            case 8:
                updateIngredientFields(request.cubeId, request.ing);
                break;
            case 9:
                createGalleryForIngredient(request.cubeId, request.assetId, request.ing);
                break;
            case 10:
                updateGalleryAsset(request.cubeId, request.galleryId, request.assetId, request.ing);
                break;
            case 11:
                // The || short-circuits. If the slide update fails, updateCube is not tried.
                // Either failure requeues the whole request, which holds both bodies, so the next
                // retry starts again with the slide update.
                if(!updateGallerySlide(request.galleryId, request.assetId, request.jsonObj)
                        || !updateCube(request.cubeId, request.jsonObj2))
                    PendingRequestController.getInstance(this).addPendingRequest(request);
                break;
            case 12:
                if(!updateCube(request.cubeId, request.jsonObj))
                    PendingRequestController.getInstance(this).addPendingRequest(request);
                break;
            // Codes 13 and 14 are queued before the gallery changes, so attachAssetToGallery runs
            // again from the start: remove the old asset, attach the new one, then update the
            // ingredient.
            case 13:
            case 14:
                attachAssetToGallery(request.cubeId, request.ing, request.assetId);
                break;
            // Code 15 is queued after the old asset was removed. The gallery is the ingredient's
            // element_id, as in attachAssetToGallery.
            case 15:
                // The gallery comes from ing.element_id, since this request stores no galleryId.
                // If the gallery update succeeds but the ingredient update fails, the request is
                // turned into type 16, so the next retry sends only jsonObj and skips the gallery
                // step.
                if(!updateGallery(request.ing.element_id, request.assetId)) {
                    PendingRequestController.getInstance(this).addPendingRequest(request);
                } else if(!updateCubeIngredient(request.cubeId, request.jsonObj)) {
                    request.type = 16;
                    PendingRequestController.getInstance(this).addPendingRequest(request);
                }
                break;
            case 16:
                if(!updateCubeIngredient(request.cubeId, request.jsonObj))
                    PendingRequestController.getInstance(this).addPendingRequest(request);
                break;
            case 17:
                deleteIngredients(request.cubeId, request.ingsToDel);
                break;
            case 18:
                updateIngredientPositions(request.cubeId, request.ingsToDel);
                break;
            case 19:
                uploadCube(request.cube);
                break;
            case 20:
                deleteCube(request.cubeId);
                break;
            case 21:
                uploadThumbnail(request.cube);
                break;
            // An unknown code is dropped silently, because sendPendingRequests has already removed
            // the request from the controller.
            default:
                break;
        }
    }

    /**
     * Uploads cube.thumbnail.filePath, derives fp_id from the returned URL and hands off to
     * createAsset, returning its result. createAsset queues its own type 1 or 2 requests. Every
     * failure before that point queues type 21 with the whole cube, and the retry reads the
     * thumbnail path from the cube again.
     */
    private boolean uploadThumbnail(Cube cube) {
        FileStackClient filestackApiClient =
                FilestackApiClient.createFilestackService(FileStackClient.class);
        File thumb = new File(cube.thumbnail.filePath);

        // Uri.fromFile gives a file scheme, so getMimeType takes its extension branch. The same
        // type string is sent with the upload and stored later as the asset's content_type.
        String mediaType = getMimeType(Uri.fromFile(thumb));
        RequestBody requestFile =
                RequestBody.create(MediaType.parse(mediaType), thumb);

        Call<JsonElement> call = filestackApiClient.uploadFileBqb(thumb.getName(), requestFile, mediaType);
        try {
            Response<JsonElement> response = call.execute();
            if(response.code() == 200) {
                JsonElement element = response.body();
                if(element == null) {
                    PendingRequest request = new PendingRequest();
                    request.type = 21;
                    request.cube = cube;
                    PendingRequestController.getInstance(this).addPendingRequest(request);
                    return false;
                }
                JsonObject json = element.getAsJsonObject();
                if (json.has("url")) {
                    String url = json.get("url").getAsString();
                    // fp_id is the last path segment of the returned URL. Example: a URL ending in
                    // /files/XyZ gives XyZ. String.split drops trailing empty strings, so a URL
                    // ending in "/" yields the segment before the slash.
                    String[] urlSplit = url.split("/");
                    String fileid = urlSplit[urlSplit.length - 1];

                    JsonObject jsonObject = new JsonObject();
                    JsonObject assetObj = new JsonObject();
                    assetObj.addProperty("fp_id", fileid);
                    assetObj.addProperty("content_type", mediaType);
                    // The body has the shape {"asset":{"fp_id":…,"content_type":…}}. createAsset
                    // later reads content_type back out of this same object.
                    jsonObject.add("asset", assetObj);

                    return createAsset(cube, jsonObject);
                }
            }

        }catch (IOException e){
            // An IOException falls through to the queueing below, as do a non-200 status and a
            // body without "url".
            e.printStackTrace();
        }
        PendingRequest request = new PendingRequest();
        request.type = 21;
        request.cube = cube;
        PendingRequestController.getInstance(this).addPendingRequest(request);
        return false;
    }

    /**
     * Pushes an already created cube. It uploads the thumbnail if needed, then handles each
     * ingredient according to its flags, then sends the cube's metadata through updateCube, queued
     * as type 12 on failure. ACTION_CUBE_UPLOADED is broadcast at the end whether or not the
     * earlier steps succeeded.
     */
    private void uploadCube(Cube cube) {
        // upload thumnail
        if(cube.thumbnail != null && !cube.thumbnail.uploaded && !TextUtils.isEmpty(cube.thumbnail.filePath)) {
            // A false result leaves uploaded false. The type 21 request queued by uploadThumbnail
            // retries the upload, and a later uploadCube on this cube would also try it again.
            cube.thumbnail.uploaded = uploadThumbnail(cube);
        }
        // upload new ingredients
        ArrayList<Ingredient> ings = new ArrayList<>(cube.ingredients);
        int lastGap = -1;
        // result holds the outcome of the most recent call in the loop. After each ingredient it
        // decides the flags written back to cube.ingredients and whether ACTION_ING_UPLOADED is
        // sent.
        boolean result = false;
        // The loop runs over a copy named ings, and writes go to cube.ingredients at
        // ings.indexOf(ing). indexOf uses equals, so when two ingredients are equal the first
        // matching index receives the write.
        for(Ingredient ing : ings) {
            if("header".equals(ing.kind))
                continue;
            if(lastGap != ing.gap) {
                lastGap = ing.gap;
            }
            // A text ingredient is posted as a new ingredient record. Any other new ingredient
            // needs a local filePath and goes through the upload, asset and ingredient chain with
            // isEdit false.
            if(ing.isNew) {
                if("text".equals(ing.kind)){
                    result = uploadNewTextIngredient(cube, ing);
                } else if (!TextUtils.isEmpty(ing.filePath)) {
                    result = uploadIngredientFile(cube.id, ing, false);
                }
                cube.ingredients.get(ings.indexOf(ing)).uploaded = result;
            } else {
                // For an existing ingredient, a text update goes through updateTextIngredient. A
                // media update runs only when updateMedia is set, a filePath exists and text is
                // empty. The title and position updates that follow each overwrite result, so the
                // last step that runs decides the flags.
                if(ing.update){
                    if("text".equals(ing.kind)){
                        result = updateTextIngredient(cube.id, ing);
                    } else if(ing.updateMedia && !TextUtils.isEmpty(ing.filePath) && TextUtils.isEmpty(ing.text)) {
                        result = uploadIngredientFile(cube.id, ing, true);
                    }
                }
                if(ing.updateTitle) {
                    result = updateIngredientTitle(cube.id, ing.id, ing.title);
                }
                if(ing.update_position) {
                    result = updateIngredientPosition(cube.id, ing);
                }
                // When any change flag was set, success clears update, updateTitle and updateMedia
                // and marks the ingredient uploaded. Failure keeps the flags and leaves uploaded
                // false. Example: the title succeeds but the position update fails, so result is
                // false and the flags stay set for a later pass.
                if(ing.update ||  ing.updateTitle || ing.update_position) {
                    cube.ingredients.get(ings.indexOf(ing)).update = !result;
                    cube.ingredients.get(ings.indexOf(ing)).updateTitle = !result;
                    cube.ingredients.get(ings.indexOf(ing)).updateMedia = !result;
                    cube.ingredients.get(ings.indexOf(ing)).uploaded = result;
                }
            }
            // The cube is saved after every ingredient, so the flags written so far are kept even
            // if a later ingredient fails.
            CubeStore.getInstance(this).updateCube(cube);
            if(result) {
                Intent intent = new Intent(ACTION_ING_UPLOADED);
                intent.putExtra(EXTRA_CUBE, cube);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
        // Unlike createCube, description is always added here, even when it is empty.
        JsonObject jsonObj = new JsonObject();
        JsonObject qubes = new JsonObject();
        qubes.addProperty("name", cube.name);
        qubes.addProperty("description", cube.description);
        qubes.addProperty("privacy_level", cube.privacy_level);

        JsonArray ids = new JsonArray();
        for(Integer id : cube.category_ids)
            ids.add(id);
        JsonArray tags = new JsonArray();
        for(String tag : cube.tag_list)
            tags.add(tag);
        qubes.add("tag_list", tags);
        qubes.add("category_ids", ids);
        jsonObj.add("qube", qubes);
        if(!updateCube(cube.id, jsonObj)) {
            PendingRequest request = new PendingRequest();
            request.type = 12;
            request.cubeId = cube.id;
            request.jsonObj = jsonObj;
            PendingRequestController.getInstance(this).addPendingRequest(request);
        }
        // This broadcast goes out even when updateCube failed and a type 12 request was queued.
        Intent intent = new Intent(ACTION_CUBE_UPLOADED);
        intent.putExtra(EXTRA_CUBE, cube);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends the id and position of each listed ingredient as one ingredients_attributes array
     * through updateCube. The result is ignored and nothing is queued here.
     */
    private void updateIngredientPositions(int cubeId, ArrayList<Ingredient> ingredients) {
        JsonObject jsonObj = new JsonObject();
        JsonObject qubes = new JsonObject();
        JsonArray ingsAttrs = new JsonArray();
        for(Ingredient ing : ingredients) {
            JsonObject ingAttr = new JsonObject();
            ingAttr.addProperty("id", ing.id);
            ingAttr.addProperty("position", ing.position);
            ingsAttrs.add(ingAttr);
        }
        qubes.add("ingredients_attributes", ingsAttrs);
        jsonObj.add("qube", qubes);
        updateCube(cubeId, jsonObj);
    }

    /**
     * Marks each listed ingredient with _destroy "1" in a single updateCube call. On failure the
     * whole list is queued as type 17, so a retry resends every deletion together.
     */
    private void deleteIngredients(int cubeId, ArrayList<Ingredient> ingsDel) {
        JsonObject jsonObj = new JsonObject();
        JsonObject qubes = new JsonObject();
        JsonArray ingsAttrs = new JsonArray();
        for(Ingredient ing : ingsDel) {
            JsonObject ingAttr = new JsonObject();
            ingAttr.addProperty("id", ing.id);
            ingAttr.addProperty("_destroy", "1");
            ingsAttrs.add(ingAttr);
        }
        qubes.add("ingredients_attributes", ingsAttrs);
        jsonObj.add("qube", qubes);
        if(!updateCube(cubeId, jsonObj)) {
            PendingRequest request = new PendingRequest();
            request.type = 17;
            request.cubeId = cubeId;
            request.ingsToDel = ingsDel;
            PendingRequestController.getInstance(this).addPendingRequest(request);
        }
    }

    /**
     * Returns false without any call or queue when the cube or the ingredient has id 0, meaning it
     * has no server id yet. Otherwise it sends id, gap and position through updateCubeIngredient
     * and queues the built body as type 16 on failure.
     */
    private boolean updateIngredientPosition(int cubeId, Ingredient ing) {
        if(cubeId == 0 || ing.id == 0)
            return false;
        JsonObject jsonObj = new JsonObject();
        JsonObject qubes = new JsonObject();
        JsonArray ingsAttrs = new JsonArray();
        JsonObject ingAttr = new JsonObject();
        ingAttr.addProperty("id", ing.id);
        ingAttr.addProperty("gap", ing.gap);
        ingAttr.addProperty("position", ing.position);
        ingsAttrs.add(ingAttr);
        qubes.add("ingredients_attributes", ingsAttrs);
        jsonObj.add("qube", qubes);
        if(!updateCubeIngredient(cubeId, jsonObj)) {
            PendingRequest request = new PendingRequest();
            request.type = 16;
            request.cubeId = cubeId;
            request.jsonObj = jsonObj;
            PendingRequestController.getInstance(this).addPendingRequest(request);
            return false;
        }
        return true;
    }

    /**
     * Reports the outcome through an ACTION_DELETE_CUBE broadcast. The error flag is false for any
     * 2xx status, and true for any other status or an IOException. A failed call is not queued;
     * type 20 is queued only by onHandleIntent when the device is offline.
     */
    private void deleteCube(int cubeId) {
        Call<Void> call = apiClient.deleteCube(cubeId, authToken);
        Intent intent = new Intent(ACTION_DELETE_CUBE);
        try {
            Response<Void> response = call.execute();
            if(response.code() >= 200 && response.code() < 300){
                intent.putExtra(EXTRA_CUBE_ERROR, false);
            } else {
                intent.putExtra(EXTRA_CUBE_ERROR, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(EXTRA_CUBE_ERROR, true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns false without queueing when the ingredient has no server id yet. Title and text are
     * added only when non-empty, so an empty field is left out of the body, while gap, position
     * and id are always sent. On failure the body is queued as type 16.
     */
    private boolean updateTextIngredient(int cubeId, Ingredient ing) {
        if(ing.id==0)
            return false;
        JsonObject jsonObj = new JsonObject();
        JsonObject qubes = new JsonObject();
        JsonArray ingsAttrs = new JsonArray();
        JsonObject ingAttr = new JsonObject();
        if(!TextUtils.isEmpty(ing.title))
            ingAttr.addProperty("title", ing.title);
        if(!TextUtils.isEmpty(ing.text))
            ingAttr.addProperty("text", ing.text);
        ingAttr.addProperty("gap", ing.gap);
        ingAttr.addProperty("position", ing.position);
        ingAttr.addProperty("id", ing.id);
        ingsAttrs.add(ingAttr);
        qubes.add("ingredients_attributes", ingsAttrs);
        jsonObj.add("qube", qubes);
        if(!updateCubeIngredient(cubeId, jsonObj)) {
            PendingRequest request = new PendingRequest();
            request.type = 16;
            request.cubeId = cubeId;
            request.jsonObj = jsonObj;
            PendingRequestController.getInstance(this).addPendingRequest(request);
            return false;
        }
        return true;
    }

    /**
     * Both ids must be non-zero or it returns false without queueing. An empty title produces a
     * body holding only the id. On failure the body is queued as type 16.
     */
    private boolean updateIngredientTitle(int cubeId, int ingredientId, String title) {
        if(cubeId==0 || ingredientId==0)
            return false;
        JsonObject jsonObj = new JsonObject();
        JsonObject qubes = new JsonObject();
        JsonArray ingsAttrs = new JsonArray();
        JsonObject ingAttr = new JsonObject();
        // add element attrs to json
        if(!TextUtils.isEmpty(title))
            ingAttr.addProperty("title", title);
        ingAttr.addProperty("id", ingredientId);
        ingsAttrs.add(ingAttr);
        qubes.add("ingredients_attributes", ingsAttrs);
        jsonObj.add("qube", qubes);
        if(!updateCubeIngredient(cubeId, jsonObj)) {
            PendingRequest request = new PendingRequest();
            request.type = 16;
            request.cubeId = cubeId;
            request.jsonObj = jsonObj;
            PendingRequestController.getInstance(this).addPendingRequest(request);
            return false;
        }
        return true;
    }

    /**
     * Posts a new cube. On 201 with a body, it reads the created cube from "qube" or from the top
     * level, broadcasts its id and slug, and copies them into the local cube. It then uploads the
     * thumbnail and every ingredient not yet uploaded against the new id. A non-201 status, a null
     * body or an IOException goes to notifyCubeCreateFailed.
     */
    private void createCube(Cube cube) {
        JsonObject jsonObj = new JsonObject();
        JsonObject qubes = new JsonObject();
        qubes.addProperty("name", cube.name);
        // The description is left out of the body when it is empty; the other fields are always
        // sent.
        if(!TextUtils.isEmpty(cube.description))
            qubes.addProperty("description", cube.description);
        qubes.addProperty("privacy_level", cube.privacy_level);
        JsonArray ids = new JsonArray();
        for(Integer i : cube.category_ids){
            ids.add(i);
        }
        JsonArray tags = new JsonArray();
        for(String tag : cube.tag_list)
            tags.add(tag);
        qubes.add("tag_list", tags);
        qubes.add("category_ids", ids);
        jsonObj.add("qube", qubes);
        Call<JsonElement> call = apiClient.createNewCube(jsonObj, authToken);
        try{
            Response<JsonElement> response = call.execute();
            if(response.code() == 201){
                JsonElement element = response.body();
                if(element == null) {
                    notifyCubeCreateFailed(cube);
                    return;
                } else {
                    JsonObject json = element.getAsJsonObject();
                    if (json.isJsonNull()) {
                        notifyCubeCreateFailed(cube);
                        return;
                    }
                    Cube newCube;
                    if(json.has("qube")){
                        newCube = new Gson().fromJson(json.get("qube").getAsJsonObject(), Cube.class);
                    } else {
                        newCube = new Gson().fromJson(json, Cube.class);
                    }
                    Intent intent = new Intent(ACTION_CUBE_CREATE);
                    intent.putExtra(EXTRA_CUBE_ID, newCube.id);
                    intent.putExtra("cube_slug", newCube.slug);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                    CreationStore.getInstance(this).assignId(newCube.id);

                    // When privacy_level is not 3, the same body used for the create is sent again
                    // through updateCube. That call's result is not checked.
                    if(cube.privacy_level != 3) {
                        updateCube(newCube.id, jsonObj);
                    }

                    // After these lines, later CubeStore saves and broadcasts carry the server id
                    // and slug. The CubeStore scan in sendPendingRequests also stops treating this
                    // cube as uncreated, because that scan treats id 0 as uncreated.
                    cube.id = newCube.id;
                    cube.slug = newCube.slug;

                    // upload thumnail
                    if(cube.thumbnail != null && !cube.thumbnail.uploaded && !TextUtils.isEmpty(cube.thumbnail.filePath)) {
                        // The thumbnail goes through uploadThumbnailFile with newCube. A failure
                        // queues type 0 holding newCube and the path, so the retry targets the
                        // server id.
                        cube.thumbnail.uploaded = uploadThumbnailFile(newCube, cube.thumbnail.filePath);
                    }
                    // upload other ingredients
                    ArrayList<Ingredient> ingsToIterate = new ArrayList<>(cube.ingredients);
                    // result is not reset between ingredients. An ingredient that is skipped keeps
                    // the previous value, and that value decides the broadcast below.
                    boolean result = false;
                    for(Ingredient ing : ingsToIterate) {
                        // Text ingredients are posted as new ingredient records. File ingredients
                        // run the asset chain with isEdit false.
                        if(!ing.uploaded) {
                            if ("text".equals(ing.kind)) {
                                result = uploadNewTextIngredient(newCube, ing);
                            } else if (!TextUtils.isEmpty(ing.filePath)) {
                                result = uploadIngredientFile(newCube.id, ing, false);
                            }
                            // An IndexOutOfBoundsException here is caught and printed, so the
                            // remaining ingredients are still uploaded.
                            try {
                                cube.ingredients.get(ingsToIterate.indexOf(ing)).uploaded = result;
                                CubeStore.getInstance(this).updateCube(cube);
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        }

                        if(result) {
                            Intent ingIntent = new Intent(ACTION_ING_UPLOADED);
                            ingIntent.putExtra(EXTRA_CUBE, cube);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(ingIntent);
                        }
                    }
                }
            } else {
                notifyCubeCreateFailed(cube);
            }
        } catch (IOException e) {
            e.printStackTrace();
            notifyCubeCreateFailed(cube);
        }
    }

    /**
     * Queues the whole cube in PendingCubeStore and broadcasts ACTION_CUBE_CREATE with the error
     * flag set. sendPendingRequests later takes the cube out and runs createCube again.
     */
    private void notifyCubeCreateFailed(Cube cube){
        PendingCubeStore.getInstance(this).addPendingCube(cube);
        Intent intent = new Intent(ACTION_CUBE_CREATE);
        intent.putExtra(EXTRA_CUBE_ERROR, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Works like uploadThumbnail, but takes the file path as a parameter and queues failures as
     * type 0 with both the cube and the path. It also catches OutOfMemoryError from the call and
     * treats it like a network failure.
     */
    private boolean uploadThumbnailFile(Cube cube, String filePath) {
        FileStackClient filestackApiClient =
                FilestackApiClient.createFilestackService(FileStackClient.class);
        File thumb = new File(filePath);

        String mediaType = getMimeType(Uri.fromFile(thumb));
        RequestBody requestFile =
                RequestBody.create(MediaType.parse(mediaType), thumb);

        Call<JsonElement> call = filestackApiClient.uploadFileBqb(thumb.getName(), requestFile, mediaType);
        try {
            Response<JsonElement> response = call.execute();
            if(response.code() == 200) {
                JsonElement element = response.body();
                if(element == null) {
                    PendingRequest request = new PendingRequest();
                    request.type = 0;
                    request.cube = cube;
                    request.filePath = filePath;
                    PendingRequestController.getInstance(this).addPendingRequest(request);
                    return false;
                }
                JsonObject json = element.getAsJsonObject();
                if (json.has("url")) {
                    String url = json.get("url").getAsString();
                    String[] urlSplit = url.split("/");
                    String fileid = urlSplit[urlSplit.length - 1];

                    JsonObject jsonObject = new JsonObject();
                    JsonObject assetObj = new JsonObject();
                    assetObj.addProperty("fp_id", fileid);
                    assetObj.addProperty("content_type", mediaType);
                    jsonObject.add("asset", assetObj);

                    return createAsset(cube, jsonObject);
                }
            }

        }catch (IOException e){
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        PendingRequest request = new PendingRequest();
        request.type = 0;
        request.cube = cube;
        request.filePath = filePath;
        PendingRequestController.getInstance(this).addPendingRequest(request);
        return false;
    }

    /**
     * Posts the asset body. On 201 with an id, it builds an Asset from the response's id and fp_id
     * plus the content_type from the request body, then sets it as the cube thumbnail. A failure
     * before the asset exists queues type 1 with the same body, so the asset is created again. A
     * failure of the thumbnail step queues type 2 with the asset, so the retry only sets the
     * thumbnail.
     */
    private boolean createAsset(Cube cube, JsonObject jsonObj) {
        Call<JsonElement> call = apiClient.createAsset(jsonObj, authToken);
        try {
            Response<JsonElement> response = call.execute();
            if (response.code() == 201){
                JsonElement element = response.body();
                if(element == null) {
                    PendingRequest request = new PendingRequest();
                    request.type = 1;
                    request.cube = cube;
                    request.jsonObj = jsonObj;
                    PendingRequestController.getInstance(this).addPendingRequest(request);
                    return false;
                }
                JsonObject json = element.getAsJsonObject();
                if(json.has("id")) {
                    // create asset for the cube
                    Asset asset = new Asset();
                    asset.id = json.get("id").getAsInt();
                    asset.fp_id = json.get("fp_id").getAsString();
                    asset.content_type = jsonObj.get("asset").getAsJsonObject().get("content_type").getAsString();
                    boolean result = setCubeThumbnail(cube.id, asset);
                    if(!result) {
                        PendingRequest request = new PendingRequest();
                        request.type = 2;
                        request.cube = cube;
                        request.cubeId = cube.id;
                        request.asset = asset;
                        PendingRequestController.getInstance(this).addPendingRequest(request);
                    }
                    return result;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        PendingRequest request = new PendingRequest();
        request.type = 1;
        request.cube = cube;
        request.jsonObj = jsonObj;
        PendingRequestController.getInstance(this).addPendingRequest(request);
        return false;
    }

    /**
     * Sends thumbnail_id through the cube update endpoint. Any status from 200 to 300 inclusive
     * counts as success. It never queues; createAsset and retryPendingRequest case 2 handle
     * failures.
     */
    private boolean setCubeThumbnail(int cubeId, Asset asset) {
        JsonObject jsonObj = new JsonObject();
        JsonObject qubeObj = new JsonObject();
        qubeObj.addProperty("thumbnail_id", asset.id);
        jsonObj.add("qube", qubeObj);

        Call<Void> call = apiClient.updateCube(cubeId, jsonObj, authToken);
        try {
            Response<Void> response = call.execute();
            if(response.code() >= 200 && response.code() <= 300)
                return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts kind, position, gap and any non-empty text or title under "ingredient". A 200 or 201
     * response holding ingredient.id stores that id, saves the cube and broadcasts
     * ACTION_ING_UPLOADED. Every other outcome, including an IOException, queues type 3 with the
     * cube and the ingredient.
     */
    private boolean uploadNewTextIngredient(Cube cube, Ingredient ing) {
        JsonObject jsonObj = new JsonObject();
        JsonObject jsonIng = new JsonObject();
        jsonIng.addProperty("kind", ing.kind);
        jsonIng.addProperty("position", ing.position);
        jsonIng.addProperty("gap", ing.gap);
        if(!TextUtils.isEmpty(ing.text))
            jsonIng.addProperty("text", ing.text);
        if(!TextUtils.isEmpty(ing.title))
            jsonIng.addProperty("title", ing.title);
        jsonObj.add("ingredient", jsonIng);
        Call<JsonElement> call = apiClient.uploadCubeNewIngredient(cube.id, jsonObj, authToken);
        try {
            Response<JsonElement> response = call.execute();
            if (response.code() == 200 || response.code() == 201) {
                JsonElement element = response.body();
                if(element != null) {
                    JsonObject json = element.getAsJsonObject();
                    if(json.has("ingredient")) {
                        JsonObject ingObj = json.get("ingredient").getAsJsonObject();
                        if (ingObj.has("id")) {
                            ing.id = ingObj.get("id").getAsInt();
                            // The first entry in cube.ingredients whose hashCode equals ing's
                            // hashCode also receives the server id before the cube is saved.
                            ArrayList<Ingredient> ingsToIterate = new ArrayList<>(cube.ingredients);
                            for(Ingredient ingredient : ingsToIterate) {
                                if(ingredient.hashCode() == ing.hashCode()) {
                                    cube.ingredients.get(ingsToIterate.indexOf(ingredient)).id = ingObj.get("id").getAsInt();
                                    break;
                                }
                            }
                            CubeStore.getInstance(this).updateCube(cube);

                            Intent intent = new Intent(ACTION_ING_UPLOADED);
                            intent.putExtra(EXTRA_CUBE, cube);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                            return true;
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        PendingRequest request = new PendingRequest();
        request.type = 3;
        request.cube = cube;
        request.ing = ing;
        PendingRequestController.getInstance(this).addPendingRequest(request);
        return false;
    }

    /**
     * Picks the local file to send, uploads it, derives fp_id from the returned URL and passes it
     * to createAssetForIngredient, returning that result. Failures up to the asset step queue type
     * 4 with cubeId, the ingredient and isEdit, so a retry uploads the file again.
     */
    private boolean uploadIngredientFile(int cubeId, Ingredient ing, boolean isEdit) {
        FileStackClient filestackApiClient =
                FilestackApiClient.createFilestackService(FileStackClient.class);
        File mediaFile;
        // For video, filePath is used when videoPath is null, or when filePath is non-empty and
        // does not contain ".jpg"; otherwise videoPath is used. Example: filePath clip.mp4 uses
        // filePath, while filePath thumb.jpg with videoPath set uses videoPath.
        if("video".equals(ing.kind)) {
            if(ing.videoPath == null || (!TextUtils.isEmpty(ing.filePath) && !ing.filePath.contains(".jpg"))) {
                mediaFile = new File(ing.filePath);
            } else {
                mediaFile = new File(ing.videoPath);
            }
        } else {
            mediaFile = new File(ing.filePath);
        }

        String mediaType = getMimeType(Uri.fromFile(mediaFile));
        RequestBody requestFile =
                RequestBody.create(MediaType.parse(mediaType), mediaFile);

        Call<JsonElement> call = filestackApiClient.uploadFileBqb(mediaFile.getName(), requestFile, mediaType);
        try {
            Response<JsonElement> response = call.execute();
            if(response.code() == 200) {
                JsonElement element = response.body();
                if(element == null) {
                    PendingRequest request = new PendingRequest();
                    request.type = 4;
                    request.cubeId = cubeId;
                    request.ing = ing;
                    request.isEdit = isEdit;
                    PendingRequestController.getInstance(this).addPendingRequest(request);
                    return false;
                }
                JsonObject json = element.getAsJsonObject();
                if (json.has("url")) {
                    String url = json.get("url").getAsString();
                    String[] urlSplit = url.split("/");
                    String fileid = urlSplit[urlSplit.length - 1];

                    JsonObject jsonObject = new JsonObject();
                    JsonObject assetObj = new JsonObject();
                    assetObj.addProperty("fp_id", fileid);
                    assetObj.addProperty("content_type", mediaType);
                    jsonObject.add("asset", assetObj);

                    return createAssetForIngredient(cubeId, jsonObject, ing, isEdit);
                }
            }

        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException. All three catch blocks only
            // print, then fall through to the type 4 queueing below.
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        PendingRequest request = new PendingRequest();
        request.type = 4;
        request.cubeId = cubeId;
        request.ing = ing;
        request.isEdit = isEdit;
        PendingRequestController.getInstance(this).addPendingRequest(request);
        return false;
    }

    /**
     * A content URI asks the ContentResolver for its type. Any other scheme looks up the extension
     * with MimeTypeMap after lowercasing it, so .JPG and .jpg map to the same type. The result is
     * null when no type is found.
     */
    public String getMimeType(Uri uri) {
        String mimeType = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Creates the asset from the fp_id body. Video and audio become an ingredient with
     * element_type Asset, whose text is the returned fp_id and whose element_id is the asset id.
     * It is added when isEdit is false and updated otherwise. Other kinds are placed in a gallery.
     * A failure before the asset id is known queues type 5 with the same body.
     */
    private boolean createAssetForIngredient(int cubeId, JsonObject jsonObj, Ingredient ing, boolean isEdit) {
        Call<JsonElement> call = apiClient.createAsset(jsonObj, authToken);
        try {
            Response<JsonElement> response = call.execute();
            if (response.code() == 201){
                JsonElement element = response.body();
                if(element == null) {
                    PendingRequest request = new PendingRequest();
                    request.type = 5;
                    request.cubeId = cubeId;
                    request.ing = ing;
                    request.isEdit = isEdit;
                    request.jsonObj = jsonObj;
                    PendingRequestController.getInstance(this).addPendingRequest(request);
                    return false;
                }
                JsonObject json = element.getAsJsonObject();
                if(json.has("id")) {
                    int asset_id = json.get("id").getAsInt();
                    boolean result;
                    if("video".equals(ing.kind) || "audio".equals(ing.kind)) {
                        Ingredient ingRequest = new Ingredient();
                        if(!TextUtils.isEmpty(ing.title))
                            ingRequest.title = ing.title;
                        ingRequest.kind = ing.kind;
                        ingRequest.gap = ing.gap;
                        ingRequest.text = json.get("fp_id").getAsString();
                        ingRequest.position = ing.position;
                        ingRequest.element_type = "Asset";
                        ingRequest.element_id = asset_id;
                        // An edit updates the ingredient itself, so it carries the ingredient's id.
                        ingRequest.id = ing.id;

                        // A new or media-updated video has its local filePath uploaded a second
                        // time, and the last URL segment is stored in configs.url.
                        // TextUtils.isEmpty treats both the "" and null results of
                        // uploadFileForUrl as failure, which queues type 6 and returns false.
                        if("video".equals(ing.kind) && (ing.isNew || ing.updateMedia)) {
                            ingRequest.filePath = ing.filePath;
                            if(ingRequest.configs == null)
                                ingRequest.configs = new Configs();
                            ingRequest.configs.url = uploadFileForUrl(ingRequest);
                            if(TextUtils.isEmpty(ingRequest.configs.url)) {
                                PendingRequest request = new PendingRequest();
                                request.type = 6;
                                request.cubeId = cubeId;
                                request.ing = ing;
                                request.isEdit = isEdit;
                                request.jsonObj = jsonObj;
                                PendingRequestController.getInstance(this).addPendingRequest(request);
                                return false;
                            }
                        }

                        // addIngredient posts a new Asset ingredient through updateCube.
                        // updateIngredientFields updates the ingredient with ingRequest.id, and
                        // returns false without queueing when that id is 0.
                        if(!isEdit) {
                            result = addIngredient(cubeId, ingRequest);
                        } else {
                            result = updateIngredientFields(cubeId, ingRequest);
                        }
                    } else {
                        // create gallery for the ingredient
                        if (!isEdit) {
                            // For a new non-media ingredient, a fresh gallery is created and the
                            // asset is added to it. For an edit, the asset replaces the one in the
                            // ingredient's existing gallery.
                            result = createGalleryForIngredient(cubeId, asset_id, ing);
                        } else {
                            // attach Asset to the Gallery
                            result = attachAssetToGallery(cubeId, ing, asset_id);
                        }
                    }
                    return result;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        PendingRequest request = new PendingRequest();
        request.type = 5;
        request.cubeId = cubeId;
        request.ing = ing;
        request.isEdit = isEdit;
        request.jsonObj = jsonObj;
        PendingRequestController.getInstance(this).addPendingRequest(request);
        return false;
    }

    /**
     * Returns the last URL segment when a 200 response holds "url". It returns "" when the body is
     * null, and null for any other status, a missing url or an IOException. It never queues; the
     * caller checks the result.
     */
    private String uploadFileForUrl(Ingredient ing) {
        FileStackClient filestackApiClient =
                FilestackApiClient.createFilestackService(FileStackClient.class);
        File thumb = new File(ing.filePath);

        String mediaType = getMimeType(Uri.fromFile(thumb));
        RequestBody requestFile =
                RequestBody.create(MediaType.parse(mediaType), thumb);

        Call<JsonElement> call = filestackApiClient.uploadFileBqb(thumb.getName(), requestFile, mediaType);
        try {
            Response<JsonElement> response = call.execute();
            if(response.code() == 200) {
                JsonElement element = response.body();
                if(element == null) {
                    return "";
                }
                JsonObject json = element.getAsJsonObject();
                if (json.has("url")) {
                    String url = json.get("url").getAsString();
                    String[] urlSplit = url.split("/");
                    return urlSplit[urlSplit.length - 1];
                }
            }

        } catch (IOException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates a gallery on the cube. A 201 response holding gallery.id passes that id on to
     * updateGalleryAsset and returns its result. Any other outcome queues type 9, and that retry
     * creates a new gallery.
     */
    private boolean createGalleryForIngredient(int cubeId, int assetId, Ingredient ing) {
        Call<JsonElement> call = apiClient.createGallery(cubeId, authToken);
        try {
            Response<JsonElement> response = call.execute();
            if (response.code() == 201){

                JsonElement element = response.body();
                if(element != null) {
                    JsonObject json = element.getAsJsonObject();
                    if(json.has("gallery")) {
                        int galleryId = json.get("gallery").getAsJsonObject().get("id").getAsInt();
                        return updateGalleryAsset(cubeId, galleryId, assetId, ing);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        PendingRequest request = new PendingRequest();
        request.type = 9;
        request.cubeId = cubeId;
        request.ing = ing;
        request.assetId = assetId;
        PendingRequestController.getInstance(this).addPendingRequest(request);
        return false;
    }

    /**
     * Adds the asset to the gallery. On 200 with an id, it builds a new ingredient body pointing
     * at the gallery, updates the slide caption or link if either is set, then adds the ingredient
     * through updateCube. Failures before that point queue type 10 with the gallery id, so the
     * retry reuses the existing gallery.
     */
    private boolean updateGalleryAsset(int cubeId, int galleryId, int assetId, Ingredient ing) {
        Call<JsonElement> call = apiClient.updateGallery(galleryId, assetId, authToken);
        try {
            Response<JsonElement> response = call.execute();
            if (response.code() == 200){
                JsonElement element = response.body();
                if(element == null) {
                    PendingRequest request = new PendingRequest();
                    request.type = 10;
                    request.cubeId = cubeId;
                    request.ing = ing;
                    request.assetId = assetId;
                    request.galleryId = galleryId;
                    PendingRequestController.getInstance(this).addPendingRequest(request);
                    return false;
                }
                JsonObject json = element.getAsJsonObject();
                if(json.has("id")){

                    // update cube ingredients with gallery id and add ingredient to cube
                    JsonObject jsonObj = new JsonObject();
                    JsonObject qubes = new JsonObject();
                    JsonArray ingsAttrs = new JsonArray();
                    JsonObject ingAttr = new JsonObject();
                    // add ingredient attributes to json
                    ingAttr.addProperty("kind", ing.kind);
                    ingAttr.addProperty("gap", ing.gap);
                    ingAttr.addProperty("position", ing.position);
                    if(!TextUtils.isEmpty(ing.title))
                        ingAttr.addProperty("title", ing.title);
                    ingAttr.addProperty("element_type", "Gallery");
                    ingAttr.addProperty("element_id", galleryId);
                    JsonObject configs = new JsonObject();
                    configs.addProperty("carousel_previews", true);
                    configs.addProperty("carousel_arrows", false);
                    configs.addProperty("carousel_dots", false);
                    // hashid is ing.hashCode() at the time of the call. addIngredient sends the
                    // same value for Asset ingredients.
                    configs.addProperty("hashid", ing.hashCode());
                    ingAttr.add("configs", configs);
                    ingsAttrs.add(ingAttr);
                    qubes.add("ingredients_attributes", ingsAttrs);
                    jsonObj.add("qube", qubes);

                    // first update asset with caption and link
                    if(!TextUtils.isEmpty(ing.imgCaption) || !TextUtils.isEmpty(ing.imgLink)) {
                        JsonObject jsonAsset = new JsonObject();
                        JsonObject assetObj = new JsonObject();
                        if (!TextUtils.isEmpty(ing.imgCaption))
                            assetObj.addProperty("caption", ing.imgCaption);
                        if (!TextUtils.isEmpty(ing.imgLink))
                            assetObj.addProperty("url", ing.imgLink);
                        jsonAsset.add("slide_properties", assetObj);
                        // The slide is updated before the ingredient is added. A failure returns
                        // early and queues type 11, whose retry runs the slide update and then
                        // updateCube in the same order.
                        if (!updateGallerySlide(galleryId, assetId, jsonAsset)) {
                            PendingRequest request = new PendingRequest();
                            request.type = 11;
                            request.cubeId = cubeId;
                            request.assetId = assetId;
                            request.galleryId = galleryId;
                            request.jsonObj = jsonAsset;
                            request.jsonObj2 = jsonObj;
                            PendingRequestController.getInstance(this).addPendingRequest(request);
                            return false;
                        }
                    }
                    if(!updateCube(cubeId, jsonObj)) {
                        PendingRequest request = new PendingRequest();
                        request.type = 12;
                        request.cubeId = cubeId;
                        request.jsonObj = jsonObj;
                        PendingRequestController.getInstance(this).addPendingRequest(request);
                        return false;
                    }
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        PendingRequest request = new PendingRequest();
        request.type = 10;
        request.cubeId = cubeId;
        request.ing = ing;
        request.assetId = assetId;
        request.galleryId = galleryId;
        PendingRequestController.getInstance(this).addPendingRequest(request);
        return false;
    }

    /**
     * Sends the slide properties for one asset in the gallery. Only a 204 counts as success, and
     * it never queues itself.
     */
    private boolean updateGallerySlide(int galleryId, int assetId, JsonObject jsonObj) {
        Call<Void> call = apiClient.updateGallery(galleryId, assetId, authToken, jsonObj);
        try {
            Response<Void> response = call.execute();
            if(response.code() == 204) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only a 204 counts as success, so any other status, including 200, returns false. It never
     * queues; each caller decides which type to queue.
     */
    private boolean updateCube(int cubeId, JsonObject qubeAttrs) {
        Call<Void> call = apiClient.updateCube(cubeId, qubeAttrs, authToken);
        try {
            Response<Void> response = call.execute();
            if (response.code() == 204){
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false without queueing when the id is 0. Text is always set, unlike title.
     * configs.url is added only for a video with a non-empty url. On failure the body is queued as
     * type 16.
     */
    private boolean updateIngredientFields(int cubeId, Ingredient ing) {
        if(ing.id == 0)
            return false;
        JsonObject jsonObj = new JsonObject();
        JsonObject qubes = new JsonObject();
        JsonArray ingsAttrs = new JsonArray();
        JsonObject ingAttr = new JsonObject();
        if(!TextUtils.isEmpty(ing.title))
            ingAttr.addProperty("title", ing.title);
        ingAttr.addProperty("gap", ing.gap);
        ingAttr.addProperty("position", ing.position);
        // ing.text is added as given, even when it is empty or null.
        ingAttr.addProperty("text", ing.text);
        ingAttr.addProperty("id", ing.id);
        if("video".equals(ing.kind) && ing.configs != null && !TextUtils.isEmpty(ing.configs.url)) {
            JsonObject configs = new JsonObject();
            configs.addProperty("url", ing.configs.url);
            ingAttr.add("configs", configs);
        }
        ingsAttrs.add(ingAttr);
        qubes.add("ingredients_attributes", ingsAttrs);
        jsonObj.add("qube", qubes);
        if(!updateCubeIngredient(cubeId, jsonObj)) {
            PendingRequest request = new PendingRequest();
            request.type = 16;
            request.cubeId = cubeId;
            request.jsonObj = jsonObj;
            PendingRequestController.getInstance(this).addPendingRequest(request);
            return false;
        }
        return true;
    }

    /**
     * A 200 or 201 counts as success. It never queues itself; callers queue type 16 or requeue the
     * request themselves.
     */
    private boolean updateCubeIngredient(int cubeId, JsonObject jsonObj) {
        Call<JsonElement> call = apiClient.updateCubeIngredient(cubeId, jsonObj, authToken);
        try {
            Response<JsonElement> response = call.execute();
            if (response.code() == 200 || response.code() == 201){
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a new ingredient record without an id, with element_type Asset and configs holding
     * hashid and, for video, url. It is sent through updateCube. A failure queues type 7 with the
     * ingredient, so the retry rebuilds the body from it.
     */
    private boolean addIngredient(int cubeId, Ingredient ingredient) {
        JsonObject jsonObj = new JsonObject();
        JsonObject qubes = new JsonObject();
        JsonArray ingsAttrs = new JsonArray();
        JsonObject ingAttr = new JsonObject();
        ingAttr.addProperty("kind", ingredient.kind);
        ingAttr.addProperty("gap", ingredient.gap);
        if(!TextUtils.isEmpty(ingredient.title))
            ingAttr.addProperty("title", ingredient.title);
        ingAttr.addProperty("text", ingredient.text);
        ingAttr.addProperty("position", ingredient.position);
        ingAttr.addProperty("element_type", "Asset");
        ingAttr.addProperty("element_id", ingredient.element_id);
        JsonObject configs = new JsonObject();
        if("video".equals(ingredient.kind) && ingredient.configs != null && !TextUtils.isEmpty(ingredient.configs.url))
            configs.addProperty("url", ingredient.configs.url);
        configs.addProperty("hashid", ingredient.hashCode());
        ingAttr.add("configs", configs);
        ingsAttrs.add(ingAttr);
        qubes.add("ingredients_attributes", ingsAttrs);
        jsonObj.add("qube", qubes);
        boolean result = updateCube(cubeId, jsonObj);
        if(!result) {
            PendingRequest request = new PendingRequest();
            request.type = 7;
            request.cubeId = cubeId;
            request.ing = ingredient;
            PendingRequestController.getInstance(this).addPendingRequest(request);
        }
        return result;
    }

    /**
     * Replaces the asset in the ingredient's gallery, which is its element_id. It first removes
     * the old asset if ing.asset is set, then adds the new one, then updates the ingredient's id,
     * element_id, gap and position. Each failure queues a type that restarts at the matching
     * stage: 14 reruns everything, 15 skips the removal and 16 sends only the ingredient body. An
     * id of 0 queues type 13 without any call.
     */
    private boolean attachAssetToGallery(int cubeId, Ingredient ing, int assetId) {
        if(ing.id == 0) {
            PendingRequest request = new PendingRequest();
            request.type = 13;
            request.cubeId = cubeId;
            request.ing = ing;
            request.assetId = assetId;
            PendingRequestController.getInstance(this).addPendingRequest(request);
            return false;
        }
        JsonObject jsonObj = new JsonObject();
        JsonObject qubes = new JsonObject();
        JsonArray ingsAttrs = new JsonArray();
        JsonObject ingAttr = new JsonObject();
        ingAttr.addProperty("id", ing.id);
        ingAttr.addProperty("element_id", ing.element_id);
        ingAttr.addProperty("gap", ing.gap);
        ingAttr.addProperty("position", ing.position);
        ingsAttrs.add(ingAttr);
        qubes.add("ingredients_attributes", ingsAttrs);
        jsonObj.add("qube", qubes);
        if(ing.asset != null) {
            if (!deleteFromGallery(ing.element_id, ing.asset.id)) {
                PendingRequest request = new PendingRequest();
                request.type = 14;
                request.cubeId = cubeId;
                request.ing = ing;
                request.assetId = assetId;
                request.jsonObj = jsonObj;
                PendingRequestController.getInstance(this).addPendingRequest(request);
                return false;
            }
        }

        if(!updateGallery(ing.element_id, assetId)) {
            PendingRequest request = new PendingRequest();
            request.type = 15;
            request.cubeId = cubeId;
            request.ing = ing;
            request.assetId = assetId;
            request.jsonObj = jsonObj;
            PendingRequestController.getInstance(this).addPendingRequest(request);
            return false;
        }
        if(updateCubeIngredient(cubeId, jsonObj))
            return true;
        PendingRequest request = new PendingRequest();
        request.type = 16;
        request.cubeId = cubeId;
        request.jsonObj = jsonObj;
        PendingRequestController.getInstance(this).addPendingRequest(request);
        return false;
    }

    /**
     * Removes one asset from a gallery. Only a 204 counts as success, and it never queues itself.
     */
    private boolean deleteFromGallery(int galleryId, int assetId) {
        Call<Void> call = apiClient.deleteFromGallery(galleryId, assetId, authToken);
        try {
            Response<Void> response = call.execute();
            if (response.code() == 204){
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same gallery call as updateGalleryAsset but only checks for a 200 status and
     * ignores the body. Failures are queued by its callers.
     */
    private boolean updateGallery(int galleryId, int assetId) {
        Call<JsonElement> call = apiClient.updateGallery(galleryId, assetId, authToken);
        try {
            Response<JsonElement> response = call.execute();
            if (response.code() == 200) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * ACTION_CUBE_CREATE is both the start action and the action of the result broadcast. The
     * broadcast carries EXTRA_CUBE_ID and "cube_slug" on success, or EXTRA_CUBE_ERROR set to true
     * on failure.
     */
    public static final String ACTION_CUBE_CREATE =
            "com.tortedex.beqbe.services.action.CUBE_CREATE";
    public static final String ACTION_CUBE_UPLOADED =
            "com.tortedex.beqbe.services.action.CUBE_UPLOADED";
    public static final String EXTRA_CUBE =
            "com.tortedex.beqbe.CUBE";

    /**
     * The cube travels as a Serializable extra and is read back with getSerializableExtra in
     * onHandleIntent on the worker thread.
     */
    public static void startCreateCube(Context context, Cube cube) {
        Intent intent = new Intent(context, CubeActionsIntentService.class);
        intent.setAction(ACTION_CUBE_CREATE);
        intent.putExtra(EXTRA_CUBE, cube);
        context.startService(intent);
    }

    public static final String ACTION_ING_UPLOADED =
            "com.tortedex.beqbe.services.action.ING_UPLOADED";
    /**
     * Used both as the start extra for a delete and as the success extra of the create broadcast.
     */
    private static final String EXTRA_CUBE_ID =
            "com.tortedex.beqbe.CUBE_ID";
    /**
     * The delete broadcast sets this extra to false on success, while the create broadcast sets it
     * only on failure.
     */
    private static final String EXTRA_CUBE_ERROR =
            "com.tortedex.beqbe.ERROR";

    public static final String ACTION_CUBE_EDIT =
            "com.tortedex.beqbe.services.action.CUBE_EDIT";
    private static final String EXTRA_INGREDIENTS_TO_DELETE =
            "ings_to_del";

    /**
     * ings may be null or empty, in which case no deletion is sent. Position changes are detected
     * from each ingredient's position and positionOld, and the other updates are driven by the
     * ingredients' flags.
     */
    public static void startEditCube(Context context, Cube cube, ArrayList<Ingredient> ings) {
        Intent intent = new Intent(context, CubeActionsIntentService.class);
        intent.setAction(ACTION_CUBE_EDIT);
        intent.putExtra(EXTRA_INGREDIENTS_TO_DELETE, ings);
        intent.putExtra(EXTRA_CUBE, cube);
        context.startService(intent);
    }

    public static final String ACTION_DELETE_CUBE =
            "com.tortedex.beqbe.services.action.DELETE_CUBE";

    /**
     * A cubeId of 0 is ignored by onHandleIntent, so nothing is sent or broadcast.
     */
    public static void startDeleteCube(Context context, int cubeId) {
        Intent intent = new Intent(context, CubeActionsIntentService.class);
        intent.setAction(ACTION_DELETE_CUBE);
        intent.putExtra(EXTRA_CUBE_ID, cubeId);
        context.startService(intent);
    }

    public static final String ACTION_SEND_PENDING =
            "com.tortedex.beqbe.services.action.SEND_PENDING";

    /**
     * Carries no extras. It retries the pending cubes and requests, or, when both stores are
     * empty, scans CubeStore for cubes still to send.
     */
    public static void startSendPending(Context context) {
        Intent intent = new Intent(context, CubeActionsIntentService.class);
        intent.setAction(ACTION_SEND_PENDING);
        context.startService(intent);
    }
}
