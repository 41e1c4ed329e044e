/*
 * Runs the app's server requests on the IntentService worker thread. The action of each incoming
 * Intent selects one private handler. The handler builds a Retrofit call with the stored auth
 * token, runs it synchronously, and parses the JSON with Gson. It may then save the result to a
 * local store, a file or SharedPreferences. Most handlers report back with a LocalBroadcastManager
 * broadcast whose action equals the request action and whose ERROR extra flags failure, so callers
 * register a local receiver for that same action string. The static start methods at the end build
 * the request intents, and the login handlers chain further fetches that rely on the token field
 * being set first.
 */
package com.tortedex.beqbe.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.tortedex.beqbe.controllers.AlertStore;
import com.tortedex.beqbe.controllers.BoxStore;
import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.controllers.ConversationStore;
import com.tortedex.beqbe.controllers.CreationStore;
import com.tortedex.beqbe.controllers.CreationsFileStore;
import com.tortedex.beqbe.controllers.CubeStore;
import com.tortedex.beqbe.controllers.EmailsResponseStore;
import com.tortedex.beqbe.controllers.FollowedStore;
import com.tortedex.beqbe.controllers.FollowersStore;
import com.tortedex.beqbe.controllers.GridController;
import com.tortedex.beqbe.controllers.MessageStore;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Alert;
import com.tortedex.beqbe.model.Alerts;
import com.tortedex.beqbe.model.Asset;
import com.tortedex.beqbe.model.BoxesNew;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Conversation;
import com.tortedex.beqbe.model.Conversations;
import com.tortedex.beqbe.model.Creations;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Cubes;
import com.tortedex.beqbe.model.EmailsResponse;
import com.tortedex.beqbe.model.Followed;
import com.tortedex.beqbe.model.Followeds;
import com.tortedex.beqbe.model.Follower;
import com.tortedex.beqbe.model.Followers;
import com.tortedex.beqbe.model.Friends;
import com.tortedex.beqbe.model.Grid;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.model.Link;
import com.tortedex.beqbe.model.Message;
import com.tortedex.beqbe.model.Messages;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.model.User;
import com.tortedex.beqbe.retrofit.BeqbeApiClient;
import com.tortedex.beqbe.retrofit.BeqbeClient;
import com.tortedex.beqbe.retrofit.FileStackClient;
import com.tortedex.beqbe.retrofit.FilestackApiClient;
import com.tortedex.beqbe.utils.ContentTypes;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * IntentService delivers intents one at a time to a single worker thread. The authToken and
 * apiClient fields are therefore only touched by one handler at a time, and a long chain such as
 * login delays every intent queued behind it.
 */
public class MyIntentService extends IntentService {

    /**
     * Each action string names the request and also the result broadcast. A receiver must register
     * for exactly the same string the start method sets. The strings differ in prefix from one
     * another, so they must be copied, not rebuilt.
     */
    private static final String ACTION_REGISTER = "com.bpmsocialmedia.services.action.REGISTER";
    private static final String ACTION_LOGIN = "com.bpmsocialmedia.services.action.LOGIN";
    /**
     * Results of a social login are broadcast under ACTION_LOGIN, not under this action, so one
     * receiver serves both login paths.
     */
    private static final String ACTION_LOGIN_FB = "com.tortedex.beqbe.services.action.LOGIN_FB";
    private static final String ACTION_GET_PROFILE = "com.tortedex.beqbe.services.action.GET_PROFILE";
    private static final String ACTION_GET_CREATIONS = "com.tortedex.beqbe.services.action.GET_CREATIONS";
    private static final String ACTION_GET_BUSINESS = "com.tortedex.beqbe.services.action.GET_BUSINESS";
    private static final String ACTION_GET_BOXES = "com.tortedex.beqbe.services.action.GET_BOXES";
    private static final String ACTION_GET_FOLLOWERS = "com.tortedex.beqbe.services.action.GET_FOLLOWERS";
    private static final String ACTION_GET_FOLLOWED = "com.tortedex.beqbe.services.action.GET_FOLLOWED";
    private static final String ACTION_GET_CUBE = "com.tortedex.beqbe.services.action.GET_CUBE";
    private static final String ACTION_GET_CUBE_BYSLUG = "com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG";
    private static final String ACTION_GET_CUBE_BYSLUG_NOTOKEN = "com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN";
    private static final String ACTION_GET_PROFILE_BYSLUG = "com.tortedex.beqbe.services.action.GET_PROFILE_BYSLUG";
    private static final String ACTION_GET_CATEGORIES = "com.tortedex.beqbe.services.action.GET_CATEGORIES";
    private static final String ACTION_UPDATE_PROFILE = "com.tortedex.beqbe.services.action.UPDATE_PROFILE";
    private static final String ACTION_UPDATE_PROFILE_IMAGE = "com.tortedex.beqbe.services.action.UPDATE_PROFILE_IMAGE";
    private static final String ACTION_UPDATE_LINKS = "com.tortedex.beqbe.services.action.UPDATE_LINKS";
    private static final String ACTION_GET_GRID = "com.tortedex.beqbe.services.action.GET_GRID";
    private static final String ACTION_SEARCH = "com.tortedex.beqbe.services.action.SEARCH";
    private static final String ACTION_SAVE_CUBE = "com.tortedex.beqbe.services.action.SAVE_CUBE";
    private static final String ACTION_UNSAVE_CUBE = "com.tortedex.beqbe.services.action.UNSAVE_CUBE";
    private static final String ACTION_CLOSE_SESSION = "com.tortedex.beqbe.services.action.CLOSE_SESSION";
    private static final String ACTION_SEND_SHARE = "com.tortedex.beqbe.services.action.SEND_SHARE";
    private static final String ACTION_UNFOLLOW_USER = "com.tortedex.beqbe.services.action.UNFOLLOW_USER";
    private static final String ACTION_FOLLOW_USER = "com.tortedex.beqbe.services.action.FOLLOW_USER";
    private static final String ACTION_RECOVER_PASSWORD = "com.tortedex.beqbe.services.action.RECOVER_PASSWORD";
    private static final String ACTION_GET_ALERTS = "com.tortedex.beqbe.services.action.GET_ALERTS";
    private static final String ACTION_GET_CONVERSATIONS = "com.tortedex.beqbe.services.action.GET_CONVERSATIONS";
    private static final String ACTION_MARK_MSG_AS_READ = "com.tortedex.beqbe.services.action.MARK_MSG_AS_READ";
    private static final String ACTION_MARK_MSGS_AS_READ = "com.tortedex.beqbe.services.action.MARK_MSGS_AS_READ";
    private static final String ACTION_GET_MESSAGES = "com.tortedex.beqbe.services.action.GET_MESSAGES";
    private static final String ACTION_CLEAR_CACHE = "com.tortedex.beqbe.services.action.CLEAR_CACHE";
    private static final String ACTION_GET_BEQBE_CONTACTS = "com.tortedex.beqbe.services.action.GET_BEQBE_CONTACTS";
    private static final String ACTION_CREATE_MESSAGE = "com.tortedex.beqbe.services.action.CREATE_MESSAGE";
    private static final String ACTION_GET_BEQBE_CONTACTS_FROM_PHONE = "com.tortedex.beqbe.services.action.GET_BEQBE_CONTACTS_FROM_PHONE";
    private static final String ACTION_SEND_INVITES = "com.tortedex.beqbe.services.action.SEND_INVITES";
    private static final String ACTION_UPDATE_FCM_TOKEN = "com.tortedex.beqbe.services.action.UPDATE_FCM_TOKEN";

    /**
     * These keys are intent extra names shared between the static start methods and
     * onHandleIntent. Renaming one on either side silently turns the read into its default value.
     */
    private static final String USER_LINKS = "com.tortedex.beqbe.services.action.USER_LINKS";
    private static final String USER_LINKS_OLD = "com.tortedex.beqbe.services.action.USER_LINKS_OLD";
    private static final String USER = "com.tortedex.beqbe.USER";
    private static final String USER_PASS = "com.tortedex.beqbe.USER_PASS";
    private static final String USER_EMAIL = "com.tortedex.beqbe.USER_EMAIL";
    private static final String USER_ID = "com.tortedex.beqbe.USER_ID";
    /**
     * CUBE_ID is reused as the key for several kinds of id: cube ids, user ids for profiles,
     * creations and boxes, and profile ids for follow requests.
     */
    private static final String CUBE_ID = "com.tortedex.beqbe.CUBE_ID";
    private static final String BOX_ID = "com.tortedex.beqbe.BOX_ID";
    private static final String IS_MINE = "com.tortedex.beqbe.IS_MINE";
    private static final String FOLLOWERS_PAGE = "com.tortedex.beqbe.FOLLOWERS_PAGE";
    private static final String FOLLOWEDS_PAGE = "com.tortedex.beqbe.FOLLOWEDS_PAGE";
    private static final String FOLLOWERS = "com.tortedex.beqbe.FOLLOWERS";
    private static final String FOLLOWEDS = "com.tortedex.beqbe.FOLLOWEDS";
    private static final String CUBE_SLUG = "com.tortedex.beqbe.CUBE_SLUG";
    private static final String PROFILE_SLUG = "com.tortedex.beqbe.PROFILE_SLUG";
    private static final String PROFILE = "com.tortedex.beqbe.PROFILE";
    private static final String PROFILE_ID = "com.tortedex.beqbe.PROFILE_ID";
    private static final String CATID = "com.tortedex.beqbe.CATID";
    private static final String PAGES = "com.tortedex.beqbe.PAGES";
    private static final String STRING_TO_SEARCH = "com.tortedex.beqbe.STRING_TO_SEARCH";
    /**
     * PAGE is the plain "page" key. The contacts branch reads the same key through a literal
     * "page", so both stay in step.
     */
    private static final String PAGE = "page";
    private static final String SOCIAL = "com.tortedex.beqbe.SOCIAL";
    /**
     * FCM_TOKEN serves as an intent extra key and as the SharedPreferences key holding the last
     * token the server accepted.
     */
    private static final String FCM_TOKEN = "com.tortedex.beqbe.FCM_TOKEN";
    /**
     * ERROR is the boolean extra on result broadcasts. loginUser also compares its string value
     * with the returned user name to detect an unconfirmed account.
     */
    private static final String ERROR = "com.tortedex.beqbe.ERROR";
    /**
     * FROM_CACHE is set to true when OkHttp served the response from its cache, letting receivers
     * tell stale data from fresh.
     */
    private static final String FROM_CACHE = "com.tortedex.beqbe.FROM_CACHE";
    private static final String CUBE = "com.tortedex.beqbe.CUBE";
    private static final String CUBES = "com.tortedex.beqbe.CUBES";
    private static final String CREATIONS = "com.tortedex.beqbe.CREATIONS";
    private static final String CONFIRMATION = "com.tortedex.beqbe.CONFIRMATION";

