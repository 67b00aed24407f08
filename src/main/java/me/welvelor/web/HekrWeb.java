/*
 * Hosts a Crosswalk web view for H5 pages and joins page JavaScript to native features through
 * named bridge handlers. A host calls init with its interface and a parent view. init tears down
 * any earlier view, builds a full-screen one, attaches a resource client for load events and URL
 * routing, then registers the handlers. Handlers either answer JS at once, forward the request to
 * the status listener, or park the JS callback in a field. A later host call such as backScan,
 * backLocation, createLogZip, fingerPrintResult or onOauthBind then wraps the result and fires
 * that parked callback. All state lives on one process-wide instance, so a later init replaces the
 * view, handler and interface seen by every caller.
 */
package me.welvelor.web;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import java.io.IOException;

import me.welvelor.support.utils.LogUtil;
import me.welvelor.web.utils.LocaleUtil;
import me.welvelor.web.utils.SoundPoolPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

/**
 * Lazily created singleton. The view, the listener and every parked bridge callback are shared by
 * whoever holds the instance.
 */
public class HekrWeb implements IHekrWeb {
    private static final String TAG = "HekrWeb";
    /**
     * Null before init and again after reset or onDestroy. Handlers read this field when they run,
     * not when they are registered.
     */
    private HekrXWalkView mXWalkView;
    /**
     * Created in init with the no-argument constructor, so it binds to the calling thread's
     * Looper. Only onAlert uses it, to schedule the ringtone stop.
     */
    private Handler mHandler;
    /**
     * Last alert sound started, kept so that a new alert or the timer can stop it.
     */
    private Ringtone mRingtone;

    /**
     * Gates the resource interception in MyResourceClient. reset sets it back to false.
     */
    private boolean isOpenWebCache;

    /**
     * Not cleared by reset, so a listener set once stays attached across later init calls.
     */
    private HekrWebStatusListener mHekrWebStatusListener;
    /**
     * Each callback field holds only the JS callback of the latest request of its kind. A new
     * request replaces it, and nothing clears it after use, so a second result for the same kind
     * reaches the same JS callback again.
     */
    private BridgeCallback mQRCodeCallback;
    private BridgeCallback mLocationCallback;
    private BridgeCallback mOauthCodeCallback;
    private HekrWebInterface mWebInterface;
    /**
     * Makes the empty user info reach JS once per init, on the first finished page load. reset
     * clears it.
     */
    private boolean hasInitHekrUser;
    private BridgeCallback mSystemInfoCallback;
    private BridgeCallback mFingerPrintCallback;
    private BridgeCallback mPhotoCallback;
    private SoundPoolPlayer mPlayer;
    /**
     * Fetched from the system on the first "Vibrate" request and reused afterwards.
     */
    private Vibrator mVibrator;
    private BridgeCallback mCreateLogZipCallback;
    private static HekrWeb mHekrWeb;

    /**
     * Private so that getInstance is the only way to obtain an object.
     */
    private HekrWeb() {
    }

    /**
     * The unlocked null check avoids synchronizing on every call. The second check inside the lock
     * ensures that two threads racing on the first call create only one instance.
     */
    public static HekrWeb getInstance() {
        if (mHekrWeb == null) {
            synchronized (HekrWeb.class) {
                if (mHekrWeb == null) {
                    mHekrWeb = new HekrWeb();
                }
            }
        }
        return mHekrWeb;
    }

    /**
     * The context is checked before reset, so a bad interface throws before the current view is
     * destroyed.
     */
    @Override
    public void init(HekrWebInterface webInterface, ViewGroup rootView) {
        if (webInterface.getContext() == null) {
            throw new NullPointerException("Context can not be null");
        }
        // reset runs first to destroy a view left from an earlier init and to clear its flags.
        // Otherwise two views and two handler sets would coexist.
        reset();
        mWebInterface = webInterface;
        mHandler = new Handler();
        createXWalkView(rootView, webInterface.getContext());
        // Must follow createXWalkView, because registerHandler returns without registering
        // anything while mXWalkView is null.
        registerHandler();
    }

