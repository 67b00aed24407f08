// Stands in for the device-cloud SDK: the signed-in user (token and user id) and sign-in over HTTP.
package me.welvelor.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import me.welvelor.sdk.http.HekrRawCallback;
import me.welvelor.sdk.utils.LogUtil;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HekrUser {
    private static final String TAG = HekrUser.class.getSimpleName();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient mHttpClient = new OkHttpClient();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mToken;
    private String mUserId;

    /**
     * Takes what a sign-in handed over: its JSON ("access_token" or "token", "uid") or a bare JWT.
     * Without "uid" the user id is read from the JWT's claims ("uid", else "sub").
     */
    public synchronized void setToken(String token) {
        mToken = token;
        mUserId = null;
        try {
            JSONObject json = new JSONObject(token);
            mToken = json.optString("access_token", json.optString("token", token));
            mUserId = json.optString("uid", null);
        } catch (JSONException e) {
            LogUtil.d(TAG, "Token is no JSON, read as a JWT");
        }
        if (mUserId == null && mToken != null) {
            mUserId = userIdOfJwt(mToken);
        }
    }

    public synchronized String getToken() {
        return mToken;
    }

    public synchronized String getUserId() {
        return mUserId;
    }

    public synchronized void logout(HekrRawCallback callback) {
        mToken = null;
        mUserId = null;
    }

    /** Posts the credentials to BASE_UAA_URL + "login"; a 2xx body is taken as the new token. */
    public void login(String userName, String password, final HekrRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("username", userName);
            body.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = new Request.Builder()
                .url(Constants.UrlUtil.BASE_UAA_URL + "login")
                .post(RequestBody.create(JSON, body.toString()))
                .build();
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, false, 0, String.valueOf(e.getMessage()).getBytes());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                byte[] bytes = response.body().bytes();
                if (response.isSuccessful()) {
                    setToken(new String(bytes, "UTF-8"));
                }
                deliver(callback, response.isSuccessful(), response.code(), bytes);
            }
        });
    }

    private void deliver(final HekrRawCallback callback, final boolean success,
                         final int statusCode, final byte[] bytes) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSuccess(statusCode, bytes);
                } else {
                    callback.onError(statusCode, bytes);
                }
            }
        });
    }

    private static String userIdOfJwt(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            byte[] claims = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP);
            JSONObject json = new JSONObject(new String(claims, "UTF-8"));
            return json.optString("uid", json.optString("sub", null));
        } catch (IllegalArgumentException | JSONException | IOException e) {
            return null;
        }
    }
}