    /**
     * Every handler opens the same private preferences file. It holds auth_token, USER_ID,
     * PROFILE_ID, the default box id, the FCM token and the Google login flag.
     */
    private static final String SHARED_PREFS = "MyApp_Settings";
    private static final String DEFAULT_BOX_ID = "defaultBoxId";
    /**
     * This constant is sent with many API calls. Registration also uses it as both invite_code and
     * group_env.
     */
    private static final String PROJECT_KEY_NAME = "creditagricolenxbqb";
    /**
     * The value is 10 × 1024 × 1024 bytes, the maximum size of the OkHttp response cache kept in
     * getCacheDir().
     */
    private static final long CACHE_MAX_SIZE = 10485760;

    /**
     * The token is reloaded from preferences for every non-null intent. The login handlers
     * overwrite it before chaining their follow-up fetches, and it is null when no one is logged
     * in.
     */
    private String authToken;
    /**
     * The client is created lazily and then reused for every later intent while this service
     * instance lives.
     */
    private BeqbeClient apiClient;

    /**
     * The string passed to super names the worker thread IntentService creates.
     */
    public MyIntentService() {
        super("MyIntentService");
    }

    /**
     * Compares the intent action with each known action in turn. An unknown action, or a null
     * intent, does nothing and sends no broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The cache lives in getCacheDir(), the same folder that ACTION_CLEAR_CACHE and a
        // successful logout empty.
        if(apiClient == null) {
            apiClient = BeqbeApiClient.createService(BeqbeClient.class, new Cache(getCacheDir(), CACHE_MAX_SIZE));
        }
        if (intent != null) {
            // The token is read afresh here because an earlier intent, such as a login or logout,
            // may have changed it since the last request.
            final SharedPreferences fileApp = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            authToken = fileApp.getString("auth_token", null);
            final String action = intent.getAction();

            if (ACTION_REGISTER.equals(action)) {
                final User user = (User) intent.getSerializableExtra(USER);
                registerUser(user);
            } else if (ACTION_LOGIN.equals(action)) {
                final String password = intent.getStringExtra(USER_PASS);
                final String email = intent.getStringExtra(USER_EMAIL);
                loginUser(password, email, true);
            } else if (ACTION_LOGIN_FB.equals(action)) {
                final User user = (User) intent.getSerializableExtra(USER);
                loginUserFacebook(user);
            } else if (ACTION_GET_PROFILE.equals(action)) {
                // The user id travels under CUBE_ID, as startGetProfile writes it. A missing extra
                // becomes 0 and is still sent to the server.
                final int userId = intent.getIntExtra(CUBE_ID, 0);
                final boolean isMine = intent.getBooleanExtra(IS_MINE, false);
                fetchProfile(userId, isMine, true);
            } else if (ACTION_GET_CREATIONS.equals(action)) {
                int userId = intent.getIntExtra(CUBE_ID, 0);
                int boxId = intent.getIntExtra(BOX_ID, 0);
                // Without any id, an error broadcast goes out at once and no request is made. When
                // both ids are set the user id wins, and IS_MINE is read only on the box path.
                if (userId == 0 && boxId == 0) {
                    Intent error = new Intent(action);
                    error.putExtra(ERROR, true);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(error);
                } else if (userId != 0){
                    fetchCreations(userId);
                } else {
                    boolean isMine = intent.getBooleanExtra(IS_MINE, false);
                    fetchCreationsFromBox(boxId, isMine);
                }
            } else if (ACTION_GET_BUSINESS.equals(action)) {
                fetchBusiness();
            } else if (ACTION_GET_BOXES.equals(action)) {
                final int userId = intent.getIntExtra(CUBE_ID, 0);
                fetchBoxes(userId);
            } else if (ACTION_GET_FOLLOWERS.equals(action)) {
                final int profileId = intent.getIntExtra(CUBE_ID, 0);
                // A missing page extra defaults to 1. The page value also controls where
                // fetchFollowers inserts new entries in the stored list.
                final int page = intent.getIntExtra(FOLLOWERS_PAGE, 1);
                fetchFollowers(profileId, page);
            } else if(ACTION_GET_FOLLOWED.equals(action)) {
                final int profileId = intent.getIntExtra(CUBE_ID, 0);
                final int page = intent.getIntExtra(FOLLOWEDS_PAGE, 1);
                fetchFollowed(profileId, page);
            } else if (ACTION_GET_CUBE.equals(action)) {
                int cubeId = intent.getIntExtra(CUBE_ID, 0);
                fetchCubeById(cubeId);
            } else if (ACTION_GET_CUBE_BYSLUG.equals(action)) {
                final String slug = intent.getStringExtra(CUBE_SLUG);
                fetchCubeBySlug(slug);
            } else if (ACTION_GET_CUBE_BYSLUG_NOTOKEN.equals(action)) {
                String slug = intent.getStringExtra(CUBE_SLUG);
                fetchCubeBySlugNoToken(slug);
            } else if (ACTION_GET_PROFILE_BYSLUG.equals(action)) {
                String slug = intent.getStringExtra(PROFILE_SLUG);
                fetchProfileBySlug(slug);
            } else if (ACTION_GET_CATEGORIES.equals(action)) {
                fetchCategories(true);
            } else if (ACTION_UPDATE_PROFILE.equals(action)) {
                final Profile profile = (Profile) intent.getSerializableExtra(PROFILE);
                updateProfileUser(profile);
            } else if (ACTION_UPDATE_PROFILE_IMAGE.equals(action)) {
                Asset asset = (Asset) intent.getSerializableExtra("asset");
                uploadAsset(asset);
            } else if (ACTION_UPDATE_LINKS.equals(action)) {
                // Both lists are required, since iterating a null extra throws. All old links are
                // deleted before the new ones are sent. Neither step broadcasts a result.
                ArrayList<Link> newLinks =  (ArrayList<Link>) intent.getSerializableExtra(USER_LINKS);
                ArrayList<Link> oldLinks =  (ArrayList<Link>) intent.getSerializableExtra(USER_LINKS_OLD);
                //First delete
                for(Link link : oldLinks) {
                    deleteProfileLink(link);
                }
                //Now, update or create
                for(Link link : newLinks) {
                    updateProfileLink(link);
                }
            } else if (ACTION_GET_GRID.equals(action)) {
                int catId = intent.getIntExtra(CATID, 0);
                // A missing PAGES extra defaults to -1, which is passed unchanged to the category
                // grid calls and ignored for catId 0.
                int pages = intent.getIntExtra(PAGES, -1);
                fetchGrid(catId, pages);
            } else if (ACTION_SEARCH.equals(action)) {
                String query = intent.getStringExtra(STRING_TO_SEARCH);
                int page = intent.getIntExtra(PAGE, 1);
                searchCubes(query, page);
            } else if (ACTION_SAVE_CUBE.equals(action)) {
                    // A true "saved" extra answers with an error broadcast carrying a localized
                    // message under "cube_exists", and no request is made. startSaveCube never
                    // sets it, so intents from that helper always reach addToLibrary.
                    boolean exists = intent.getBooleanExtra("saved", false);
                    if(exists) {
                        Intent intentError = new Intent(ACTION_SAVE_CUBE);
                        intentError.putExtra(ERROR, true);
                        intentError.putExtra("cube_exists", getString(R.string.already_saved_cube));
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intentError);
                        return;
                    }
                int cubeId = intent.getIntExtra(CUBE_ID, 0);
                addToLibrary(cubeId);
            } else if (ACTION_UNSAVE_CUBE.equals(action)) {
                int cubeId = intent.getIntExtra(CUBE_ID, 0);
                unsaveCubeRequest(cubeId);
            } else if (ACTION_CLOSE_SESSION.equals(action)) {
                // The server logout runs first. The Google sign-out follows whenever the stored
                // flag is set, whether or not the server logout succeeded.
                logout();
                //Check if logged through Google
                if(fileApp.getBoolean("is_google_login", false)) {
                    signOutGoogle();
                }
            } else if (ACTION_SEND_SHARE.equals(action)) {
                int cubeId = intent.getIntExtra(CUBE_ID, 0);
                String network = intent.getStringExtra(SOCIAL);
                sendShare(cubeId, network);
            } else if (ACTION_UNFOLLOW_USER.equals(action)) {
                int profileId = intent.getIntExtra(CUBE_ID, 0);
                unfollowUserRequest(profileId);
            } else if (ACTION_FOLLOW_USER.equals(action)) {
                int profileId = intent.getIntExtra(CUBE_ID, 0);
                followUserRequest(profileId);
            } else if (ACTION_RECOVER_PASSWORD.equals(action)) {
                String email = intent.getStringExtra(USER_EMAIL);
                recoverPasswordRequest(email);
            } else if (ACTION_GET_ALERTS.equals(action)) {
                int page = intent.getIntExtra(PAGE, 1);
                fetchAlerts(page, true);
            } else if (ACTION_GET_CONVERSATIONS.equals(action)) {
                int page = intent.getIntExtra(PAGE, 1);
                fetchConversations(page, true);
            } else if (ACTION_MARK_MSG_AS_READ.equals(action)) {
                // With both ids positive, the user-scoped request is used. With only a message id,
                // the plain one is used. A missing or non-positive message id sends nothing and
                // broadcasts nothing.
                int msgId = intent.getIntExtra("msg_id", 0);
                int userId = intent.getIntExtra("user_id", 0);
                if(msgId > 0 && userId > 0) {
                    markMessageAsReadForUser(msgId, userId);
                } else if(msgId > 0) {
                    markMessageAsReadRequest(msgId);
                }
            } else if(ACTION_MARK_MSGS_AS_READ.equals(action)) {
                Messages messages;
                // The "messages" extra may arrive as a Messages object or as a plain ArrayList of
                // Message, which is wrapped. Only unread messages with a positive id are marked,
                // each through its own request and broadcast, with the sender id as the user.
                if(intent.getSerializableExtra("messages") instanceof Messages) {
                    messages = (Messages) intent.getSerializableExtra("messages");
                } else {
                    messages = new Messages((ArrayList<Message>) intent.getSerializableExtra("messages"));
                }
                for(Message message :  messages) {
                    if(message.unread && message.id > 0) {
                        markMessageAsReadForUser(message.id, message.sender_id);
                    }
                }
            } else if (ACTION_GET_MESSAGES.equals(action)) {
                int convId = intent.getIntExtra("conv_id", 0);
                // A missing or non-positive conversation id is ignored without a broadcast.
                if(convId > 0) {
                    fetchMessages(convId);
                }
            } else if (ACTION_CLEAR_CACHE.equals(action)) {
                // Only files are removed. Subfolders of the cache folder are emptied but kept.
                deleteRecursively(getCacheDir());
            } else if (ACTION_GET_BEQBE_CONTACTS.equals(action)) {
                int page = intent.getIntExtra("page", 1);
                fetchBeqbeContacts(page, true);
            } else if (ACTION_CREATE_MESSAGE.equals(action)) {
                // When both extras exist, conv_id takes precedence over user_id. A zero recipient
                // or an empty text returns without sending anything or broadcasting.
                int recipientId = 0;
                String text = intent.getStringExtra("text");
                boolean isUserId = false;
                if(intent.hasExtra("conv_id")) {
                    recipientId = intent.getIntExtra("conv_id", 0);
                    isUserId = false;
                } else if(intent.hasExtra("user_id")){
                    recipientId = intent.getIntExtra("user_id", 0);
                    isUserId = true;
                }
                if(recipientId == 0 || TextUtils.isEmpty(text)) {
                    return;
                }
                if(isUserId) {
                    createMessageForUser(recipientId, text);
                } else {
                    createMessageForConversation(recipientId, text);
                }
            } else if (ACTION_GET_BEQBE_CONTACTS_FROM_PHONE.equals(action)) {
                // The "emails" list must be present, because the helper iterates it directly.
                ArrayList<String> phoneEmails = (ArrayList<String>) intent.getSerializableExtra("emails");
                checkContactsRequest(phoneEmails);
            } else if (ACTION_SEND_INVITES.equals(action)) {
                ArrayList<String> phoneEmails = (ArrayList<String>) intent.getSerializableExtra("emails");
                sendInvitesRequest(phoneEmails);
            } else if (ACTION_UPDATE_FCM_TOKEN.equals(action)) {
                String token = intent.getStringExtra(FCM_TOKEN);
                 // An empty token is dropped without a request or a broadcast.
                 if(!TextUtils.isEmpty(token)) {
                     sendFcmToken(token);
                 }
            }
        }
    }

    /**
     * Marks one message read, passing the other user's id. A 200 or 201 counts as success. Any
     * other code, or an IOException, broadcasts ERROR true under ACTION_MARK_MSG_AS_READ.
     */
    private void markMessageAsReadForUser(int msgId, int userId) {
        Call<JsonElement> request = apiClient.markMessageAsRead(msgId, authToken, userId, PROJECT_KEY_NAME);
        Intent intent = new Intent(ACTION_MARK_MSG_AS_READ);
        boolean error = true;
        try {
            Response<JsonElement> response = request.execute();
            if(response.code() == 200 || response.code() == 201) {
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        intent.putExtra(ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Registers the device's push token with kind "android". Only an exact 200 counts as success.
     * fetchProfile also calls this directly, so an ACTION_UPDATE_FCM_TOKEN broadcast can appear
     * without a matching start intent.
     */
    private void sendFcmToken(String token) {
        Log.d("MyIntentService", "Send FCM TOKEN");
        boolean error = true;
        JsonObject user = new JsonObject();
        user.addProperty("token", token);
        user.addProperty("kind", "android");
        Call<JsonElement> request = apiClient.sendFCMToken(authToken, user);
        Intent intent = new Intent(ACTION_UPDATE_FCM_TOKEN);
        try {
            Response<JsonElement> response= request.execute();
            if(response.code() == 200) {
                error = false;
            } else {
                error = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }
        // Storing the token and the "sended_to_server" flag only on success lets fetchProfile
        // retry later. It resends when the flag is false or the stored token differs from the
        // current one.
        if(!error) {
            SharedPreferences prehs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
            SharedPreferences.Editor editor = prehs.edit();
            editor.putString(FCM_TOKEN, token);
            editor.putBoolean("sended_to_server", true);
            editor.apply();
        }

        intent.putExtra(ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Asks the server which phone contacts are known users, sending their addresses as one
     * comma-separated string. For inputs {valid1, null, invalid, valid2}, the loop builds
     * "valid1,valid2," and the next step trims it to "valid1,valid2".
     */
    private void checkContactsRequest(ArrayList<String> phoneEmails) {
        String emails = "";
        for (String mail : phoneEmails) {
            if(mail != null && android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                emails = emails.concat(mail).concat(",");
            }
        }
        // The regex removes only a single trailing comma. An empty or all-invalid list sends an
        // empty string.
        emails = emails.replaceAll(",$", "");
        Call<JsonElement> request = apiClient.checkFriends(authToken, emails);
        boolean error = true;
        EmailsResponse emailsResponse;
        Intent intent = new Intent(ACTION_GET_BEQBE_CONTACTS_FROM_PHONE);
        try {
            Response<JsonElement> response = request.execute();
            if(response.code() == 200) {
                // The parsed response is saved to EmailsResponseStore before the broadcast, so a
                // receiver can read either the extra or the store.
                emailsResponse = new Gson().fromJson(response.body(),EmailsResponse.class );
                EmailsResponseStore.getInstance(this).saveEmailsResponse(emailsResponse);
                intent.putExtra("emails_response", emailsResponse);
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        intent.putExtra(ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends {"user":{"email":...}} without an auth token. A 200 succeeds. A 401 adds the localized
     * user_no_exists text under "text". Other codes and IOExceptions report an error with no text.
     */
    private void recoverPasswordRequest(String email) {
        JsonObject bodyReq = new JsonObject();
        JsonObject user = new JsonObject();
        String errorText = "";
        user.addProperty("email", email);
        bodyReq.add("user", user);
        Call<Void> request = apiClient.recoverPassword(bodyReq);
        boolean error = true;
        try {
            int code = request.execute().code();
            if(code == 200) {
                error = false;
            } else if(code == 401) {
                error = true;
                errorText = getString(R.string.user_no_exists);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(ACTION_RECOVER_PASSWORD);
        if(!TextUtils.isEmpty(errorText)) {
            intent.putExtra("text", errorText);
        }
        intent.putExtra(ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Uses the same address filtering and comma trimming as checkContactsRequest. Only a 200
     * counts as success, and the broadcast carries no payload.
     */
    private void sendInvitesRequest(ArrayList<String> phoneEmails) {
        String emails = "";
        for (String mail : phoneEmails) {
            if(mail != null && android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                emails = emails.concat(mail).concat(",");
            }
        }
        emails = emails.replaceAll(",$", "");
        Call<Void> request = apiClient.inviteFriends(authToken, emails);
        boolean error = true;
        try {
            if(request.execute().code() == 200) {
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(ACTION_SEND_INVITES);
        intent.putExtra(ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Posts a text message with the given id. A 200 or 201 succeeds, and the result is broadcast
     * under ACTION_CREATE_MESSAGE.
     */
    private void createMessageForConversation(int convId, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("user_id", convId);
        body.addProperty("text", message);
        Call<Void> request = apiClient.createMessage(authToken, body);
        Intent intent = new Intent(ACTION_CREATE_MESSAGE);
        boolean error = true;
        try {
            Response<Void> response = request.execute();
            if(response.code() == 200 || response.code() == 201) {
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        intent.putExtra(ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Posts {"user_id", "text"} for a direct message to a user. A 200 or 201 succeeds, and the
     * result goes out under the same ACTION_CREATE_MESSAGE as the conversation variant.
     */
    private void createMessageForUser(int userId, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("user_id", userId);
        body.addProperty("text", message);
        Call<Void> request = apiClient.createMessage(authToken, body);
        Intent intent = new Intent(ACTION_CREATE_MESSAGE);
        boolean error = true;
        try {
            Response<Void> response = request.execute();
            if(response.code() == 200 || response.code() == 201) {
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        intent.putExtra(ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    //FETCH
    private void fetchBeqbeContacts(int page, boolean notify) {
        // Page 0 asks for up to 1000 contacts in one request, as the login chain does. Any other
        // page asks for 20.
        final int size = page == 0 ? 1000 : 20;
        Call<JsonElement> request  = apiClient.getBeqbeContacts(authToken, page, size,PROJECT_KEY_NAME);
        boolean error = true;
        Friends friends = null;
        try {
            Response<JsonElement> response  = request.execute();
            if(response.code() == 200) {
                friends = new Gson().fromJson(response.body(), Friends.class);
                error = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(notify) {
            Intent intent = new Intent(ACTION_GET_BEQBE_CONTACTS);
            // friends stays null when the request fails, so receivers must check ERROR before
            // reading it.
            intent.putExtra("friends", friends);
            intent.putExtra(ERROR, error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Looks up a profile by slug but broadcasts only its creator_user_id under USER_ID, not the
     * profile itself.
     */
    private void fetchProfileBySlug(String slug) {
        Call<JsonElement> req = apiClient.getProfileBySlugJson(slug, authToken, PROJECT_KEY_NAME);
        Intent intent = new Intent(ACTION_GET_PROFILE_BYSLUG);
        try {
            Response<JsonElement> response = req.execute();
            if (response.code() == 200) {
                Profile profile = new Gson().fromJson(response.body(), Profile.class);
                intent.putExtra(ERROR, false);
                intent.putExtra(USER_ID, profile.creator_user_id);
            } else {
                intent.putExtra(ERROR, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(ERROR, true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The id comes from the conv_id extra. The messages are cached in "<id>.json" in the files
     * folder through MessageStore. A 200 with a JSON object succeeds even without a "messages"
     * key, in which case no messages extra is sent.
     */
    private void fetchMessages(int userId) {
        Call<JsonElement> request  = apiClient.getMessages(userId, authToken, PROJECT_KEY_NAME );
        Intent intent = new Intent(ACTION_GET_MESSAGES);
        boolean error = true;
        try {
            Response<JsonElement> response = request.execute();
            if(response.code() == 200) {
                JsonElement body = response.body();
                if(body != null && body.isJsonObject()) {
                    JsonObject jsonBody = body.getAsJsonObject();
                    if(jsonBody.has("messages")) {
                        Messages messages = new Gson().fromJson(jsonBody.get("messages").getAsJsonArray(), Messages.class);
                        File file = new File(getFilesDir(), userId+".json");
                        MessageStore.getInstance(file).saveMessages(messages);
                        intent.putExtra("messages", messages);
                        Log.d("MESSAGES", "messages received: "+ (messages.size()));
                    }
                    error = false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        intent.putExtra(ERROR, error );
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fetches a user's boxes and broadcasts them. For the logged-in user's own boxes, a fresh
     * response also refreshes BoxStore and fills in a default box. For example, with stored
     * USER_ID 42, no default box and boxes [7, 9], the default becomes 7.
     */
    private void fetchBoxes(int userId) {
        Call<JsonElement> request  = apiClient.getBoxesJson(userId, authToken, PROJECT_KEY_NAME );
        Intent intent = new Intent(ACTION_GET_BOXES);
        try {
            Response<JsonElement> response = request.execute();
            if(response.code() == 200 || response.code() == 201) {
                int responseCode = 0;

                final SharedPreferences fileApp = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                okhttp3.Response raw = response.raw();
                // A non-null raw.cacheResponse() is treated as a cached answer. FROM_CACHE is set and
                // responseCode becomes 304, which stops the local store and the default box from
                // being rewritten below.
                if(raw.cacheResponse() != null) {
                    responseCode = 304;
                    intent.putExtra(FROM_CACHE, true);
                }
                BoxesNew boxes = new Gson().fromJson(response.body(), BoxesNew.class);

                // Both conditions are needed: the store and the default box belong to the
                // logged-in user only, and a cached answer must not overwrite them.
                if(responseCode == 0 && userId == fileApp.getInt(USER_ID, 0)) {
                    int defaultBoxId = fileApp.getInt(DEFAULT_BOX_ID, 0);
                    // An existing default is never replaced, and an empty box list leaves it
                    // unset.
                    if(defaultBoxId == 0 && !boxes.isEmpty()) {
                        SharedPreferences.Editor editor = fileApp.edit();
                        editor.putInt(DEFAULT_BOX_ID, boxes.get(0).id);
                        editor.apply();
                    }
                    BoxStore.getInstance(this).saveBoxes(boxes);
                }
                intent.putExtra(ERROR, false);
                intent.putExtra("boxes", boxes);
            } else {
                intent.putExtra(ERROR, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(ERROR, true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void fetchAlerts(int page, boolean notify) {
        // Page 0, used after login, asks for up to 1000 alerts. Other pages ask for 20 each.
        final int size = page == 0 ? 1000 : 20;
        Call<JsonElement> req = apiClient.getAlerts(authToken, page, size, PROJECT_KEY_NAME);
        Alerts alerts = new Alerts();
        boolean error = true;
        try {
            Response<JsonElement> response = req.execute();
            if(response.code() == 200) {
                // The display string uses day, abbreviated month, year and 24-hour time in the
                // device locale. Alerts without a date get an empty string, so the UI never sees
                // null in dateParsed.
                SimpleDateFormat dateFormat =
                        new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
                Alerts list = new Gson().fromJson(response.body(),Alerts.class );
                for(Alert alert : list) {
                    if(alert.date != null) {
                        alert.dateParsed = dateFormat.format(alert.date);
                    } else {
                        alert.dateParsed = "";
                    }
                    alerts.add(alert);
                }
                // An empty result does not overwrite alerts already kept in AlertStore.
                if(alerts.size() != 0) {
                    AlertStore.getInstance(this).saveAlerts(alerts);
                }
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(notify) {
            Intent intent = new Intent(ACTION_GET_ALERTS);
            // The alerts extra is attached only on success. The login chain passes notify false,
            // so no broadcast is sent then.
            if(!error) {
                intent.putExtra("alerts", alerts);
            }
            intent.putExtra(ERROR, error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Fetches conversations. When the stored list differs from the fresh one, it rebuilds and
     * saves the list, keeping the locally stored message history of each conversation.
     */
    private void fetchConversations(int page, boolean notify) {
        final int size = page == 0 ? 1000 : 20;
        Call<JsonElement> req = apiClient.getConversations(authToken, page, size,PROJECT_KEY_NAME );
        Conversations conversations = new Conversations();
        boolean error = true;
        try {
            Response<JsonElement> response = req.execute();
            if(response.code() == 200) {
                Conversations list = new Gson().fromJson(response.body(),Conversations.class );
                Conversations savedConversations = ConversationStore.getInstance(this).getConversations();
                if(savedConversations == null || savedConversations.isEmpty() || !savedConversations.equals(list)) {
                    if(savedConversations == null || savedConversations.isEmpty()) {
                        conversations.addAll(list);
                    } else {
                        // Each fresh conversation takes the messages of the first stored
                        // conversation whose conversator has the same user_id and a non-empty
                        // message list. Unmatched conversations are kept as received. The order
                        // follows the fresh list, so stored-only conversations are dropped.
                        for (Conversation conv : list) {
                            boolean added = false;
                            for (Conversation saved : savedConversations) {
                                if(saved.messages != null && !saved.messages.isEmpty() &&
                                        conv.conversator != null && saved.conversator != null
                                        && conv.conversator.user_id == saved.conversator.user_id) {
                                    conv.messages = saved.messages;
                                    conversations.add(conv);
                                    added = true;
                                    break;
                                }
                            }
                            if(!added) {
                                conversations.add(conv);
                            }
                        }
                    }
                    ConversationStore.getInstance(this).saveConversations(conversations);
                }
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(ACTION_GET_CONVERSATIONS);
        intent.putExtra(ERROR, error);
        if(!error) {
            intent.putExtra("conversations", conversations);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Same as markMessageAsReadForUser but without a user id. A 200 or 201 succeeds, and the
     * result goes out under the same action.
     */
    private void markMessageAsReadRequest(int msgId) {
        Call<JsonElement> request = apiClient.markMessageAsRead(msgId, authToken, PROJECT_KEY_NAME);
        Intent intent = new Intent(ACTION_MARK_MSG_AS_READ);
        boolean error = true;
        try {
            Response<JsonElement> response = request.execute();
            if(response.code() == 200 || response.code() == 201) {
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        intent.putExtra(ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Picks one of four grid requests. catId 0 selects the whole grid, and any other value selects
     * that category with the given pages. A missing token selects the unauthenticated variant. For
     * example, catId 5 with no token calls getGridCubesByCategoryWithoutAuth(5, …, pages).
     */
    private void fetchGrid(int catId, int pages) {
        Call<JsonElement> req;
        Intent intent = new Intent(ACTION_GET_GRID);
        String locale = currentLanguage();
        // Categories are refreshed silently first, so CategoryStore is current when the grid
        // arrives. This adds one more blocking request to every grid fetch.
        fetchCategories(false);
        if(catId == 0) {
            if(TextUtils.isEmpty(authToken)) {
                req = apiClient.getGridCubesWithoutAuth(PROJECT_KEY_NAME, locale );
            } else {
                req = apiClient.getGridCubes(authToken, PROJECT_KEY_NAME, locale );
            }
        } else {
            if(TextUtils.isEmpty(authToken)) {
                req = apiClient.getGridCubesByCategoryWithoutAuth(catId, PROJECT_KEY_NAME, locale, pages );
            } else {
                req = apiClient.getGridCubesByCategory(catId, authToken, PROJECT_KEY_NAME, locale, pages );
            }
        }
        try {
            Response<JsonElement> response = req.execute();
            // is_cat marks category results, including errors that occur after the request has
            // run, so the receiver can route them.
            if(catId != 0) {
                intent.putExtra("is_cat", true);
            }
            int responseCode = 0;
            okhttp3.Response raw = response.raw();
            // A cached answer is treated as a success path even when its code is not 200, and is
            // parsed like a fresh one.
            if(raw.cacheResponse() != null) {
                responseCode = 304;
                intent.putExtra(ERROR, false);
                intent.putExtra(FROM_CACHE, true);
            }
            if(responseCode == 304 || response.code() == 200) {
                JsonElement body = response.body();
                // A missing or non-object body ends with an error broadcast and no file is
                // touched.
                if(body == null || !body.isJsonObject()) {
                    intent.putExtra(ERROR, true);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    return;
                }
                Grid grid = new Gson().fromJson(body,  Grid.class);
                // If parsing yields no grid, the last saved copy is loaded from disk. Otherwise
                // the new grid replaces it. catId 0 uses grid_cache.json, and for example catId 12
                // uses cat_12.json.
                if(grid == null) {
                    File file;
                    if(catId == 0) {
                        file = new File(getFilesDir(), "grid_cache.json");
                    } else {
                        file = new File(getFilesDir(), "cat_"+catId+".json");
                    }
                    if (file.exists()) {
                        grid = GridController.getInstance().loadGrid(file);
                    }
                } else {
                    File file;
                    if(catId == 0) {
                        file = new File(getFilesDir(), "grid_cache.json");
                    } else {
                        file = new File(getFilesDir(), "cat_"+catId+".json");
                    }
                    if (!file.exists()) {
                        // The file is created before GridController writes into it.
                        file.createNewFile();
                    }
                    GridController.getInstance().saveGrid(grid, file);
                }
                intent.putExtra(ERROR, false);
                intent.putExtra("grid", grid);
            } else {
                intent.putExtra(ERROR, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(ERROR, true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reads profile_id from the business endpoint and stores it as PROFILE_ID when it differs.
     * Nothing is broadcast, and a null body just returns.
     */
    private void fetchBusiness() {
        Call<JsonElement> req = apiClient.getBussines(authToken, PROJECT_KEY_NAME);
        try {
            Response<JsonElement> response = req.execute();
            if (response.code() == 200 || response.code() == 201) {
                JsonElement body = response.body();
                if(body == null) {
                    return;
                }
                JsonObject object = body.getAsJsonObject();
                if(object.has("profile_id")) {
                    int profileId = object.get("profile_id").getAsInt();
                    SharedPreferences sp = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                    if(profileId != sp.getInt(PROFILE_ID, 0)) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt(PROFILE_ID, profileId);
                        editor.apply();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches all categories and saves them to CategoryStore on a 200 or 201. With notify false,
     * as from fetchGrid and the login chains, failures are only logged. With notify true, the
     * categories and ERROR are broadcast.
     */
    private void fetchCategories(boolean notify) {
        Call<Categories> categsCall = apiClient.getCategories(PROJECT_KEY_NAME);
        boolean error = false;
        Intent intent = null;
        if(notify) {
            intent = new Intent(ACTION_GET_CATEGORIES);
        }
        try {
            Response<Categories> response = categsCall.execute();
            if (response.code() == 200 || response.code() == 201) {
                Categories categs = response.body();
                CategoryStore.getInstance(this).saveCategories(categs);
                if(notify) {
                    intent.putExtra("categs", categs);
                }
            } else {
                if(notify) {
                    error = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if(notify) {
                error = true;
            }
        }
        if(notify) {
            intent.putExtra(ERROR, error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Fetches a cube by id and merges its ingredients with any copy held in CubeStore, keeping
     * local file paths. CubeStore itself is not written here. A null body returns without a
     * broadcast.
     */
    private void fetchCubeById(int cubeId) {
        Call<JsonElement> request = apiClient.getQubeByIdJson(cubeId, authToken, PROJECT_KEY_NAME);
        Intent intent = new Intent(ACTION_GET_CUBE);
        try {
            Response<JsonElement> response = request.execute();
            if (response.code() == 200) {
                JsonElement body = response.body();
                if(body == null) {
                    return;
                }
                CubeStore store = CubeStore.getInstance(this);
                Cube oldCube = store.findCube(cubeId);
                Cube newCube;
                // The server may wrap the cube in a "qube" object or send it bare, and both shapes
                // are accepted.
                if(body.getAsJsonObject().has("qube")) {
                    newCube = new Gson().fromJson(body.getAsJsonObject().get("qube").getAsJsonObject(), Cube.class);
                } else {
                    newCube = new Gson().fromJson(body, Cube.class);
                }
                List<Ingredient> ingredientsToSave= null;
                // With a stored copy, mergeIngredients keeps local paths and positions. Without
                // one, the fresh ingredients are marked as uploaded and unchanged.
                if(oldCube != null && newCube != null) {
                    ingredientsToSave = mergeIngredients(oldCube.ingredients, newCube.ingredients);
                } else if(newCube != null) {
                    ingredientsToSave = copyIngredientsReset(newCube.ingredients);
                }
                //Update pending changes in each ingredients
               if(newCube != null && ingredientsToSave != null) {
                    // The list is refilled in place so the broadcast cube carries the merged
                    // ingredients.
                    newCube.ingredients.clear();
                    newCube.ingredients.addAll(ingredientsToSave);
                }

                intent.putExtra(ERROR, false);
                intent.putExtra(CUBE, newCube);
            } else {
                intent.putExtra(ERROR, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(ERROR, true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fetches a cube by slug with the auth token. A missing or non-object body is reported as an
     * error instead of being parsed.
     */
    private void fetchCubeBySlug(String slug) {
        Call<JsonElement> request = apiClient.getQubeBySlugJson(slug, authToken, PROJECT_KEY_NAME);
        Intent intent = new Intent(ACTION_GET_CUBE_BYSLUG);
        try {
            Response<JsonElement> response = request.execute();
            if (response.code() == 200) {
                JsonElement body = response.body();
                if (body == null || !body.isJsonObject()) {
                    intent.putExtra(ERROR, true);
                } else {
                    Cube qube = new Gson().fromJson(response.body(), Cube.class);
                    intent.putExtra(ERROR, false);
                    intent.putExtra(CUBE, qube);
                }
            } else {
                intent.putExtra(ERROR, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(ERROR, true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fetches a cube by slug without any token. Unlike the token variant, the body is parsed
     * without an object check.
     */
    private void fetchCubeBySlugNoToken(String slug) {
        Call<JsonElement> request = apiClient.getQubeBySlugJson(slug, PROJECT_KEY_NAME);
        Intent intent = new Intent(ACTION_GET_CUBE_BYSLUG_NOTOKEN);
        try {
            Response<JsonElement> response = request.execute();
            if (response.code() == 200) {
                Cube qube = new Gson().fromJson(response.body(), Cube.class);
                intent.putExtra(ERROR, false);
                intent.putExtra(CUBE, qube);
            } else {
                intent.putExtra(ERROR, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(ERROR, true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fetches one page of followers and broadcasts it. For the logged-in profile (id equal to
     * PROFILE_ID), it also merges the page into FollowersStore without duplicates.
     */
    private void fetchFollowers(int profileId, int page) {
        Call<JsonElement> request = apiClient.getFollowers(profileId, authToken, page, PROJECT_KEY_NAME);
        Intent intent = new Intent(ACTION_GET_FOLLOWERS);
        try {
            Response<JsonElement> response = request.execute();
            int responseCode = 0;
            okhttp3.Response raw = response.raw();
            // A non-null raw.cacheResponse() marks the result FROM_CACHE. If the code is not 200, responseCode
            // 304 then keeps ERROR unset instead of true.
            if(raw.cacheResponse() != null) {
                responseCode = 304;
                intent.putExtra(FROM_CACHE, true);
            }
            if (response.code() == 200) {
                JsonElement body = response.body();
                Followers followers = new Gson().fromJson(body, Followers.class);
                // An empty or null page is a success with no FOLLOWERS extra, and the store is
                // left untouched.
                if(followers != null && !followers.isEmpty()) {
                    SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                    if (profileId == prefs.getInt(PROFILE_ID, 0)) {
                        Followers followersOld = FollowersStore.getInstance(this).getFollowers();
                        if (followersOld != null && !followersOld.isEmpty()) {
                            // The stored list is deduplicated first using equals. For example, [A,
                            // B, A] becomes [A, B] and is saved before new entries are merged.
                            Followers tmp =  new Followers(followersOld);
                            followersOld.clear();
                            for (Follower follower : tmp) {
                                if (!followersOld.contains(follower)) {
                                    followersOld.add(follower);
                                }
                            }
                            tmp.clear();
                            FollowersStore.getInstance(this).saveFollowers(followersOld);
                            boolean added = false;
                            int size = 0;
                            // New followers go to the front for page 0, in response order, since
                            // the insert index grows with each one. Other pages append them. With
                            // stored [A, B] and response [C, A, D], page 0 gives [C, D, A, B] and
                            // page 2 gives [A, B, C, D].
                            for (Follower follower : followers) {
                                if (!followersOld.contains(follower)) {
                                    if (page == 0) {
                                        followersOld.add(size, follower);
                                    } else {
                                        followersOld.add(follower);
                                    }
                                    size++;
                                    added = true;
                                }
                            }
                            if(added) {
                                FollowersStore.getInstance(this).saveFollowers(followersOld);
                            }
                        } else {
                            FollowersStore.getInstance(this).saveFollowers(followers);
                        }
                    }
                    // The broadcast carries only this page's response, not the merged stored list.
                    intent.putExtra(FOLLOWERS, followers);
                    intent.putExtra(ERROR, false);
                } else {
                    intent.putExtra(ERROR, false);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    return;
                }
            } else if(responseCode == 0) {
                intent.putExtra(ERROR, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(ERROR, true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Same flow as fetchFollowers for followed profiles, using FollowedStore and the FOLLOWEDS
     * extra. Page 0 again inserts new entries at the front.
     */
    private void fetchFollowed(int profileId, int page) {
        Call<JsonElement> request = apiClient.getFollowed(profileId, authToken, page, PROJECT_KEY_NAME);
        Intent intent = new Intent(ACTION_GET_FOLLOWED);
        try {
            Response<JsonElement> response = request.execute();
            int responseCode = 0;
            okhttp3.Response raw = response.raw();
            // A non-null raw.cacheResponse() marks the result FROM_CACHE. If the code is not 200, responseCode
            // 304 then keeps ERROR unset instead of true.
            if(raw.cacheResponse() != null) {
                responseCode = 304;
                intent.putExtra(FROM_CACHE, true);
            }
            if (response.code() == 200) {
                JsonElement body = response.body();
                Followeds followed = new Gson().fromJson(body, Followeds.class);
                if(followed != null && !followed.isEmpty()) {
                    SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                    if (profileId == prefs.getInt(PROFILE_ID, 0)) {
                        Followeds followedOld = FollowedStore.getInstance(this).getFollowed();
                        if (followedOld != null && !followedOld.isEmpty()) {
                            Followeds tmp =  new Followeds(followedOld);
                            followedOld.clear();
                            for (Followed follower : tmp) {
                                if (!followedOld.contains(follower)) {
                                    followedOld.add(follower);
                                }
                            }
                            tmp.clear();
                            FollowedStore.getInstance(this).saveFollowed(followedOld);
                            boolean added = false;
                            int size = 0;
                            for (Followed follower : followed) {
                                // Example for page 0: stored [X, Y] and response [Z, Y] give [Z,
                                // X, Y]. Any other page would give [X, Y, Z].
                                if (!followedOld.contains(follower)) {
                                    if (page == 0) {
                                        followedOld.add(size, follower);
                                    } else {
                                        followedOld.add(follower);
                                    }
                                    size++;
                                    added = true;
                                }
                            }
                            if(added) {
                                FollowedStore.getInstance(this).saveFollowed(followedOld);
                            }
                        } else {
                            FollowedStore.getInstance(this).saveFollowed(followed);
                        }
                    }
                    intent.putExtra(FOLLOWEDS, followed);
                    intent.putExtra(ERROR, false);
                } else {
                    intent.putExtra(ERROR, false);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    return;
                }
            } else if(responseCode == 0) {
                intent.putExtra(ERROR, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(ERROR, true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fetches a profile by user id. For the user's own profile (isMine), it also records
     * PROFILE_ID if none is set, re-sends the push token when needed, and saves the profile to
     * ProfileController when it changed.
     */
    private void fetchProfile(int userId, boolean isMine, boolean notify) {
        Call<JsonElement> request = apiClient.getProfileJson(userId, authToken, PROJECT_KEY_NAME);
        boolean error = true;
        Profile profile = null;
        try {
            Response<JsonElement> response = request.execute();
            if (response.code() == 200) {
                profile = new Gson().fromJson(response.body(), Profile.class);
                if(profile != null) {
                    if(isMine) {
                        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                        int pId = prefs.getInt( PROFILE_ID, 0);
                        if(pId == 0) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt(PROFILE_ID, profile.id);
                            editor.apply();
                        }
                        String fcmToken = prefs.getString(FCM_TOKEN, "");
                        boolean sendedServer = prefs.getBoolean("sended_to_server", false);
                        String currentToken = MyFirebaseMessagingService.getFcmToken(this);
                        // The token is resent when none was ever confirmed or the current one
                        // differs from the stored one. For example, stored "t1" with current "t2"
                        // triggers sendFcmToken("t2"), which also broadcasts its own result.
                        if(currentToken != null && (!sendedServer || !currentToken.equals(fcmToken))) {
                            sendFcmToken(currentToken);
                        }
                        Profile oldProfile = ProfileController.getInstance(this).getProfile();
                        // The change test relies on Profile.hashCode, so a new profile with an
                        // equal hash is not rewritten.
                        if(oldProfile == null || oldProfile.hashCode() != profile.hashCode()) {
                            ProfileController.getInstance(this).saveProfile(profile);
                        }
                    }
                }
            } else {
                error = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }
        if(notify) {
            Intent intent = new Intent(ACTION_GET_PROFILE);
            // The reported result depends only on whether a profile was parsed, so a 200 with an
            // empty body still counts as an error.
            if(profile != null) {
                intent.putExtra(PROFILE, profile);
                error = false;
            }
            intent.putExtra(ERROR, error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Fetches a user's creations. Only the logged-in user's own creations are saved, and only when
     * they differ from the stored ones.
     */
    private void fetchCreations(int userId) {
        Call<JsonElement> request = apiClient.getCreationsJson(userId, authToken, PROJECT_KEY_NAME);
        Intent intent = new Intent(ACTION_GET_CREATIONS);
        try {
            Response<JsonElement> response = request.execute();
            int responseCode = 0;
            okhttp3.Response raw = response.raw();
            if(raw.cacheResponse() != null) {
                responseCode = 304;
                intent.putExtra(FROM_CACHE, true);
            }
            if (response.code() == 200) {
                JsonElement body = response.body();
                Creations creations = new Gson().fromJson(body, Creations.class);

                final SharedPreferences fileApp = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                if(fileApp.getInt(USER_ID, 0) == userId) {
                    Creations oldCreations = CreationStore.getInstance(this).getCreations();
                    if(oldCreations == null || !creations.equals(oldCreations)) {
                        CreationStore.getInstance(this).saveCreations(creations);
                    }
                }
                intent.putExtra(CREATIONS, creations);
                intent.putExtra(ERROR, false);
            } else if(responseCode == 0) {
                intent.putExtra(ERROR, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(ERROR, true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fetches the creations of one box and echoes BOX_ID so receivers know which box they belong
     * to. Only fresh answers for the user's own boxes are written to "<boxId>.json" in the files
     * folder.
     */
    private void fetchCreationsFromBox(int boxId, boolean isMine) {
        Call<JsonElement> request = apiClient.getCreationsFromBox(boxId, authToken, PROJECT_KEY_NAME);
        Intent intent = new Intent(ACTION_GET_CREATIONS);
        boolean error = true;
        try {
            Response<JsonElement> response = request.execute();
            int responseCode = 0;
            okhttp3.Response raw = response.raw();
            if(raw.cacheResponse() != null) {
                responseCode = 304;
                intent.putExtra(FROM_CACHE, true);
            }

            if (response.code() == 200) {
                JsonElement body = response.body();
                Creations creations = new Gson().fromJson(body, Creations.class);
                intent.putExtra(CREATIONS, creations);
                intent.putExtra(BOX_ID, boxId);
                if(responseCode == 0 && isMine) {
                    File boxFile = new File(getFilesDir(), boxId+".json");
                    CreationsFileStore.getInstance().saveCreations(creations, boxFile);
                }
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        intent.putExtra(ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The unauthenticated search overload is used when no token is stored. The handling of cached
     * answers matches fetchCreations.
     */
    private void searchCubes(String query, int page) {
        Call<JsonElement> request;
        if(!TextUtils.isEmpty(authToken)) {
            request = apiClient.doSearch(page, query, authToken, PROJECT_KEY_NAME);
        } else {
            request = apiClient.doSearch(page, query, PROJECT_KEY_NAME);
        }
        Intent intent = new Intent(ACTION_SEARCH);
        try {
            Response<JsonElement> response = request.execute();
            int responseCode = 0;
            okhttp3.Response raw = response.raw();
            if(raw.cacheResponse() != null) {
                responseCode = 304;
                intent.putExtra(FROM_CACHE, true);
            }
            if (response.code() == 200) {
                JsonElement body = response.body();
                Cubes cubes = new Gson().fromJson(body, Cubes.class);
                intent.putExtra(CUBES, cubes);
                intent.putExtra(ERROR, false);
            } else if(responseCode == 0) {
                intent.putExtra(ERROR, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(ERROR, true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Logs in with email and password. On success, the token goes to the field and to preferences
     * with USER_ID, then the profile, categories, alerts, conversations and contacts are fetched
     * in turn, all before the login broadcast. With notify false, as after registration, the
     * caller sends its own broadcast.
     */
    private void loginUser(String password, final String email, boolean notify) {
        Call<User> call = apiClient.loginUser(email, password, PROJECT_KEY_NAME);
        final Intent intent = new Intent(ACTION_LOGIN);
        try {
            Response<User> response = call.execute();
            if (response.code() == 200) {
                User user = response.body();
                // A 200 without a user sends the credentials error at once, even when notify is
                // false.
                if (user == null) {
                    intent.putExtra(ERROR, true);
                    intent.putExtra("text", getString(R.string.error_credenciales));
                    LocalBroadcastManager.getInstance(MyIntentService.this).sendBroadcast(intent);
                    return;
                } else if (ERROR.equals(user.name)) {
                    intent.putExtra(ERROR, true);
                    intent.putExtra("text", getResources().getString(R.string.confirmation_required));
                } else {
                    // The field is set before the chained fetches because each of them reads
                    // authToken, not the preferences.
                    authToken = user.auth_token;
                    SharedPreferences sp = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("auth_token", user.auth_token);
                    editor.putInt(USER_ID, user.id  );
                    editor.apply();
                    intent.putExtra(ERROR, false);
                    fetchProfile(user.id  , true, false);
                    fetchCategories(false);
                    fetchAlerts(0, false);
                    fetchConversations(0, false);
                    fetchBeqbeContacts(0, false);
                }
            } else {
                intent.putExtra(ERROR, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(ERROR, true);
        }
        if (notify) {
            LocalBroadcastManager.getInstance(MyIntentService.this).sendBroadcast(intent);
        }
    }

    /**
     * Sends the social-login user object. A JSON reply with an "error" key passes its
     * "description" text to the receiver. Otherwise the session is stored and the same follow-up
     * fetches run as in loginUser. A null body returns with no broadcast.
     */
    private void loginUserFacebook(final User user) {
        Call<JsonElement> call = apiClient.loginUserFB(user);
        final Intent intent = new Intent(ACTION_LOGIN);
        try {
            Response<JsonElement> response = call.execute();
            if (response.code() == 200) {
                JsonElement responseObj = response.body();
                if (responseObj == null) {
                    return;
                }
                JsonObject json = responseObj.getAsJsonObject();
                if (json.has("error")) {
                    intent.putExtra(ERROR, true);
                    intent.putExtra("text", json.get("description").getAsString());
                } else {
                    User userResponse = new Gson().fromJson(response.body(), User.class);
                    authToken = userResponse.auth_token;
                    SharedPreferences sp = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("auth_token", userResponse.auth_token);
                    editor.putInt(USER_ID, userResponse.id);
                    editor.apply();
                    intent.putExtra(ERROR, false);
                    fetchCategories(false);
                    fetchProfile(userResponse.id, true, false);
                    fetchAlerts(0, false);
                    fetchConversations(0, false);
                    fetchBeqbeContacts(0, false);
                }
            } else {
                intent.putExtra(ERROR, true);
            }
        } catch (IOException e) {
            intent.putExtra(ERROR, true);
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(MyIntentService.this).sendBroadcast(intent);
    }

    /**
     * Builds {"invite_code", "name", "user":{...}} and registers. On a 200 or 201, ERROR starts
     * false. An "error" of "confirm_email" adds CONFIRMATION, any other error sets ERROR, and an
     * "id" triggers a silent login so the session exists before this broadcast.
     */
    private void registerUser(User user) {
        JsonObject bodyReq = new JsonObject();
        JsonObject bodyUser = new JsonObject();
        bodyUser.addProperty("password", user.password);
        bodyUser.addProperty("password_confirmation", user.password_confirmation);
        bodyUser.addProperty("email", user.email);
        bodyUser.addProperty("terms_of_use", user.terms_of_use);
        bodyUser.addProperty("locale", user.locale);
        bodyUser.addProperty("mobile", user.mobile);
        bodyUser.addProperty("group_env", PROJECT_KEY_NAME);
        bodyReq.addProperty("invite_code", PROJECT_KEY_NAME);
        bodyReq.addProperty("name", user.name);
        bodyReq.add("user", bodyUser);
        Call<JsonElement> call = apiClient.registerUser(bodyReq);
        Intent intent = new Intent(ACTION_REGISTER);
        try {
            Response<JsonElement> response = call.execute();
            if (response.code() == 200 || response.code() == 201) {
                intent.putExtra(ERROR, false);
                JsonElement obj = response.body();
                if(obj != null) {
                JsonObject json = obj.getAsJsonObject();
                if (json.has("error")) {
                    String error = json.get("error").getAsString();
                    if (error.equals("confirm_email")) {
                        intent.putExtra(CONFIRMATION, true);
                    } else {
                        intent.putExtra(ERROR, true);
                    }
                } else if (json.has("id")) {
                    loginUser(user.password, user.email, false);
                }
                } else {
                    intent.putExtra(ERROR, true);
                }
            } else if(response.code() == 404 || response.code() == 409 || response.code() == 401) {
                String strResponse = null;
                if (response.errorBody() != null) {
                    strResponse = response.errorBody().string();
                }
                if (!Objects.equals(strResponse, "")) {
                    JSONObject json = new JSONObject(strResponse);
                    if(extractErrorMessage(json).equals("email_restriction")) {
                        intent.putExtra("text",getString(R.string.email_restriction));
                    } else {
                        intent.putExtra("text",getString(R.string.error_usuario_existente));
                    }
                }
                intent.putExtra(ERROR, true);
            } else {
                intent.putExtra(ERROR, true);
            }
        } catch (IOException | JSONException e) {
            intent.putExtra(ERROR, true);
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(MyIntentService.this).sendBroadcast(intent);
    }

    //POST / PUT /No response
    private void unfollowUserRequest(int profileId) {
        Call<Void> call = apiClient.unFollowUser(profileId, authToken);
        boolean error = true;
        try {
            Response<Void> response = call.execute();
            //Check response
            if(response.code() == 204) {
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(ACTION_UNFOLLOW_USER);
        intent.putExtra(ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * Follows a profile. Only a 201 counts as success.
     */
    private void followUserRequest(int profileId) {
        Call<Void> call = apiClient.followUser(profileId, authToken);
        boolean error = true;
        try {
            Response<Void> response = call.execute();
            //Check response
            if(response.code() == 201) {
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(ACTION_FOLLOW_USER);
        intent.putExtra(ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Removes the stored push token from the server, then closes the session. Only a 204 wipes the
     * files folder, the cache folder, the saved profile and the Firebase instance id. The
     * broadcast goes out either way.
     */
    private void logout() {
        boolean error = true;
        final SharedPreferences prehs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        //Delete FCM Required token
        String fcmToken = prehs.getString(FCM_TOKEN, "");
        JsonObject user = new JsonObject();
        user.addProperty("token", fcmToken);
        user.addProperty("kind", "android");
        // The token removal is sent before closeSession, with the same auth token. Its result is
        // ignored, so a failure there does not stop the logout.
        Call<Void> delFcmTokken = apiClient.deleteFCMToken(user, authToken);
        try {
            delFcmTokken.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Call<Void> request = apiClient.closeSession(authToken);
        try {
            Response<Void> response = request.execute();
            //Check response
            if(response.code() == 204) {
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(!error) {
            deleteRecursively(getFilesDir());
            deleteRecursively(getCacheDir());
            ProfileController.getInstance(this).clearProfile();
            try {
                // deleteInstanceId blocks on the network, which is acceptable on this worker
                // thread.
                FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(ACTION_CLOSE_SESSION);
        intent.putExtra(ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }



    /**
     * Reports that a cube was shared on a given platform. No result is broadcast.
     */
    private void sendShare(int cubeId, String network) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("qube_id", cubeId);
        jsonObject.addProperty("platform", network);
        Call<JsonElement> request = apiClient.sendShare(authToken, jsonObject);
        try {
            Response<JsonElement> response = request.execute();
            if(response.code() != 200) {
                //Error
                int code = response.code();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a cube from the library. A 200 or 201 succeeds, and broadcastResult sends the
     * outcome.
     */
    private void unsaveCubeRequest(int cubeId) {
        Call<Void> call = apiClient.deleteFromLibrary(cubeId, authToken);
        try {
            Response<Void> response = call.execute();
            //Check response
            if(response.code() == 201 || response.code() == 200) {
                broadcastResult(ACTION_UNSAVE_CUBE, false);
            } else {
                broadcastResult(ACTION_UNSAVE_CUBE, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastResult(ACTION_UNSAVE_CUBE, true);
        }
    }

    //Delete recursivamente
    private void deleteRecursively(File dir) {
        if (dir.exists()) {
            String[] children = dir.list();
            for (String child : children) {
                File childFile = new File(dir, child);
                if (childFile.isDirectory()) {
                    deleteRecursively(childFile);
                } else {
                    if (childFile.isFile() && childFile.exists()) {
                        childFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Signs out of Google with default sign-in options plus email. The task that signOut returns
     * is not awaited, so this handler ends before sign-out completes.
     */
    private void signOutGoogle() {
        GoogleSignInOptions.Builder gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                ;
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso.build());
        mGoogleSignInClient.signOut();
    }

    /**
     * A content Uri asks the ContentResolver. Any other scheme guesses from the extension, so a
     * path ending in "photo.JPG" gives "jpg" and then "image/jpeg". An unknown extension yields
     * null.
     */
    public String getMimeType(Uri uri) {
        String mimeType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = this.getContentResolver();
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
     * Uploads the profile image file to the file service, then registers it with the API as an
     * asset. On success it calls updateProfileThumbnail, which sends the only broadcast. Failures
     * before that step end silently.
     */
    private void uploadAsset(Asset asset) {
        FileStackClient fileStackService = FilestackApiClient.createFilestackService(FileStackClient.class);

        File file = new File(asset.filePath);
        // Uri.fromFile builds a file Uri, so the MIME type always comes from the file extension
        // here.
        String fileType = getMimeType(Uri.fromFile(file));
        RequestBody requestFile =
                RequestBody.create(MediaType.parse(fileType), file);
        Call<JsonElement> request = fileStackService.uploadFileBqb(file.getName(), requestFile, fileType);
        try {
            Response<JsonElement> serverResponse = request.execute();
            JsonElement body = serverResponse.body();
            if(serverResponse.code() == 200 && body != null) {
                JsonObject object = body.getAsJsonObject();
                if(!object.has("url")) {
                    return;
                }
                String url = object.get("url").getAsString();
                // The last path segment of the returned url becomes fp_id. For example, a url
                // ending in "/file/XYZ" gives "XYZ".
                String[] urlParts = url.split("/");
                //Send to our server and update thumbnail
                JsonObject innerBody = new JsonObject();
                JsonObject assetBody = new JsonObject();
                assetBody.addProperty("fp_id", urlParts[urlParts.length -1]);
                assetBody.addProperty("content_type", fileType);
                innerBody.add("asset", assetBody);
                Call<JsonElement> req = apiClient.createAsset(innerBody, authToken);
                try {
                    Response<JsonElement> assetResponse = req.execute();
                    if(assetResponse.code() == 201) {
                        body = assetResponse.body();
                        if(body != null && assetResponse.code() == 201) {
                            object = body.getAsJsonObject();
                            if(object.has("id")) {
                                Asset assetModel = new Asset();
                                assetModel.id = object.get("id").getAsInt();
                                assetModel.fp_id = object.get("fp_id").getAsString();
                                // The content type is read back from the request body built above,
                                // so it equals fileType.
                                assetModel.content_type = innerBody.get("asset").getAsJsonObject().get("content_type").getAsString();
                                updateProfileThumbnail(assetModel);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the uploaded asset as thumbnail of the cube whose id is the stored PROFILE_ID. Codes
     * 200 to 300 inclusive count as success. On success, the locally saved profile gets a 200×200
     * cropped thumbnail url built from a base read from a system property with a built-in default,
     * and the result is broadcast.
     */
    private void updateProfileThumbnail(Asset asset) {
        JsonObject postBody = new JsonObject();
        JsonObject qube = new JsonObject();
        qube.addProperty("thumbnail_id", asset.id);
        postBody.add("qube", qube);
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        int id = prefs.getInt(PROFILE_ID, 0);
        Call<Void> request = apiClient.updateCube(id, postBody, authToken);
        boolean error = true;
        try {
            Response<Void> response = request.execute();
            if(response.code() >= 200 && response.code() <= 300) {
                error = false;
                Profile profile = ProfileController.getInstance(MyIntentService.this).getProfile();
                String thumbnailUrl = String.format(System.getProperty("beqbe.files.url", "https://files.example/") + "api/file/%s/convert?w=200&h=200&fit=crop", asset.fp_id);
                profile.thumbnail = thumbnailUrl;
                ProfileController.getInstance(this).saveProfile(profile);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(ACTION_UPDATE_PROFILE_IMAGE);
        intent.putExtra(ERROR, error);
        LocalBroadcastManager.getInstance(MyIntentService.this).sendBroadcast(intent);
    }

    /**
     * Sends the personal data and category ids as {"user":{...}}, then always calls
     * updateProfileCube with this step's error. The single ACTION_UPDATE_PROFILE broadcast
     * therefore reports failure if either request failed.
     */
    private void updateProfileUser(Profile profile) {
        boolean error = false;
        //Update user info
        JsonObject postBody = new JsonObject();
        JsonObject user = new JsonObject();
        user.addProperty("birthyear", profile.personalData.birthyear);
        JsonArray catIds = new JsonArray();
        for (int i = 0; i < profile.category_ids.size(); i++) {
            catIds.add(new JsonPrimitive(profile.category_ids.get(i)));
        }
        user.add("category_ids", catIds);
        user.addProperty("city", profile.personalData.city);
        user.addProperty("country", profile.personalData.country);
        user.addProperty("gender", profile.personalData.gender);
        user.addProperty("person_type", profile.person_type);
        user.addProperty("registration_origin", "mobile");
        postBody.add("user", user);
        Call<User> request = apiClient.updateProfileUser(authToken, postBody);
        try {
            Response<User> response = request.execute();
            // Codes 200 to 300 inclusive count as success, the same range updateProfileCube uses.
            if(response.code() < 200 || response.code() > 300) {
                error = true;
            }
            //Update cube

        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }

        updateProfileCube(profile, error);
    }

    /**
     * Updates the name and description of the profile cube with id profile.id. An error passed in
     * stays true, so the broadcast is a success only when both requests succeeded.
     */
    private void updateProfileCube(Profile profile, boolean error) {
        JsonObject postBody = new JsonObject();
        JsonObject qube = new JsonObject();
        qube.addProperty("name", profile.name);
        qube.addProperty("description", profile.description);
        postBody.add("qube", qube);
        Call<Void> request = apiClient.updateProfileCube(profile.id, authToken, postBody);
        try {
            Response<Void> responseCube = request.execute();
            if(responseCube.code() < 200 || responseCube.code() > 300) {
                if(!error) {
                    error = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if(!error) {
                error = true;
            }
        }
        Intent intent = new Intent(ACTION_UPDATE_PROFILE);
        intent.putExtra(ERROR, error);
        LocalBroadcastManager.getInstance(MyIntentService.this).sendBroadcast(intent);
    }

    /**
     * Deletes one profile link by id. The outcome is only logged, and nothing is broadcast.
     */
    private void deleteProfileLink(Link link) {
        Call<Void> request = apiClient.deleteProfLink(link.id, authToken);
        try {
            Response<Void> response = request.execute();
            if(response.code() >= 200) {
                //TODO Check response
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one link to be created or updated. As with deletion, no result reaches any receiver.
     */
    private void updateProfileLink(Link link) {
        Call<JsonElement> request = apiClient.updateProfileLink(authToken, link);
        try {
            Response<JsonElement> response = request.execute();
            if(response.code() >= 200) {
                //TODO Check response
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a broadcast with only the ERROR extra, used by the save and unsave cube requests.
     */
    private void broadcastResult(String action, boolean error) {
        Intent intent = new Intent(action);
        intent.putExtra(ERROR, error);
        LocalBroadcastManager.getInstance(MyIntentService.this).sendBroadcast(intent);
    }

    /**
     * Posts {"library_record":{"qube_id":cubeId}}. Only a 201 counts as success, and the result is
     * broadcast under ACTION_SAVE_CUBE.
     */
    private void addToLibrary(int cubeId) {
        JsonObject libraryObj = new JsonObject();
        JsonObject recordObj = new JsonObject();
        libraryObj.addProperty("qube_id", cubeId);
        recordObj.add("library_record", libraryObj);
        Call<JsonElement> call = apiClient.addToLibrary(authToken, recordObj );
        try {
            Response<JsonElement> response = call.execute();
            if(response.code() == 201) {
                broadcastResult(ACTION_SAVE_CUBE, false);
            } else {
                broadcastResult(ACTION_SAVE_CUBE, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastResult(ACTION_SAVE_CUBE, true);
        }
    }

    /**
     * Returns the "error" value, or else the "email" value. Throws JSONException when neither key
     * exists, which registerUser catches as a plain error.
     */
    private String extractErrorMessage(JSONObject json) throws JSONException {
        if (json.has("error")) {
            return json.getString("error");
        } else if (json.has("email")) {
            return json.getString("email");
        }else {
            throw new JSONException("Error key not found");
        }
    }

    /**
     * Returns ContentTypes.CONTENT_LANGUAGE when it is non-empty, and otherwise the device language code
     * such as "fr".
     */
    private String currentLanguage() {
        // fetchGrid passes this value as the locale of every grid request.
        return ContentTypes.CONTENT_LANGUAGE.isEmpty() ?
                Locale.getDefault().getLanguage() : ContentTypes.CONTENT_LANGUAGE;
    }


    /**
     * Marks each given ingredient as new-free, uploaded and unchanged, and returns them in a new
     * list. The Ingredient objects are changed in place, not copied.
     */
    private List<Ingredient> copyIngredientsReset(List<Ingredient> list) {
        List<Ingredient> listToReturn = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Ingredient ingredient = list.get(i);
            ingredient.isNew = false;
            ingredient.uploaded = true;
            ingredient.update_position = false;
            ingredient.update = false;
            ingredient.updateMedia = false;
            ingredient.updateTitle = false;
            listToReturn.add(ingredient);
        }
        return listToReturn;
    }

    /**
     * Rebuilds the ingredient list from the server copy while keeping local data of matching old
     * ingredients. Old ones without a match are dropped, and new ones without a match are
     * appended. For example, old [1, 2] and new [2, 3] give [merged 2, new 3].
     */
    private List<Ingredient> mergeIngredients(List<Ingredient> listOld, List<Ingredient> listNew){
        List<Ingredient> listCurrent = new ArrayList<>();
        for (Ingredient oldIngredient : listOld) {
            // An old ingredient already represented in the result is skipped, so duplicates in the
            // old list produce one entry.
            boolean contains = containsIngredient(oldIngredient, listCurrent);
            if(contains) {
                continue;
            }
            for (Ingredient newIngredient : listNew) {
                if(oldIngredient.id == newIngredient.id) {
                    Ingredient ingredient = copyIngredient(oldIngredient, newIngredient);
                    listCurrent.add(ingredient);
                    break;
                } else {
                    // A match is by id or else by a non-zero Ingredient.hashCode field. 0 means no
                    // hash, so two unhashed ingredients never match through this test.
                    if(oldIngredient.hashCode != 0 && newIngredient.hashCode != 0)
                        if(oldIngredient.hashCode == newIngredient.hashCode) {
                            Ingredient ingredient = copyIngredient(oldIngredient, newIngredient);
                            listCurrent.add(ingredient);
                            break;
                    }
                }
            }
        }
        boolean found = false;
        // This second pass finds server ingredients with no old counterpart. Each is copied with
        // no old data, so its local paths become "" and its positions 0.
        for (Ingredient ingredientNew : listNew) {
            found = false;
            for (Ingredient oldIngredient : listOld) {
                if(ingredientNew.id == oldIngredient.id) {
                    found = true;
                    break;
                } else {
                    if(oldIngredient.hashCode != 0 && ingredientNew.hashCode != 0)
                    if(oldIngredient.hashCode == ingredientNew.hashCode) {
                        found = true;
                        break;
                    }
                }
            }
            if(!found) {
                Ingredient ingredient = copyIngredient(null, ingredientNew);
                listCurrent.add(ingredient);
            }
        }
        return listCurrent;
    }

    /**
     * An old ingredient with id 0, meaning not yet saved on the server, also matches by its
     * hashCode field. Any ingredient matches when the ids are equal.
     */
    private boolean containsIngredient(Ingredient oldIngredient, List<Ingredient> list) {
        for (Ingredient ingredient : list) {
            if(oldIngredient.id == 0 && oldIngredient.hashCode == ingredient.hashCode) {
                return true;
            }
            if(oldIngredient.id == ingredient.id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a fresh Ingredient. Server content comes from newIngredient. The local-only fields
     * videoPath, filePath, adapterPos and positionOld come from oldIngredient, or default to ""
     * and 0 when it is null. All change flags are cleared and uploaded is set.
     */
    private Ingredient copyIngredient(Ingredient oldIngredient, Ingredient newIngredient) {
        Ingredient ingredient = new Ingredient();
        ingredient.title = newIngredient.title;
        ingredient.position = newIngredient.position;
        ingredient.gap = newIngredient.gap;
        ingredient.kind = newIngredient.kind;
        ingredient.videoPath = oldIngredient != null ? oldIngredient.videoPath : "";
        ingredient.filePath = oldIngredient != null ? oldIngredient.filePath : "";
        ingredient.isNew = false;
        ingredient.uploaded = true;
        ingredient.update_position = false;
        ingredient.update = false;
        ingredient.asset = newIngredient.asset;
        ingredient.updateMedia = false;
        ingredient.updateTitle = false;
        ingredient.id = newIngredient.id;
        ingredient.configs = newIngredient.configs;
        ingredient.configsMap = newIngredient.configsMap;
        ingredient.adapterPos = oldIngredient != null ? oldIngredient.adapterPos : 0;
        ingredient.element_id = newIngredient.element_id;
        ingredient.element_type = newIngredient.element_type;
        ingredient.imgCaption = newIngredient.imgCaption;
        ingredient.imgLink = newIngredient.imgLink;
        ingredient.text = newIngredient.text;
        ingredient.hashCode = newIngredient.hashCode;
        ingredient.positionOld = oldIngredient != null ? oldIngredient.positionOld : 0;
        ingredient.content_modified_at = newIngredient.content_modified_at;
        return ingredient;
    }

    //STATIC METHODS
    public static void startSaveCube(Context context, int cubeId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_SAVE_CUBE);
        intent.putExtra(CUBE_ID, cubeId);
        context.startService(intent);
    }

    public static void startUnsaveCube(Context context, int cubeId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_UNSAVE_CUBE);
        intent.putExtra(CUBE_ID, cubeId);
        context.startService(intent);
    }

    /**
     * The user id goes under CUBE_ID, and onHandleIntent prefers it over any box id.
     */
    public static void startGetCreations(Context context, int userId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra(CUBE_ID, userId);
        intent.setAction(ACTION_GET_CREATIONS);
        context.startService(intent);
    }

    /**
     * No CUBE_ID is set, so the id defaults to 0 and the box path runs. IS_MINE decides whether
     * the result is written to the box file.
     */
    public static void startGetCreationsForBox(Context context, int boxId, boolean isMine) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra(BOX_ID, boxId);
        intent.putExtra(IS_MINE, isMine);
        intent.setAction(ACTION_GET_CREATIONS);
        context.startService(intent);
    }

    /**
     * A full login chains several silent fetches before the ACTION_LOGIN result arrives, so the
     * reply can take a while.
     */
    public static void startLogin(Context context, String email, String password) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_LOGIN);
        intent.putExtra(USER_EMAIL, email);
        intent.putExtra(USER_PASS, password);
        context.startService(intent);
    }

    public static void startRecoverPassword(Context context, String email) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_RECOVER_PASSWORD);
        intent.putExtra(USER_EMAIL, email);
        context.startService(intent);
    }

    public static void startRegister(Context context, User user) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_REGISTER);
        intent.putExtra(USER, user);
        context.startService(intent);
    }

    /**
     * This static starter shares its name with the private handler and differs only by its Context
     * parameter.
     */
    public static void loginUserFacebook(Context context, User user) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_LOGIN_FB);
        intent.putExtra(USER, user);
        context.startService(intent);
    }

    /**
     * The user id travels under CUBE_ID. isMine true also triggers the preference, token and
     * ProfileController updates.
     */
    public static void startGetProfile(Context context, int userId, boolean isMine) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_PROFILE);
        intent.putExtra(CUBE_ID, userId);
        intent.putExtra(IS_MINE, isMine);
        context.startService(intent);
    }

    public static void startGetProfileBySlug(Context context, String slug) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_PROFILE_BYSLUG);
        intent.putExtra(PROFILE_SLUG, slug);
        context.startService(intent);
    }

    public static void startGetCubeBySlug(Context context, String slug) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_CUBE_BYSLUG);
        intent.putExtra(CUBE_SLUG, slug);
        context.startService(intent);
    }

    /**
     * The service also signs out of Google when the is_google_login preference is true.
     */
    public static void startCloseSession(Context context) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_CLOSE_SESSION);
        context.startService(intent);
    }
    public static void startUpdateFcmToken(Context context, String token) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_UPDATE_FCM_TOKEN);
        intent.putExtra(FCM_TOKEN, token);
        context.startService(intent);
    }

    public static void startClearCache(Context context) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_CLEAR_CACHE);
        context.startService(intent);
    }

    public static void startGetCategories(Context context) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_CATEGORIES);
        context.startService(intent);
    }

    /**
     * Page 0 asks for up to 1000 alerts in one request.
     */
    public static void startGetAlerts(Context context, int page) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra(PAGE, page);
        intent.setAction(ACTION_GET_ALERTS);
        context.startService(intent);
    }

    public static void startGetConversations(Context context, int page) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra(PAGE, page);
        intent.setAction(ACTION_GET_CONVERSATIONS);
        context.startService(intent);
    }

    public static void startGetContacts(Context context, int page) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra(PAGE, page);
        intent.setAction(ACTION_GET_BEQBE_CONTACTS);
        context.startService(intent);
    }

    public static void startCheckPhoneContacts(Context context, ArrayList<String> emails) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("emails", emails);
        intent.setAction(ACTION_GET_BEQBE_CONTACTS_FROM_PHONE);
        context.startService(intent);
    }

    public static void startSendInvites(Context context, ArrayList<String> emails) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("emails", emails);
        intent.setAction(ACTION_SEND_INVITES);
        context.startService(intent);
    }

    /**
     * conv_id is checked before user_id in onHandleIntent, so this form is never mistaken for a
     * direct message.
     */
    public static void startCreateMessageForConversation(Context context, int convId, String text) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("conv_id", convId);
        intent.putExtra("text", text);
        intent.setAction(ACTION_CREATE_MESSAGE);
        context.startService(intent);
    }

    public static void startCreateMessageForUser(Context context, int userId, String text) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("text", text);
        intent.setAction(ACTION_CREATE_MESSAGE);
        context.startService(intent);
    }

    public static void startGetBoxes(Context context, int userId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_BOXES);
        intent.putExtra(CUBE_ID, userId);
        context.startService(intent);
    }

    /**
     * The id is passed under conv_id and must be positive, otherwise the request is skipped
     * silently.
     */
    public static void startGetMessages(Context context, int userId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("conv_id", userId);
        intent.setAction(ACTION_GET_MESSAGES);
        context.startService(intent);
    }

    /**
     * Without a user id, the plain mark-as-read request is used.
     */
    public static void startMarkMessageAsRead(Context context, int msg_id) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("msg_id", msg_id);
        intent.setAction(ACTION_MARK_MSG_AS_READ);
        context.startService(intent);
    }

    /**
     * With both ids positive, the user-scoped mark-as-read request is used.
     */
    public static void startMarkMessageRead(Context context, int msg_id, int userId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("msg_id", msg_id);
        intent.putExtra("user_id", userId);
        intent.setAction(ACTION_MARK_MSG_AS_READ);
        context.startService(intent);
    }

    public static void startGetCube(Context context, int cubeId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_CUBE);
        intent.putExtra(CUBE_ID, cubeId);
        context.startService(intent);
    }

    public static void startUpdateProfile(Context context, Profile profile) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_UPDATE_PROFILE);
        intent.putExtra(PROFILE, profile);
        context.startService(intent);
    }

    public static void startUpdateProfileImage(Context context, Asset asset) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_UPDATE_PROFILE_IMAGE);
        intent.putExtra("asset", asset);
        context.startService(intent);
    }

    /**
     * Both lists must be non-null. Every old link is deleted before the new ones are sent, and no
     * result is broadcast.
     */
    public static void startUpdateLinks(Context context, ArrayList<Link> linksOld, ArrayList<Link> linksNew) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_UPDATE_LINKS);
        intent.putExtra(USER_LINKS_OLD, linksOld);
        intent.putExtra(USER_LINKS, linksNew);
        context.startService(intent);
    }

    public static void searchCubes(Context context, String query, int page) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_SEARCH);
        intent.putExtra(STRING_TO_SEARCH, query);
        intent.putExtra(PAGE, page);
        context.startService(intent);
    }

    public static void startUnfollowUser(Context context, int profileId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_UNFOLLOW_USER);
        intent.putExtra(CUBE_ID, profileId);
        context.startService(intent);
    }

    public static void startFollowUser(Context context, int profileId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_FOLLOW_USER);
        intent.putExtra(CUBE_ID, profileId);
        context.startService(intent);
    }

    /**
     * Page 0 puts new entries at the front of the stored list for the logged-in profile. Other
     * pages append them.
     */
    public static void startGetFollowers(Context context, int id, int page) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_FOLLOWERS);
        intent.putExtra(CUBE_ID, id);
        intent.putExtra(FOLLOWERS_PAGE, page);
        context.startService(intent);
    }

    public static void startGetFollowed(Context context, int id, int page) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_FOLLOWED);
        intent.putExtra(CUBE_ID, id);
        intent.putExtra(FOLLOWEDS_PAGE, page);
        context.startService(intent);
    }

    public static void startGetCubeBySlugNoToken(Context context, String slug) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_CUBE_BYSLUG_NOTOKEN);
        intent.putExtra(CUBE_SLUG, slug);
        context.startService(intent);
    }

    /**
     * catId 0 requests the whole grid and ignores pages. Any other catId requests that category
     * with the given pages.
     */
    public static void startGetGrid(Context context, int catId, int pages) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_GRID);
        intent.putExtra(CATID, catId);
        intent.putExtra(PAGES, pages);
        context.startService(intent);
    }

}
