package com.tortedex.beqbe.retrofit;

import com.google.gson.JsonElement;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

/** FileStack's store call: the raw file as the body; the answer's "url" ends with the file's handle. */
public interface FileStackClient {
  /**
   * The file name and MIME type go as query parameters and the raw bytes as the body.
   */
  @POST("store/S3") Call<JsonElement> uploadFileBqb(@Query("filename") String filename, @Body RequestBody file, @Query("mimetype") String mimetype);
}