    /**
     * The view fills the parent in both directions. The resource client is bound to the same view
     * it serves.
     */
    private void createXWalkView(ViewGroup rootView, Context context) {
        mXWalkView = new HekrXWalkView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mXWalkView.setLayoutParams(layoutParams);
        rootView.addView(mXWalkView);
        mXWalkView.setUserResourceClient(new MyResourceClient(mXWalkView));
    }

    /**
     * 回收资源
     */
    @Override
    public void reset() {
        // Drops only the interface, the two flags and the view. The listener, the handler and the
        // parked bridge callbacks are kept. Unlike onDestroy, the view's cache is not cleared
        // here.
        mWebInterface = null;
        isOpenWebCache = false;
        hasInitHekrUser = false;
        if (mXWalkView != null) {
            mXWalkView.removeAllViews();
            mXWalkView.onDestroy();
            mXWalkView = null;
        }
    }

    @Override
    public void setmHekrWebStatusListener(HekrWebStatusListener mHekrWebStatusListener) {
        // May be called before or after init. Registered handlers read the field at call time, so
        // a later listener takes effect immediately.
        this.mHekrWebStatusListener = mHekrWebStatusListener;
    }

    /*
     加载H5页面
     */
    @Override
    public void initUrl(final String webUrl) {
        // Dereferences the view without a check, so init must have run and neither reset nor
        // onDestroy may have run since.
        mXWalkView.loadUrl(webUrl);
    }

    private static String getLanguage(Context context) {
        return LocaleUtil.getLanguageTag(context);
    }

    /**
     * 加载新的H5页面
     */
    @Override
    public void loadNewUrl(final String webUrl, String localKey) {
        // localKey is not used. Unlike initUrl, this does nothing when no view exists.
        if (mXWalkView != null) {
            mXWalkView.loadUrl(webUrl);
        }
    }

    public View getWebView() {
        // Returns null before init or after reset or onDestroy.
        return mXWalkView;
    }

