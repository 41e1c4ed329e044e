/*
 * Declares the backend's HTTP calls for Retrofit: each method maps to one path, and Retrofit fills
 * path placeholders, query strings, headers and bodies from the annotated parameters. Calls
 * returning JsonElement leave parsing to the caller, Categories and User are mapped by the
 * converter, and Void calls report only their status. Several names are overloaded to reach one
 * endpoint with or without the Authorization header, or with a different HTTP method.
 */
package com.tortedex.beqbe.retrofit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Link;
import com.tortedex.beqbe.model.User;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The backend's REST API. The auth token travels in the Authorization header, never in a URL;
 * the project key travels as the group_env parameter.
 */
public interface BeqbeClient {
  // auth
  @POST("api/v1/users")                     Call<JsonElement> registerUser(@Body JsonObject body);
  /**
   * Form-encoded, so email and password go in the request body as fields while the project key
   * stays in the query string.
   */
  @FormUrlEncoded @POST("api/v1/users/sign_in")
  Call<User> loginUser(@Field("email") String email, @Field("password") String password, @Query("group_env") String key);
  /**
   * The whole User object is serialized as the JSON body of the social sign-in.
   */
  @POST("api/v1/users/social_sign_in")      Call<JsonElement> loginUserFB(@Body User user);
  @POST("api/v1/users/password")            Call<Void> recoverPassword(@Body JsonObject body);
  @DELETE("api/v1/users/sign_out")          Call<Void> closeSession(@Header("Authorization") String tok);
  @POST("api/v1/devices")                   Call<JsonElement> sendFCMToken(@Header("Authorization") String tok, @Body JsonObject body);
  @HTTP(method="DELETE", path="api/v1/devices", hasBody=true)
                                            Call<Void> deleteFCMToken(@Body JsonObject body, @Header("Authorization") String tok);
  // profile
  @GET("api/v1/users/{id}/profile")         Call<JsonElement> getProfileJson(@Path("id") int userId, @Header("Authorization") String tok, @Query("group_env") String key);
  /**
   * Looks a profile up by its slug text instead of the numeric user id that getProfileJson takes.
   */
  @GET("api/v1/profiles/by_slug/{slug}")    Call<JsonElement> getProfileBySlugJson(@Path("slug") String slug, @Header("Authorization") String tok, @Query("group_env") String key);
  @GET("api/v1/business")                   Call<JsonElement> getBussines(@Header("Authorization") String tok, @Query("group_env") String key);
  @PUT("api/v1/users/me")                   Call<User> updateProfileUser(@Header("Authorization") String tok, @Body JsonObject body);
  /**
   * Profiles are addressed by profile id here, while updateProfileUser changes the signed-in user
   * through users/me.
   */
  @PUT("api/v1/profiles/{id}")              Call<Void> updateProfileCube(@Path("id") int profileId, @Header("Authorization") String tok, @Body JsonObject body);
  /**
   * Posts a serialized Link to create a link entry; deleteProfLink removes one by its id.
   */
  @POST("api/v1/links")                     Call<JsonElement> updateProfileLink(@Header("Authorization") String tok, @Body Link link);
  @DELETE("api/v1/links/{id}")              Call<Void> deleteProfLink(@Path("id") int linkId, @Header("Authorization") String tok);
  @POST("api/v1/assets")                    Call<JsonElement> createAsset(@Body JsonObject body, @Header("Authorization") String tok);
  // cubes
  @GET("api/v1/qubes/{id}")                 Call<JsonElement> getQubeByIdJson(@Path("id") int id, @Header("Authorization") String tok, @Query("group_env") String key);
  /**
   * Two overloads for the same slug lookup: this one sends the token, the next one omits the
   * header for callers without a session.
   */
  @GET("api/v1/qubes/by_slug/{slug}")       Call<JsonElement> getQubeBySlugJson(@Path("slug") String slug, @Header("Authorization") String tok, @Query("group_env") String key);
  @GET("api/v1/qubes/by_slug/{slug}")       Call<JsonElement> getQubeBySlugJson(@Path("slug") String slug, @Query("group_env") String key);
  @POST("api/v1/qubes")                     Call<JsonElement> createNewCube(@Body JsonObject body, @Header("Authorization") String tok);
  /**
   * Returns Void, so a caller can only check the status code for success.
   */
  @PUT("api/v1/qubes/{id}")                 Call<Void> updateCube(@Path("id") int id, @Body JsonObject body, @Header("Authorization") String tok);        // 204
  /**
   * PATCH changes the cube's existing ingredients, while the POST below adds new ones; both answer
   * with JSON.
   */
  @PATCH("api/v1/qubes/{id}/ingredients")   Call<JsonElement> updateCubeIngredient(@Path("id") int id, @Body JsonObject body, @Header("Authorization") String tok); // 200
  @POST("api/v1/qubes/{id}/ingredients")    Call<JsonElement> uploadCubeNewIngredient(@Path("id") int id, @Body JsonObject body, @Header("Authorization") String tok); // 201
  @DELETE("api/v1/qubes/{id}")              Call<Void> deleteCube(@Path("id") int id, @Header("Authorization") String tok);
  @POST("api/v1/qubes/{id}/galleries")      Call<JsonElement> createGallery(@Path("id") int cubeId, @Header("Authorization") String tok);              // 201
  @POST("api/v1/qubes/{id}/comments")       Call<Void> sendComment(@Path("id") int cubeId, @Body JsonObject body, @Header("Authorization") String tok);
  /**
   * This POST and the PUT below share a name and a path; Java chooses between them by the extra
   * JsonObject argument.
   */
  @POST("api/v1/galleries/{gid}/assets/{aid}")  Call<JsonElement> updateGallery(@Path("gid") int galleryId, @Path("aid") int assetId, @Header("Authorization") String tok); // 200 {"id"}
  @PUT("api/v1/galleries/{gid}/assets/{aid}")   Call<Void> updateGallery(@Path("gid") int galleryId, @Path("aid") int assetId, @Header("Authorization") String tok, @Body JsonObject body); // 204
  @DELETE("api/v1/galleries/{gid}/assets/{aid}") Call<Void> deleteFromGallery(@Path("gid") int galleryId, @Path("aid") int assetId, @Header("Authorization") String tok); // 204
  // grid / categories / search
  @GET("api/v1/categories")                 Call<Categories> getCategories(@Query("group_env") String key);
  /**
   * Grid calls come in pairs, with and without Authorization; the category variants also take a
   * page number.
   */
  @GET("api/v1/grid")                       Call<JsonElement> getGridCubes(@Header("Authorization") String tok, @Query("group_env") String key, @Query("locale") String locale);
  @GET("api/v1/grid")                       Call<JsonElement> getGridCubesWithoutAuth(@Query("group_env") String key, @Query("locale") String locale);
  @GET("api/v1/categories/{id}/grid")       Call<JsonElement> getGridCubesByCategory(@Path("id") int catId, @Header("Authorization") String tok, @Query("group_env") String key, @Query("locale") String locale, @Query("page") int pages);
  @GET("api/v1/categories/{id}/grid")       Call<JsonElement> getGridCubesByCategoryWithoutAuth(@Path("id") int catId, @Query("group_env") String key, @Query("locale") String locale, @Query("page") int pages);
  /**
   * encoded = true makes Retrofit insert q unchanged, so the caller must percent-encode the search
   * text itself; the overload below sends no token.
   */
  @GET("api/v1/search")                     Call<JsonElement> doSearch(@Query("page") int page, @Query(value = "q", encoded = true) String q, @Header("Authorization") String tok, @Query("group_env") String key);
  @GET("api/v1/search")                     Call<JsonElement> doSearch(@Query("page") int page, @Query(value = "q", encoded = true) String q, @Query("group_env") String key);
  // library / boxes / creations / share
  @POST("api/v1/library_records")           Call<JsonElement> addToLibrary(@Header("Authorization") String tok, @Body JsonObject body);   // 201
  @DELETE("api/v1/library_records/{qube_id}") Call<Void> deleteFromLibrary(@Path("qube_id") int cubeId, @Header("Authorization") String tok); // 200!
  /**
   * Boxes and creations are read per user id, and a box's cubes through the box id.
   */
  @GET("api/v1/users/{id}/boxes")           Call<JsonElement> getBoxesJson(@Path("id") int userId, @Header("Authorization") String tok, @Query("group_env") String key);
  @GET("api/v1/users/{id}/creations")       Call<JsonElement> getCreationsJson(@Path("id") int userId, @Header("Authorization") String tok, @Query("group_env") String key);
  @GET("api/v1/boxes/{id}/qubes")           Call<JsonElement> getCreationsFromBox(@Path("id") int boxId, @Header("Authorization") String tok, @Query("group_env") String key);
  @POST("api/v1/shares")                    Call<JsonElement> sendShare(@Header("Authorization") String tok, @Body JsonObject body);
  // followers
  @GET("api/v1/profiles/{id}/followers")    Call<JsonElement> getFollowers(@Path("id") int id, @Header("Authorization") String tok, @Query("page") int page, @Query("group_env") String key);
  @GET("api/v1/profiles/{id}/followed")     Call<JsonElement> getFollowed(@Path("id") int id, @Header("Authorization") String tok, @Query("page") int page, @Query("group_env") String key);
  /**
   * Follow and unfollow share one path and differ only by POST versus DELETE.
   */
  @POST("api/v1/profiles/{id}/follow")      Call<Void> followUser(@Path("id") int id, @Header("Authorization") String tok);    // 201
  @DELETE("api/v1/profiles/{id}/follow")    Call<Void> unFollowUser(@Path("id") int id, @Header("Authorization") String tok);  // 204
  // alerts / messages
  @GET("api/v1/alerts")                     Call<JsonElement> getAlerts(@Header("Authorization") String tok, @Query("page") int page, @Query("per_page") int size, @Query("group_env") String key);
  @GET("api/v1/conversations")              Call<JsonElement> getConversations(@Header("Authorization") String tok, @Query("page") int page, @Query("per_page") int size, @Query("group_env") String key);
  /**
   * Messages are fetched by the other user's id, not by a conversation id.
   */
  @GET("api/v1/conversations/{user_id}/messages") Call<JsonElement> getMessages(@Path("user_id") int userId, @Header("Authorization") String tok, @Query("group_env") String key);
  @POST("api/v1/messages")                  Call<Void> createMessage(@Header("Authorization") String tok, @Body JsonObject body);
  /**
   * Two overloads: this one marks a message read by its id alone, the next nests it under a user
   * id path; both send the project key.
   */
  @PUT("api/v1/messages/{id}/read")         Call<JsonElement> markMessageAsRead(@Path("id") int msgId, @Header("Authorization") String tok, @Query("group_env") String key);
  @PUT("api/v1/users/{uid}/messages/{id}/read") Call<JsonElement> markMessageAsRead(@Path("id") int msgId, @Header("Authorization") String tok, @Path("uid") int userId, @Query("group_env") String key);
  // contacts
  @GET("api/v1/friends")                    Call<JsonElement> getBeqbeContacts(@Header("Authorization") String tok, @Query("page") int page, @Query("per_page") int size, @Query("group_env") String key);
  /**
   * All emails travel as one query value that Retrofit URL-encodes; any joining of several
   * addresses is up to the caller.
   */
  @GET("api/v1/contacts/check")             Call<JsonElement> checkFriends(@Header("Authorization") String tok, @Query("emails") String emails);
  /**
   * Unlike the other POSTs, invitations carry their data in the query string with no body.
   */
  @POST("api/v1/invitations")               Call<Void> inviteFriends(@Header("Authorization") String tok, @Query("emails") String emails);
}
