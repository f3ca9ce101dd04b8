/*
 * Registers a push token with a backend by sending a form-encoded PUT to baseUrl + "/users/push".
 * bind performs the blocking request and returns true only on HTTP 200. bindAsync runs bind on
 * this instance's own cached thread pool and passes the result, together with the original
 * arguments, to a Callback.
 */
package com.liulishuo.havok.llsnet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.liulishuo.havok.Havok;
import com.liulishuo.havok.HavokLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HavokLLSNetwork {

  private static final String TAG = "HavokLLSNetwork";

  @NonNull
  private final String baseUrl;
  @NonNull
  private final OkHttpClient client;
  /**
   * One cached pool per instance, created in the constructor with threads from
   * Utils.NetworkThreadFactory.
   */
  private final Executor executor;

  public HavokLLSNetwork(@NonNull String baseUrl) {
    // Gives each instance built this way a new OkHttpClient of its own.
    this(baseUrl, new OkHttpClient());
  }

  public HavokLLSNetwork(@NonNull String baseUrl, @NonNull OkHttpClient networkClient) {
    client = networkClient;
    this.baseUrl = baseUrl;
    executor = Executors.newCachedThreadPool(new Utils.NetworkThreadFactory());
  }

  public void bindAsync(@NonNull final Callback callback,
                        @NonNull final String token, @Nullable final String userId, @Nullable final String conduitTags) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // The callback runs on the pool thread, not on the thread that called bindAsync.
        callback.onBindResult(bind(token, userId, conduitTags), token, userId, conduitTags);
      }
    });
  }

  public boolean bind(@NonNull String token, @Nullable String userId, @Nullable String conduitTags) {
    try {
      FormBody.Builder bodyBuilder = new FormBody.Builder()
          .add("conduit", Havok.getInstance().getName())
          .add("conduitToken", token);
      // A null userId or conduitTags leaves that field out of the form rather than sending an
      // empty value.
      if (userId != null) {
        bodyBuilder.add("conduitAlias", userId);
      }
      if (conduitTags != null) {
        bodyBuilder.add("conduitTags", conduitTags);
      }
      Request request = new Request.Builder()
          .url(baseUrl + "/users/push")
          .put(bodyBuilder.build())
          .build();
      HavokLog.debug(TAG, request.toString());
      Response response = client.newCall(request).execute();
      try {
        // Any other status, for example 201 or 204, counts as failure.
        if (response.code() == HttpURLConnection.HTTP_OK) {
          return true;
        } else {
          HavokLog.debug(TAG, "bind failed with " + response.code() + " " + request.body());
          return false;
        }
      } finally {
        // Closed in finally so the response is released on both the true and the false path.
        response.close();
      }
    } catch (MalformedURLException e) {
      HavokLog.error(TAG, "bind failed", e);
    } catch (IOException e) {
      HavokLog.error(TAG, "bind failed", e);
    }
    // Reached only after an IOException was caught; MalformedURLException is a subclass of
    // IOException.
    return false;
  }


  public interface Callback {
    void onBindResult(boolean isSuccess, @NonNull String token, @Nullable String userId, @Nullable String conduitTags);
  }

}