    @Override
    public void backPhoto(String photoId, String data) {
        // Builds {"key": photoId, "image": data}. The object goes to the callback of the most
        // recent "photo" request, and is dropped if no such request has been made.
        JSONObject respJson = new JSONObject();
        try {
            respJson.put("key", photoId);
            respJson.put("image", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG, "BackPhoto: " + respJson.toString());
        if (mPhotoCallback != null) {
            mPhotoCallback.callback(respJson);
        }
    }

    /**
     * 通知关闭所有WebView
     */
    private void removeAllWebView() {
        // Touches no view itself. Closing pages is left entirely to the listener.
        if (mHekrWebStatusListener != null) {
            mHekrWebStatusListener.onAllPageClose();
        }
    }

    /**
     * Names are registered through two methods, registerBridgeHandler and registerDirectBridge.
     * "login", "logout" and "log" appear in both sets with different bodies.
     */
    private void registerHandler() {
        if (mXWalkView == null) {
            return;
        }
        // Answers at once with {"obj": {"uid": "", "access_token": ""}}, the same shape
        // initHekrUser pushes after the first load.
        mXWalkView.registerBridgeHandler("currentUser", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (callback != null) {
                    JSONObject respJson = new JSONObject();
                    JSONObject objJson = new JSONObject();
                    try {
                        objJson.put("uid", "");
                        objJson.put("access_token", "");
                        respJson.put("obj", objJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.callback(respJson);
                }
            }
        });
        // Always acknowledges with an empty string.
        mXWalkView.registerBridgeHandler("getDevices", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (callback != null) {
                    callback.callback("");
                }
            }
        });
        // On this bridge the call is accepted without effect. The direct-bridge "login" below is
        // the one that reaches the listener.
        mXWalkView.registerBridgeHandler("login", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
            }
        });
        mXWalkView.registerBridgeHandler("log", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
            }
        });
        // Acknowledges with an empty string. The listener's logout is reached through the
        // direct-bridge handler of the same name.
        mXWalkView.registerBridgeHandler("logout", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                callback.callback("");
            }
        });

        // JS must supply a callback for the page to be finished. The callback itself is never
        // invoked, because onWebFinish is expected to end the page.
        mXWalkView.registerBridgeHandler("close", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (callback != null) {
                    LogUtil.d(TAG, "Js close WebView");
                    if (mWebInterface != null) {
                        mWebInterface.onWebFinish();
                    }
                }
            }
        });
        // Parameters are only logged. The listener decides what to close, and JS then gets an
        // empty-string acknowledgement.
        mXWalkView.registerBridgeHandler("closeAll", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (callback != null) {
                    if (data != null && !TextUtils.isEmpty(data.toString())) {
                        LogUtil.d(TAG, "Close all, params: " + data.toString());
                    }
                    removeAllWebView();
                    LogUtil.d(TAG, "Js close all WebView");
                    callback.callback("");
                }
            }
        });
        // Data must be JSON text with a "type" field. The exact value "Vibrate" vibrates for 1000
        // ms. Any other value is parsed as a URI and played with MediaPlayer. The callback
        // receives an empty string whether the request vibrated, played or failed.
        mXWalkView.registerBridgeHandler("playSound", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (callback != null) {
                    if (data != null) {
                        try {
                            JSONObject dataJson = new JSONObject(data.toString());
                            // Reading the context through mWebInterface means a call after reset,
                            // when the interface is null, throws before any sound or vibration.
                            if (dataJson.has("type") && mWebInterface.getContext() != null) {
                                if (TextUtils.equals("Vibrate", dataJson.getString("type"))) {
                                    if (mVibrator == null) {
                                        mVibrator = (Vibrator) mWebInterface.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                                    }
                                    if (mVibrator != null) {
                                        mVibrator.vibrate(1000);
                                    }
                                } else {
                                    String playPath = dataJson.getString("type");

                                    // Each request gets its own player, so overlapping sounds do
                                    // not interrupt each other. The completion listener releases
                                    // it once playback ends.
                                    MediaPlayer mediaPlayer = new MediaPlayer();
                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            mp.release();
                                        }
                                    });
                                    try {
                                        mediaPlayer.setDataSource(mWebInterface.getContext(), Uri.parse(playPath));
                                        // prepare is synchronous, so the handler's thread waits
                                        // until the source is ready.
                                        mediaPlayer.prepare();
                                    } catch (IOException e) {
                                        // Releases the player before rethrowing so that a bad
                                        // source does not hold it. The outer catch only logs, and
                                        // the acknowledgement still follows.
                                        mediaPlayer.release();
                                        throw e;
                                    }
                                    mediaPlayer.start();
                                }
                            }
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                    }
                    callback.callback("");
                }
            }
        });
        // Only parks the callback. The result arrives later through fingerPrintResult.
        mXWalkView.registerBridgeHandler("touchIDAuth", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                mFingerPrintCallback = callback;
            }
        });

        mXWalkView.registerBridgeHandler("send", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
            }
        });
        mXWalkView.registerBridgeHandler("recv", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
            }
        });
        // Passes the payload unchanged to the page's "onNotify" handler and logs the page's reply.
        // The caller's callback only gates the call and is never invoked.
        mXWalkView.registerBridgeHandler("notify", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (callback != null) {
                    mXWalkView.callBridgeHandler("onNotify", data, new BridgeCallback() {
                        @Override
                        public void callback(Object data) {
                            LogUtil.d(TAG, "Js notify data: " + data.toString());
                        }
                    });
                }
            }
        });
        mXWalkView.registerBridgeHandler("share", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
            }
        });
        // Reads the page body's computed background colour and its data-app-color attribute,
        // prefers the attribute, and normalises either to a hex string for the listener. rgbColor
        // and hexColor live on this handler instance, so they are shared by its two callbacks and
        // kept between calls.
        mXWalkView.registerBridgeHandler("bodyUpdate", new BridgeHandler() {
            private String rgbColor, hexColor;

            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (mXWalkView != null) {
                    // The first result is stored in rgbColor, which the second callback reads. The
                    // code relies on the two script results arriving in the order they were
                    // submitted.
                    mXWalkView.evaluateJavascript("document.body.ownerDocument.defaultView.getComputedStyle(document.body).backgroundColor", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String data) {
                            LogUtil.d(TAG, "Background RGB Color from JS is:" + data);
                            rgbColor = data;
                        }
                    });
                    // evaluateJavascript returns a JSON-encoded value. A string therefore arrives
                    // wrapped in quotes, and a missing attribute arrives as the text "null", which
                    // is why there is a "null" check and quote stripping below.
                    mXWalkView.evaluateJavascript("document.body.getAttribute('data-app-color')", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String data) {
                            LogUtil.d(TAG, "Background HEX Color from JS is:" + data);
                            hexColor = data;
                            String color = "";
                            // The attribute wins when it is non-empty and not "null". Otherwise
                            // the computed colour is used.
                            String backgroundColor = !TextUtils.isEmpty(hexColor) && !"null".equals(hexColor) ? hexColor : rgbColor;
                            LogUtil.d(TAG, "BackgroundColor is:" + backgroundColor);
                            if (!TextUtils.isEmpty(backgroundColor)) {
                                backgroundColor = backgroundColor.replace("\"", "").trim();
                                // Alpha arrives as a 0 to 1 float, is scaled to 0 to 255 and
                                // placed first to give the #AARRGGBB form. For example, rgba(255,
                                // 0, 0, 0.5) gives a = round(127.5) = 128, which becomes
                                // "#80ff0000".
                                if (backgroundColor.startsWith("rgba(") && backgroundColor.endsWith(")")) {
                                    backgroundColor = backgroundColor.replace("rgba(", "").replace(")", "").trim();
                                    String[] numbers = backgroundColor.split(",");
                                    // There must be exactly four parts. A parse error or an
                                    // out-of-range component leaves color empty, so nothing is
                                    // reported.
                                    if (numbers.length == 4) {
                                        try {
                                            int r = Integer.parseInt(numbers[0].trim());
                                            int g = Integer.parseInt(numbers[1].trim());
                                            int b = Integer.parseInt(numbers[2].trim());
                                            int a = Math.round(Float.parseFloat(numbers[3].trim()) * 255);
                                            if (r >= 0 && r <= 255 && g >= 0 && g <= 255 && b >= 0 && b <= 255
                                                    && a >= 0 && a <= 255) {
                                                backgroundColor = String.format("#%02x%02x%02x%02x", a, r, g, b);
                                                color = backgroundColor;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else if (backgroundColor.startsWith("rgb(") && backgroundColor.endsWith(")")) {
                                    backgroundColor = backgroundColor.replace("rgb(", "").replace(")", "").trim();
                                    String[] numbers = backgroundColor.split(",");
                                    if (numbers.length == 3) {
                                        try {
                                            int r = Integer.parseInt(numbers[0].trim());
                                            int g = Integer.parseInt(numbers[1].trim());
                                            int b = Integer.parseInt(numbers[2].trim());
                                            if (r >= 0 && r <= 255 && g >= 0 && g <= 255 && b >= 0 && b <= 255) {
                                                backgroundColor = String.format("#%02x%02x%02x", r, g, b);
                                                color = backgroundColor;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else if (backgroundColor.startsWith("#") && (backgroundColor.length() == 7 || backgroundColor.length() == 9)) {
                                    // #FFFFFF格式或者#FFFFFFFF格式
                                    color = backgroundColor;
                                }

                                // Reported only when one of the branches produced a value.
                                if (!TextUtils.isEmpty(color) && mHekrWebStatusListener != null) {
                                    LogUtil.d(TAG, "Parsed background color from Js is:" + color);
                                    mHekrWebStatusListener.onGetBackgroundColor(color);
                                }
                            }
                        }
                    });
                }
            }
        });
        mXWalkView.registerBridgeHandler("IsLocalControlEnable", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
            }
        });
        // Data must be a JSONObject with both "key" and "count". If either is missing, getString
        // throws, and neither the listener nor the stored callback is touched. An empty or
        // non-numeric count keeps the default of 4.
        mXWalkView.registerDirectBridge("photo", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (data instanceof JSONObject) {
                    try {
                        JSONObject params = (JSONObject) data;
                        String key = params.getString("key");
                        String countStr = params.getString("count");
                        int count = 4;
                        if (!TextUtils.isEmpty(countStr)) {
                            try {
                                count = Integer.parseInt(countStr);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        // The listener is called before the callback is stored. The photo must
                        // therefore come back later through backPhoto; a synchronous reply would
                        // reach the previous callback.
                        mHekrWebStatusListener.takePhoto(key, count);
                        mPhotoCallback = callback;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Same pattern as "photo". "key" is required, and the scan result arrives later through
        // backScan.
        mXWalkView.registerDirectBridge("qrcode", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (data instanceof JSONObject) {
                    try {
                        JSONObject params = (JSONObject) data;
                        String key = params.getString("key");
                        mHekrWebStatusListener.scanQRCode(key);
                        mQRCodeCallback = callback;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Only a non-empty string is forwarded. Any other type or an empty URL is ignored.
        mXWalkView.registerDirectBridge("play", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (mHekrWebStatusListener != null) {
                    if (data instanceof String) {
                        String url = (String) data;
                        if (!TextUtils.isEmpty(url)) {
                            mHekrWebStatusListener.play(url);
                        }
                    }
                }
            }
        });
        // The colour string is forwarded as given, with no format check.
        mXWalkView.registerDirectBridge("setStatusBarColor", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (mHekrWebStatusListener != null) {
                    if (data instanceof String) {
                        String color = (String) data;
                        if (!TextUtils.isEmpty(color)) {
                            mHekrWebStatusListener.setStatusBarColor(color);
                        }
                    }
                }
            }
        });
        // Stops any alert already sounding. removeCallbacksAndMessages(null) drops every pending
        // message on mHandler, including the previous stop timer, so each alert gets its own full
        // window.
        mXWalkView.registerDirectBridge("onAlert", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (mRingtone != null && mRingtone.isPlaying()) {
                    mRingtone.stop();
                }
                mHandler.removeCallbacksAndMessages(null);
                // Plays the system default notification sound each time.
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mRingtone = RingtoneManager.getRingtone(mWebInterface.getContext(), notification);
                mRingtone.play();
                // Stops the sound after 10 * 1000 ms, that is 10 seconds. The isPlaying check
                // covers a sound that ended sooner.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mRingtone != null && mRingtone.isPlaying()) {
                            mRingtone.stop();
                        }
                    }
                }, 10 * 1000);
            }
        });
        // "tag", "url", "md5" and "size" are all required, and size must read as a long. Any
        // missing or mismatched field aborts without calling the listener.
        mXWalkView.registerDirectBridge("upgradeH5", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (data instanceof JSONObject) {
                    try {
                        JSONObject params = (JSONObject) data;
                        String version = params.getString("tag");
                        String url = params.getString("url");
                        String md5 = params.getString("md5");
                        long size = params.getLong("size");

                        mHekrWebStatusListener.upgradeH5(version, url, md5, size);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // This handler and the similar ones after it pass the JSONObject to the listener
        // unchanged. Non-object data is ignored.
        mXWalkView.registerDirectBridge("jumpToControl", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (data instanceof JSONObject) {
                    JSONObject params = (JSONObject) data;
                    mHekrWebStatusListener.jumpToControl(params);
                }
            }
        });
        mXWalkView.registerDirectBridge("initSDK", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (data instanceof JSONObject) {
                    JSONObject params = (JSONObject) data;
                    mHekrWebStatusListener.initSDK(params);
                }
            }
        });
        mXWalkView.registerDirectBridge("login", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (data instanceof JSONObject) {
                    JSONObject params = (JSONObject) data;
                    mHekrWebStatusListener.login(params);
                }
            }
        });
        mXWalkView.registerDirectBridge("logout", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (data instanceof JSONObject) {
                    JSONObject params = (JSONObject) data;
                    mHekrWebStatusListener.logout(params);
                }
            }
        });
        // Stores the callback before asking the listener, so even a synchronous backLocation finds
        // it. The request data is ignored.
        mXWalkView.registerDirectBridge("getLocation", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                mLocationCallback = callback;
                mHekrWebStatusListener.getLocation();
            }
        });
        // Stores the callback before calling the listener. The result comes back through
        // onOauthBind.
        mXWalkView.registerDirectBridge("oauthBind", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (data instanceof JSONObject) {
                    JSONObject params = (JSONObject) data;
                    mOauthCodeCallback = callback;
                    mHekrWebStatusListener.oauthBind(params);
                }
            }
        });
        mXWalkView.registerDirectBridge("enableLAN", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (data instanceof JSONObject) {
                    JSONObject params = (JSONObject) data;
                    mHekrWebStatusListener.enableLAN(params);
                }
            }
        });
        mXWalkView.registerDirectBridge("setDomain", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (data instanceof JSONObject) {
                    JSONObject params = (JSONObject) data;
                    mHekrWebStatusListener.setDomain(params);
                }
            }
        });
        mXWalkView.registerDirectBridge("setConnectHosts", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (data instanceof JSONObject) {
                    JSONObject params = (JSONObject) data;
                    mHekrWebStatusListener.setConnectHosts(params);
                }
            }
        });
        // Unlike "play", the string is forwarded without an emptiness check.
        mXWalkView.registerDirectBridge("openURL", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (data instanceof String) {
                    String url = (String) data;
                    mHekrWebStatusListener.openURL(url);
                }
            }
        });
        // Log.i records only the literal "log". The message itself goes to the listener.
        mXWalkView.registerDirectBridge("log", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (data instanceof String) {
                    String message = (String) data;
                    Log.i(TAG, "log");
                    mHekrWebStatusListener.log(message);
                }
            }
        });
        // "password" is required. The callback is parked before the listener runs, and the archive
        // path returns through createLogZip(zipPath).
        mXWalkView.registerDirectBridge("createLogZip", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (data instanceof JSONObject) {
                    try {
                        JSONObject params = (JSONObject) data;
                        String pwd = params.getString("password");
                        mCreateLogZipCallback = callback;
                        mHekrWebStatusListener.createLogZip(pwd);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 初始化用户信息
     */
    private void initHekrUser() {
        // Builds {"obj": {"uid": "", "access_token": ""}} and pushes it to the page through
        // userChange.
        JSONObject userInfo = new JSONObject();

        JSONObject objInfo = new JSONObject();
        try {
            objInfo.put("uid", "");
            objInfo.put("access_token", "");
            userInfo.put("obj", objInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        userChange(userInfo);
    }

    /**
     * 用户信息改变回调到JS
     *
     * @param userInfo 用户信息
     */
    private void userChange(JSONObject userInfo) {
        // The page's reply is ignored. Without a view, the update is only logged and not retried.
        if (mXWalkView != null) {
            mXWalkView.callBridgeHandler("onUserChange", userInfo, new BridgeCallback() {
                @Override
                public void callback(Object data) {
                }
            });
        } else {
            LogUtil.d(TAG, "updateUser->onUserChange, bridge is null!");
        }
    }

    /**
     * 指纹密码
     *
     * @param result 认证结果
     */
    @Override
    public void fingerPrintResult(boolean result) {
        // Sends the boolean as is to the latest "touchIDAuth" callback. Nothing happens if no such
        // request has been made.
        if (mFingerPrintCallback != null) {
            mFingerPrintCallback.callback(result);
        }
    }

    /**
     * 按返回键
     */
    @Override
    public void onBackPressed() {
        // The script calls Matrix.back when the page defines it and reports true, and reports
        // false otherwise. The result arrives asynchronously.
        LogUtil.d(TAG, "--onBackPressed--");
        if (mXWalkView != null) {
            mXWalkView.evaluateJavascript("(function(){if(Matrix&&Matrix.back){console.log('on back');Matrix.back();return true;}return false;})()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String data) {
                    // Only a result that parses as true keeps the page open. Any other result asks
                    // the interface to finish it.
                    if (!Boolean.parseBoolean(data) && mWebInterface != null) {
                        mWebInterface.onWebFinish();
                    }
                }
            });
        }
    }

    /**
     * 销毁WebView
     */
    @Override
    public void onDestroy() {
        // Unlike reset, this also clears the view cache (true includes disk files). It leaves
        // mWebInterface and both flags as they are.
        LogUtil.d(TAG, "--onDestroy--");
        if (mXWalkView != null) {
            mXWalkView.clearCache(true);
            mXWalkView.removeAllViews();
            mXWalkView.onDestroy();
            mXWalkView = null;
        }
    }

    /**
     * 扫描二维码回调
     *
     * @param qrKey  标志
     * @param qrCode 扫描返回数据
     */
    @Override
    public void backScan(String qrKey, String qrCode) {
        // Builds {"key": qrKey, "qrcode": qrCode} for the callback parked by the latest "qrcode"
        // request.
        JSONObject respJson = new JSONObject();
        try {
            respJson.put("key", qrKey);
            respJson.put("qrcode", qrCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG, "backScan: " + respJson.toString());
        if (mQRCodeCallback != null) {
            mQRCodeCallback.callback(respJson);
        }
    }

    @Override
    public void backLocation(double longitude, double latitude, int errorCode, String errorMessage) {
        // errorMessage decides the shape. When it is null or empty, only "longitude" and
        // "latitude" are sent and errorCode is ignored. Otherwise only "errorCode" and
        // "errorMessage" are sent.
        JSONObject respJson = new JSONObject();
        try {
            if (TextUtils.isEmpty(errorMessage)) {
                respJson.put("longitude", longitude);
                respJson.put("latitude", latitude);
            } else {
                respJson.put("errorCode", errorCode);
                respJson.put("errorMessage", errorMessage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG, "backLocation: " + respJson.toString());
        if (mLocationCallback != null) {
            mLocationCallback.callback(respJson);
        }
    }

    @Override
    public void backSystemInfo(String result) {
        // Wraps the result under "appInfo". It is delivered only when a system-info callback is
        // set.
        JSONObject respJson = new JSONObject();
        try {
            respJson.put("appInfo", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG, "backSystemInfo: " + respJson.toString());
        if (mSystemInfoCallback != null) {
            mSystemInfoCallback.callback(respJson);
        }
    }

    @Override
    public void onNotification(String channel, String data) {
        // The channel is ignored. The data string is passed raw to the page's "onNotification"
        // handler.
        if (mXWalkView != null) {
            mXWalkView.callDirectHandler("onNotification", data);
        } else {
            LogUtil.d(TAG, "Has notification, bridge is null!");
        }
    }

    @Override
    public void createLogZip(String zipPath) {
        // Wraps the path as {"zipPath": zipPath} for the callback stored by the latest
        // "createLogZip" request.
        JSONObject respJson = new JSONObject();
        try {
            respJson.put("zipPath", zipPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG, "createZip: " + respJson.toString());
        if (mCreateLogZipCallback != null) {
            mCreateLogZipCallback.callback(respJson);
        }
    }

    /**
     * Passes the object unchanged to the latest "oauthBind" callback.
     */
    public void onOauthBind(JSONObject data) {
        if (mOauthCodeCallback != null) {
            mOauthCodeCallback.callback(data);
        }
    }

    /**
     * Forwards load events to the listener, triggers the one-time user push, and routes URLs with
     * selected schemes to other apps.
     */
    private class MyResourceClient extends XWalkResourceClient {

        MyResourceClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            // The listener hears about the load before the base class handles it.
            LogUtil.d(TAG, "OnPageStarted, URL: " + url);
            if (mHekrWebStatusListener != null) {
                mHekrWebStatusListener.onPageStarted(url);
            }
            super.onLoadStarted(view, url);
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            LogUtil.d(TAG, "OnPageFinished, URL: " + url);
            // Only the first finished load after init pushes user info. Later loads and
            // navigations skip it until reset clears the flag.
            if (!hasInitHekrUser) {
                hasInitHekrUser = true;
                initHekrUser();
            }
            if (mHekrWebStatusListener != null) {
                mHekrWebStatusListener.onPageFinished(url);
            }
            super.onLoadFinished(view, url);
        }

        @Override
        public void onProgressChanged(XWalkView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
            // When caching is on, a non-null local resource replaces the network response.
            // Otherwise the base class handles the request.
            if (isOpenWebCache) {
                if (getResourceForCrossWalk(request.getUrl().toString()) == null) {
                    return super.shouldInterceptLoadRequest(view, request);
                } else {
                    return getResourceForCrossWalk(request.getUrl().toString());
                }
            }
            return super.shouldInterceptLoadRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            LogUtil.d(TAG, "ShouldOverrideUrlLoading, url: " + url);
            // An empty URL returns false, leaving the view to handle it as usual.
            if (TextUtils.isEmpty(url)) {
                return false;
            } else {
                try {
                    // Listed app schemes, plus mailto:, tel: and intent:, go to the listener's
                    // startOtherApp. Returning true stops the view from loading them.
                    if (url.startsWith("weixin://")
                            || url.startsWith("alipays://")
                            || url.startsWith("mailto:")
                            || url.startsWith("tel:")
                            || url.startsWith("dianping://")
                            || url.startsWith("intent://")
                            || url.startsWith("tmall://")) {
                        mHekrWebStatusListener.startOtherApp(url);
                        return true;
                    }
                } catch (Exception e) {
                    // Any exception, for example from the listener, also returns true, so the link
                    // is blocked rather than loaded.
                    return true;//出错时拦截该链接，不再加载
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        private XWalkWebResourceResponse getResourceForCrossWalk(String url) {
            return null;
        }
    }

    /**
     * Maps websocket state to the page's "onLocalControlFlag": connected sends lan false and
     * disconnected sends lan true. The flag goes as JSON text, not as an object, and the page's
     * reply is ignored.
     */
    private class CrossWalkHekrClientListener {
        public void onConnected() {
            LogUtil.d(TAG, "On websocket connected");
            if (mXWalkView != null) {
                JSONObject lanFlag = new JSONObject();

                try {
                    lanFlag.put("lan", false);
                    mXWalkView.callBridgeHandler("onLocalControlFlag", lanFlag.toString(), new BridgeCallback() {
                        @Override
                        public void callback(Object data) {

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        public void onDisconnected() {
            LogUtil.d(TAG, "On websocket disconnected");
            if (mXWalkView != null) {
                JSONObject lanFlag = new JSONObject();

                try {
                    lanFlag.put("lan", true);
                    mXWalkView.callBridgeHandler("onLocalControlFlag", lanFlag.toString(), new BridgeCallback() {
                        @Override
                        public void callback(Object data) {

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
