/*
 * Connects an HTML5 control page shown in a Crosswalk view to the Hekr SDK. Initialization checks
 * a HekrWebBean and binds or creates a HekrXWalkView. It registers two sets of JavaScript bridge
 * handlers, one per bridge protocol version, and subscribes to cloud client, network and LAN
 * status events. load may download and unpack the page's zip into a directory named by the URL's
 * MD5 before loading the page, and the resource client then serves matching requests from that
 * directory. Page messages go to the cloud or the LAN according to mControlType, and each reply
 * returns through the caller's BridgeCallback in the shape of its protocol version. init or
 * initWithWeb must run before load or reload, and reset or destroy undoes the registrations.
 */
package me.welvelor.hekrweb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welvelor.hekrweb.utils.DownLoadH5;
import me.welvelor.hekrweb.utils.FileUtil;
import me.welvelor.hekrweb.utils.HekrWebBeanUtil;
import me.welvelor.hekrweb.utils.UrlUtil;
import me.welvelor.sdk.CloudHostType;
import me.welvelor.sdk.Constants;
import me.welvelor.sdk.DeviceType;
import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.HekrSDK;
import me.welvelor.sdk.IHekrDeviceClient;
import me.welvelor.sdk.IHekrWebClient;
import me.welvelor.sdk.dispatcher.IMessageFilter;
import me.welvelor.sdk.dispatcher.MessageFilter;
import me.welvelor.sdk.entity.DeviceInfoInGroupBean;
import me.welvelor.sdk.entity.HekrWebBean;
import me.welvelor.sdk.http.HekrRawCallback;
import me.welvelor.sdk.inter.HekrClientListener;
import me.welvelor.sdk.inter.HekrLANStatusListener;
import me.welvelor.sdk.inter.HekrMsgCallback;
import me.welvelor.sdk.inter.HekrWebActionListener;
import me.welvelor.sdk.monitor.NetObservable;
import me.welvelor.sdk.monitor.NetType;
import me.welvelor.sdk.monitor.NetworkMonitor;
import me.welvelor.sdk.utils.AndroidErrorMap;
import me.welvelor.sdk.utils.LogUtil;
import me.welvelor.sdk.utils.MessageCounter;
import me.welvelor.sdk.utils.NetworkUtil;
import me.welvelor.sdk.web.HekrWebInterface;
import me.welvelor.sdk.web.WebControlType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

/**
 * Drives one page at a time. The bean, the view and the registered listeners are held as fields,
 * set by initSet, swapped by reload and cleared by reset.
 */
class XWalkWebClient implements IHekrWebClient {
    private static final String TAG = XWalkWebClient.class.getSimpleName();

    /**
     * Protocol tag carried through sendMessage so replies and errors can be shaped per caller:
     * version 1 replies are wrapped as {"obj": ...}, version 2 replies are passed on as the parsed
     * object.
     */
    private static final int JS_VERSION_1 = 1;
    private static final int JS_VERSION_2 = 2;

    /**
     * Supplies the Context for every system service, file path and activity start, and receives
     * onFinish when the page asks to close. It is set to null by reset, so bridge handlers that
     * read its Context must not run after reset.
     */
    private HekrWebInterface mWebInterface;
    private HekrWebActionListener mHekrWebActionListener;

    private HekrWebBean mWebBean;
    /**
     * Passed to HekrWebBeanUtil.convertToUrl when the page URL is built. reload replaces it only
     * when given a non-null message, so a reload with a new bean alone keeps the previous push
     * message.
     */
    private String mPushJsonMessage;
    private boolean mRunVirtual;

    /**
     * Every filter handed to receiveMessage is recorded here so that reset and reload can withdraw
     * each one with deceiveMessage. The list grows with every version 1 recv request and every
     * handleReceive2 call.
     */
    private ArrayList<IMessageFilter> mFilters = new ArrayList<>();
    /**
     * Filled through putExtraMessages and cleared by reset. Within this class it is only exposed
     * through getExtraMessages.
     */
    private Map<String, Object> mExtraMessages = new HashMap<>();

    /**
     * When false, shouldDownloadH5 loads the page without checking or downloading the zip, and
     * shouldInterceptLoadRequest never serves cached files. Both init paths set it, and reset
     * restores it to true.
     */
    private boolean mUseCache;
    /**
     * Routing mode read by sendMessage and sendGroupMessage on every send, so changing it takes
     * effect on the next message. reset restores the cloud default.
     */
    private WebControlType mControlType = WebControlType.TYPE_CLOUD;

    /**
     * Pending bridge callbacks. Each one is stored when the page starts a native action and is
     * answered later by notifyActivityResult, notifyFingerPrintResult, backWxPayResult,
     * backAliPayResult or backScanQRCode. Only the latest request of each kind is held, so a
     * second request replaces the first callback.
     */
    private BridgeCallback mScanCallback;
    private BridgeCallback mFingerPrintCallback;
    private BridgeCallback mCtrlScanCallback;
    private BridgeCallback mWxPayCallback;
    private BridgeCallback mAliPayCallback;

    private WebHekrClientListener mHekrClientListener;
    private WebNetObservable mWebNetObservable;
    private WebLANListener mWebLANListener;
    private HekrXWalkView mXWalkView;

    /**
     * Fetched on the first version 1 playSound vibration and reused afterwards. The version 2
     * vibrate handler looks up its own Vibrator on every call.
     */
    private Vibrator mVibrator;

    /**
     * Passed to openScan and matched in notifyActivityResult, so only scan results carrying this
     * code reach mScanCallback.
     */
    private static final int SCAN_AUTH_REQUEST_CODE = 10001;

    /**
     * Set as the last step of initSet. It gates load (which only logs when false) and reload
     * (which throws when false). reset clears it.
     */
    private boolean hasInitialized;
    /**
     * Makes the first onLoadFinished push user info to the page once. It is cleared by reset and
     * by reload with a new bean, so the next finished load pushes again.
     */
    private boolean hasInitHekrUser;
    /**
     * True only when createXWalkView built the view. reset detaches and destroys only such views,
     * and leaves a caller-supplied view in place.
     */
    private boolean initByViewGroup;

    /**
     * Convenience form: no push message, cache enabled.
     */
    @Override
    public void initWithWeb(HekrWebInterface webInterface, View webView, HekrWebBean bean) {
        initWithWeb(webInterface, webView, bean, null, true);
    }

    /**
     * Same as the full form with the cache enabled.
     */
    @Override
    public void initWithWeb(HekrWebInterface webInterface, View webView, HekrWebBean bean,
                            String pushJsonMessage) {
        initWithWeb(webInterface, webView, bean, pushJsonMessage, true);
    }

    /**
     * Validation runs before the view is stored, so bad input throws before any listener is
     * registered. The cast cannot fail here because isInitLegal already threw for views that are
     * not HekrXWalkView.
     */
    @Override
    public void initWithWeb(HekrWebInterface webInterface, View webView, HekrWebBean bean,
                            String pushJsonMessage, boolean useCache) {
        isInitLegal(webInterface, null, webView, bean);

        setXWalkView((HekrXWalkView) webView);

        initSet(webInterface, bean, pushJsonMessage, useCache);
    }

    /**
     * Convenience form: no push message, cache enabled.
     */
    @Override
    public void init(HekrWebInterface webInterface, ViewGroup viewGroup, HekrWebBean bean) {
        init(webInterface, viewGroup, bean, null, true);
    }

    /**
     * Same as the full form with the cache enabled.
     */
    @Override
    public void init(HekrWebInterface webInterface, ViewGroup viewGroup, HekrWebBean bean,
                     String pushJsonMessage) {
        init(webInterface, viewGroup, bean, pushJsonMessage, true);
    }

    /**
     * Builds a new view from the interface's Context and adds it to viewGroup, then runs the
     * shared setup.
     */
    @Override
    public void init(HekrWebInterface webInterface, ViewGroup viewGroup, HekrWebBean bean,
                     String pushJsonMessage, boolean useCache) {
        isInitLegal(webInterface, viewGroup, null, bean);

        createXWalkView(webInterface.getContext(), viewGroup);

        initSet(webInterface, bean, pushJsonMessage, useCache);
    }

    /**
     * Throws NullPointerException for a null interface, Context or bean, or when neither container
     * is given, and IllegalArgumentException for a view of the wrong type. Missing bean fields are
     * only logged by checkBeanInfo and do not stop initialization.
     */
    private void isInitLegal(HekrWebInterface webInterface, ViewGroup viewGroup, View webView, HekrWebBean bean) {
        if (null == webInterface) {
            throw new NullPointerException("HekrWebInterface is not allowed to be null");
        }

        if (null == webInterface.getContext()) {
            throw new NullPointerException("Context is not allowed to be null");
        }

        if (null == bean) {
            throw new NullPointerException("HekrWebBean is not allowed to be null");
        }

        if (viewGroup == null && webView == null) {
            throw new NullPointerException("ViewGroup or View is not allowed to be null");
        }

        if (webView != null && !(webView instanceof HekrXWalkView)) {
            throw new IllegalArgumentException("WebView is not a instance of HekrXWalkView");
        }

        checkBeanInfo(bean);
    }

    /**
     * The new view fills its parent with MATCH_PARENT in both directions and is appended as the
     * parent's last child. initByViewGroup marks it as owned by this client, so reset will remove
     * and destroy it.
     */
    private void createXWalkView(Context context, ViewGroup viewGroup) {
        mXWalkView = new HekrXWalkView(context, this);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mXWalkView.setLayoutParams(layoutParams);

        viewGroup.addView(mXWalkView);

        initByViewGroup = true;
    }

    /**
     * A caller-supplied view is only referenced. Clearing initByViewGroup stops reset from
     * detaching or destroying it.
     */
    private void setXWalkView(HekrXWalkView webView) {
        mXWalkView = webView;
        initByViewGroup = false;
    }

    /**
     * The fields are stored before anything else because the later steps read them.
     * registerHandler2 ends with handleReceive2, which builds its filter from mWebBean. getHost
     * picks the client listener's host from the bean. setResourceInfo needs the bean's H5 URL.
     * hasInitialized is set only after all of this succeeds.
     */
    private void initSet(HekrWebInterface webInterface, HekrWebBean bean, String pushJsonMessage,
                         boolean useCache) {
        mWebInterface = webInterface;
        mWebBean = bean;
        mPushJsonMessage = pushJsonMessage;
        mUseCache = useCache;

        LogUtil.d(TAG, "HekrWebBean: " + mWebBean.toString());

        registerHandler1();
        registerHandler2();

        mHekrClientListener = new WebHekrClientListener();
        Hekr.getHekrClient().addHekrClientListener(mHekrClientListener, getHost());

        mWebNetObservable = new WebNetObservable();
        NetworkMonitor.getInstance().add(mWebNetObservable);

        mWebLANListener = new WebLANListener();
        Hekr.getHekrLANControl().addLANStatusChangeListener(mWebLANListener);

        setResourceInfo();

        hasInitialized = true;
    }

    /**
     * Only logs when the H5 URL, ctrlKey or ppk is empty; it never throws, so a bean with empty
     * fields still initializes.
     */
    private void checkBeanInfo(HekrWebBean bean) {
        if (TextUtils.isEmpty(bean.getH5Url())
                || TextUtils.isEmpty(bean.getCtrlKey())
                || TextUtils.isEmpty(bean.getPpk())) {
            LogUtil.e(TAG, "H5page、ctrlKey and ppk are not allowed to be null");
        }
    }

    @Override
    public void setWebActionListener(HekrWebActionListener listener) {
        mHekrWebActionListener = listener;
    }

    /**
     * The MD5 of the H5 URL names the cache directory; shouldDownloadH5 uses it to decide between
     * loading now and downloading first. Without init this call only logs.
     */
    @Override
    public void load() {
        if (mWebBean != null && hasInitialized) {
            String urlMD5 = UrlUtil.getUrlMD5(mWebBean.getH5Url());
            shouldDownloadH5(mWebBean.getH5Zip(), urlMD5);
        } else {
            LogUtil.e(TAG, "Please init XWalkWebClient first");
        }
    }

    /**
     * Quietly does nothing without a bean or a view, for example after reset. Nothing loads when
     * convertToUrl returns null.
     */
    private void loadPage() {
        if (mWebBean == null || mXWalkView == null) {
            return;
        }

        String url = HekrWebBeanUtil.convertToUrl(mWebBean, mPushJsonMessage, mRunVirtual);
        if (url != null) {
            // Adds a cache_random parameter of 32 random characters, so each load requests a
            // different URL. It is joined with '&', after the query string built by convertToUrl.
            url = url + "&cache_random=" + UrlUtil.getRandomString(32);
            mXWalkView.loadUrl(url);
        }
    }

    /**
     * Keeps the current bean and only replaces the push message.
     */
    @Override
    public void reload(String pushJsonMessage) {
        reload(null, pushJsonMessage);
    }

    /**
     * Swaps the bean and keeps the current push message.
     */
    @Override
    public void reload(HekrWebBean bean) {
        reload(bean, null);
    }

    /**
     * Throws when called before init. With a new bean, the old receive filters are withdrawn and
     * the client listener is moved from the old bean's host to the new one. hasInitHekrUser is
     * cleared so user info is pushed again, and a fresh device filter is registered. The resource
     * client is then rebuilt for the current URL and the whole load path runs again.
     */
    @Override
    public void reload(HekrWebBean bean, String pushJsonMessage) {
        if (!hasInitialized) {
            throw new NullPointerException("Please init XWalkWebClient first");
        }

        if (bean != null) {
            checkBeanInfo(bean);
            for (IMessageFilter filter : mFilters) {
                Hekr.getHekrClient().deceiveMessage(filter);
            }
            mFilters.clear();
            // Must run while mWebBean still holds the old bean, because getHost reads the bean's
            // host; removing it after the swap would target the new host.
            Hekr.getHekrClient().removeHekrClientListener(mHekrClientListener, getHost());
            mWebBean = bean;
            Hekr.getHekrClient().addHekrClientListener(mHekrClientListener, getHost());
            hasInitHekrUser = false;
            handleReceive2();
        }

        if (pushJsonMessage != null) {
            mPushJsonMessage = pushJsonMessage;
        }

        setResourceInfo();

        load();
    }

    /**
     * Reloads whatever the view currently shows. No download check is made and no URL is built, so
     * push message and bean changes are not applied.
     */
    @Override
    public void refresh() {
        if (mXWalkView != null) {
            mXWalkView.reload(XWalkView.RELOAD_NORMAL);
        }
    }

    /**
     * Builds a new resource client from the H5 URL with its last path component removed, plus the
     * URL's MD5. HekrXResourceClient uses both to map request URLs onto files in the cache
     * directory. A new UI client is installed as well. Without a view or bean nothing changes.
     */
    private void setResourceInfo() {
        if (mXWalkView == null || mWebBean == null) {
            return;
        }

        String url = mWebBean.getH5Url();
        String h5UrlWithoutLastPathComponent = UrlUtil.deletingLastPathComponent(url);
        String urlMD5 = UrlUtil.getUrlMD5(url);

        mXWalkView.setUserResourceClient(new HekrXResourceClient(mXWalkView, h5UrlWithoutLastPathComponent, urlMD5));
        mXWalkView.setUserUIClient(new HekrXUIClient(mXWalkView));
    }

    /**
     * Merges into the existing map, so keys from earlier calls stay unless overwritten. A null map
     * makes HashMap.putAll throw NullPointerException.
     */
    @Override
    public void putExtraMessages(Map<String, Object> extraMessages) {
        mExtraMessages.putAll(extraMessages);
    }

    @Override
    public Map<String, Object> getExtraMessages() {
        return mExtraMessages;
    }

    /**
     * Read only when load runs and when requests are intercepted, so it affects the next load and
     * later requests.
     */
    @Override
    public void useCache(boolean useCache) {
        mUseCache = useCache;
    }

    @Override
    public void setControlType(WebControlType type) {
        mControlType = type;
    }

    @Override
    public HekrWebBean getHekrWebBean() {
        return mWebBean;
    }

    @Override
    public boolean hasInitialized() {
        return hasInitialized;
    }

    /**
     * Read by loadPage when it builds the URL, so it takes effect on the next load or reload.
     */
    @Override
    public void setRunVirtual(boolean isVirtual) {
        mRunVirtual = isVirtual;
    }

    @Override
    public boolean getRunVirtual() {
        return mRunVirtual;
    }

    /**
     * Only notifies the action listener. The views themselves are not touched here.
     */
    private void removeAllWebView() {
        if (mHekrWebActionListener != null) {
            mHekrWebActionListener.onAllPageClosed();
        }
    }

    /**
     * Registers the version 1 handlers by name. Most of them return early when the page passes no
     * callback, so a call without one has no effect.
     */
    private void registerHandler1() {
        if (mXWalkView == null) {
            return;
        }

        // Replies {"obj":{"uid":...,"access_token":...}} with the current SDK user's values. This
        // is the same shape that initHekrUser pushes on the first page load.
        mXWalkView.registerHandler1("currentUser", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                if (callback == null) {
                    return;
                }

                JSONObject json = new JSONObject();
                JSONObject objChild = new JSONObject();
                try {
                    objChild.put("uid", Hekr.getHekrUser().getUserId());
                    objChild.put("access_token", Hekr.getHekrUser().getToken());
                    json.put("obj", objChild);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                callback.callback(json);
            }
        });

        mXWalkView.registerHandler1("getDevices", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {

            }
        });

        mXWalkView.registerHandler1("login", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                handleLogin(obj, callback);
            }
        });

        mXWalkView.registerHandler1("log", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {

            }
        });

        // Starts logout with no callback and replies {} at once, without waiting for the logout to
        // finish.
        mXWalkView.registerHandler1("logout", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                if (callback == null) {
                    return;
                }

                Hekr.getHekrUser().logout(null);
                callback.callback(new JSONObject());
            }
        });

        // A callback is required even though none is sent back. The host's onFinish performs the
        // close.
        mXWalkView.registerHandler1("close", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                if (callback == null) {
                    return;
                }

                LogUtil.d(TAG, "Js close WebView");
                if (mWebInterface != null) {
                    mWebInterface.onFinish();
                }
            }
        });

        // Logs any parameters, has the action listener close all pages through removeAllWebView,
        // and then replies with an empty object.
        mXWalkView.registerHandler1("closeAll", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                if (callback == null) {
                    return;
                }

                if (obj != null && !TextUtils.isEmpty(obj.toString())) {
                    LogUtil.d(TAG, "Close all, params: " + obj.toString());
                }

                removeAllWebView();
                LogUtil.d(TAG, "Js close all WebView");

                callback.callback(new JSONObject());
            }
        });

        mXWalkView.registerHandler1("playSound", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                handlePlaySound(obj, callback);
            }
        });

        // Opens the scanner with SCAN_AUTH_REQUEST_CODE and stores the callback, which
        // notifyActivityResult answers with {"code": result}. The callback is stored even when no
        // listener is set, and then it is never answered.
        mXWalkView.registerHandler1("qrScan", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                if (callback == null || mWebInterface.getContext() == null) {
                    return;
                }

                if (mHekrWebActionListener != null) {
                    mHekrWebActionListener.openScan(SCAN_AUTH_REQUEST_CODE);
                }

                mScanCallback = callback;
            }
        });

        // Only stores the callback. notifyFingerPrintResult answers it later with a plain boolean.
        mXWalkView.registerHandler1("touchIDAuth", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                if (callback == null) {
                    return;
                }

                mFingerPrintCallback = callback;
            }
        });

        // Replies {"obj": n}, where n comes from MessageCounter.increaseCount, so each call gets
        // the next counter value.
        mXWalkView.registerHandler1("msgId", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                if (callback == null) {
                    return;
                }

                JSONObject json = new JSONObject();
                try {
                    json.put("obj", MessageCounter.increaseCount());
                    callback.callback(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        mXWalkView.registerHandler1("send", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                handleSend1(obj, callback);
            }
        });

        mXWalkView.registerHandler1("recv", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                handleReceive1(obj, callback);
            }
        });

        // Sends the payload straight back to the page through onNotify. The reply is only logged,
        // and the caller's own callback is never answered.
        mXWalkView.registerHandler1("notify", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                if (callback == null) {
                    return;
                }

                mXWalkView.callHandler1("onNotify", obj, new BridgeCallback() {
                    @Override
                    public void callback(Object data) {
                        LogUtil.d(TAG, "Js notify data: " + data.toString());
                    }
                });
            }
        });

        mXWalkView.registerHandler1("share", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {

            }
        });

        mXWalkView.registerHandler1("bodyUpdate", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                handleBodyUpdate(obj, callback);
            }
        });

        // Replies {"OnLocalControlFlag": flag}. flag is true only when the cloud client is offline
        // for this host and LAN control is enabled. For example, online cloud with LAN enabled
        // gives false, and offline cloud with LAN enabled gives true.
        mXWalkView.registerHandler1("IsLocalControlEnable", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                if (callback == null) {
                    return;
                }

                JSONObject resultJson = new JSONObject();
                boolean flag = false;

                if (!Hekr.getHekrClient().isOnline(getHost())
                        && Hekr.getHekrLANControl().isLANControlEnabled()) {
                    flag = true;
                }
                try {
                    resultJson.put("OnLocalControlFlag", flag);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                callback.callback(resultJson);
            }
        });

        mXWalkView.registerHandler1("open", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                handleOpenUrl1(obj, callback);
            }
        });
    }

    /**
     * Registers the version 2 handlers. It ends with handleReceive2, so device events for the bean
     * are forwarded to the page as soon as setup completes, without any request from the page.
     */
    private void registerHandler2() {
        if (mXWalkView == null) {
            return;
        }

        mXWalkView.registerHandler2("send", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                handleSend2(obj, callback);
            }
        });

        // Non-string and empty payloads are ignored. The string key is handed to takePhoto, and
        // notifyPhoto later sends the image back under the same key.
        mXWalkView.registerHandler2("photo", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                if (obj == null || TextUtils.isEmpty(obj.toString())) {
                    return;
                }

                if (obj instanceof String) {
                    String key = (String) obj;
                    if (mHekrWebActionListener != null) {
                        mHekrWebActionListener.takePhoto(key);
                    }
                }
            }
        });

        mXWalkView.registerHandler2("close", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 close WebView");
                if (mWebInterface != null) {
                    mWebInterface.onFinish();
                }
            }
        });

        // The payload must be a string of milliseconds, such as "200". A non-numeric string is
        // caught and logged, and other payload types are ignored.
        mXWalkView.registerHandler2("vibrate", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 vibrate");
                if (obj instanceof String) {
                    try {
                        int time = Integer.parseInt((String) obj);
                        Vibrator vibrator = (Vibrator) mWebInterface.getContext()
                                .getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null) {
                            vibrator.vibrate(time);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // setBackgroundColor accepts only '#' strings of 7 or 9 characters. Anything else is
        // logged and dropped.
        mXWalkView.registerHandler2("color", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 color");
                if (obj instanceof String) {
                    String color = (String) obj;
                    setBackgroundColor(color);
                }
            }
        });

        // Requires both "url" and "system" in the object; a missing key throws JSONException,
        // which is logged. With system false the URL is only logged in handleOpenUrl2.
        mXWalkView.registerHandler2("open", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 open url");
                if (obj instanceof JSONObject) {
                    JSONObject json = (JSONObject) obj;
                    try {
                        String url = json.getString("url");
                        boolean system = json.getBoolean("system");
                        handleOpenUrl2(url, system);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Passes a string URL to onJumpNative for the host to handle. Other payload types are
        // ignored.
        mXWalkView.registerHandler2("jump", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 jump through url");
                if (obj instanceof String) {
                    String url = (String) obj;
                    if (mHekrWebActionListener != null) {
                        mHekrWebActionListener.onJumpNative(url);
                    }
                }
            }
        });

        // Requires a string "action" and an object "data". Any failure, including a missing key,
        // is caught and logged, and the listener is not called.
        mXWalkView.registerHandler2("openPage", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 openPage" + obj);
                if (obj instanceof JSONObject) {
                    JSONObject json = (JSONObject) obj;
                    try {
                        String action = json.getString("action");
                        JSONObject data = json.getJSONObject("data");
                        if (mHekrWebActionListener != null) {
                            mHekrWebActionListener.openPage(action, data);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mXWalkView.registerHandler2("screenShot", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 screenShot" + obj);
                if (mHekrWebActionListener != null) {
                    mHekrWebActionListener.screenShot();
                }
            }
        });

        // Unlike "open", this always uses the system browser and only needs "url".
        mXWalkView.registerHandler2("openURL", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 open url");
                if (obj instanceof JSONObject) {
                    JSONObject json = (JSONObject) obj;
                    try {
                        String url = json.getString("url");
                        handleOpenUrl2(url, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Reads "key" and the string "data". The callback is stored only when a listener exists,
        // and backAliPayResult answers it with key, resultInfo and resultStatus.
        mXWalkView.registerHandler2("aliPay", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 aliPay");
                if (obj instanceof JSONObject) {
                    JSONObject json = (JSONObject) obj;
                    try {
                        String key = json.getString("key");
                        String orderInfo = json.getString("data");
                        if (mHekrWebActionListener != null) {
                            mHekrWebActionListener.aliPay(key, orderInfo);
                            mAliPayCallback = callback;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // "data" must be an object; it is passed on serialized as a string. backWxPayResult
        // answers the stored callback with key, desc and code.
        mXWalkView.registerHandler2("wxPay", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 wxPay");
                if (obj instanceof JSONObject) {
                    JSONObject json = (JSONObject) obj;
                    try {
                        String key = json.getString("key");
                        JSONObject data = json.getJSONObject("data");
                        if (mHekrWebActionListener != null) {
                            mHekrWebActionListener.wxPay(key, data.toString());
                            mWxPayCallback = callback;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Separate from the version 1 qrScan: this one goes through scanQRCode with a key, and
        // backScanQRCode answers with {"key","qrcode"} rather than through notifyActivityResult.
        mXWalkView.registerHandler2("scanQRCode", new BridgeHandler() {
            @Override
            public void handle(Object obj, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 scanQRCode");
                if (obj instanceof JSONObject) {
                    JSONObject json = (JSONObject) obj;
                    try {
                        String key = json.getString("key");
                        if (mHekrWebActionListener != null) {
                            mHekrWebActionListener.scanQRCode(key);
                            mCtrlScanCallback = callback;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        handleReceive2();
    }

    private void unregisterHandler1() {
        if (mXWalkView != null) {
            mXWalkView.unregisterHandler1();
        }
    }

    private void unregisterHandler2() {
        if (mXWalkView != null) {
            mXWalkView.unregisterHandler2();
        }
    }

    /**
     * Sends notifyUser as a JSON string. putOpt leaves out a null token or uid, so a signed-out
     * user yields an object that may hold only "name".
     */
    private void initHekrUser2() {
        if (mXWalkView == null) {
            return;
        }

        String token = Hekr.getHekrUser().getToken();
        String uid = Hekr.getHekrUser().getUserId();
        try {
            JSONObject dataJson = new JSONObject();
            dataJson.putOpt("token", token);
            dataJson.putOpt("uid", uid);
            dataJson.putOpt("name", "");

            mXWalkView.callHandler2("notifyUser", dataJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same {"obj":{uid,access_token}} payload as the currentUser handler and pushes it
     * through both protocols with userChange.
     */
    private void initHekrUser() {
        JSONObject userJson = new JSONObject();
        JSONObject objChild = new JSONObject();
        try {
            objChild.put("uid", Hekr.getHekrUser().getUserId());
            objChild.put("access_token", Hekr.getHekrUser().getToken());
            userJson.put("obj", objChild);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        userChange(userJson);
    }

    /**
     * Version 1 receives onUserChange with a reply that is ignored; version 2 receives "user" with
     * the same object.
     */
    private void userChange(JSONObject userJson) {
        if (mXWalkView != null) {
            mXWalkView.callHandler1("onUserChange", userJson, new BridgeCallback() {
                @Override
                public void callback(Object data) {
                }
            });

            mXWalkView.callHandler2("user", userJson);
        } else {
            LogUtil.d(TAG, "updateUser->onUserChange, bridge is null!");
        }
    }

    /**
     * Answers the stored aliPay callback. Without a stored callback the result is dropped.
     */
    @Override
    public void backAliPayResult(String key, String resultInfo, String resultStatus) {
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("key", key);
            dataJson.put("resultInfo", resultInfo);
            dataJson.put("resultStatus", resultStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mAliPayCallback != null) {
            mAliPayCallback.callback(dataJson);
        }
    }

    /**
     * Answers the stored scanQRCode callback with the key and the scanned text.
     */
    @Override
    public void backScanQRCode(String key, String result) {
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("key", key);
            dataJson.put("qrcode", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mCtrlScanCallback != null) {
            mCtrlScanCallback.callback(dataJson);
        }
    }

    /**
     * Answers the stored wxPay callback with the key, desc and code.
     */
    @Override
    public void backWxPayResult(String key, String desc, int code) {
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("key", key);
            dataJson.put("desc", desc);
            dataJson.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mWxPayCallback != null) {
            mWxPayCallback.callback(dataJson);
        }
    }

    /**
     * Only this client's scan request code with RESULT_OK and non-null extras produces a reply,
     * {"code": extras "result"}. Cancelled or failed scans send nothing, so the page's callback
     * stays unanswered.
     */
    @Override
    public void notifyActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SCAN_AUTH_REQUEST_CODE && mXWalkView != null) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    String result = bundle.getString("result");
                    JSONObject dataJson = new JSONObject();
                    try {
                        dataJson.put("code", result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LogUtil.d(TAG, "Scan: " + dataJson.toString());
                    if (mScanCallback != null) {
                        mScanCallback.callback(dataJson);
                    }
                }
            }
        }
    }

    /**
     * Passes the raw boolean, not a JSON object, to the stored touchIDAuth callback.
     */
    @Override
    public void notifyFingerPrintResult(boolean success) {
        if (mFingerPrintCallback != null) {
            mFingerPrintCallback.callback(success);
        }
    }

    /**
     * Gives the page the first chance to handle Back. The script calls Hekr.back or Matrix.back
     * when defined and returns true. The result arrives as text, and Boolean.parseBoolean is true
     * only for "true" in any letter case. Any other result, including null, calls onFinish so the
     * host closes the page.
     */
    @Override
    public void notifyBackPressed() {
        LogUtil.d(TAG,"--notifyBackPressed--");
        if (mXWalkView != null) {
            String script = "(function () {\n" +
                    "    if (Hekr && Hekr.back) {\n" +
                    "        console.log('on back');\n" +
                    "        Hekr.back();\n" +
                    "        return true;\n" +
                    "    } else if (Matrix && Matrix.back) {\n" +
                    "        console.log('on back');\n" +
                    "        Matrix.back();\n" +
                    "        return true;\n" +
                    "    }\n" +
                    "    return false;\n" +
                    "})()";
            mXWalkView.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    boolean flag = Boolean.parseBoolean(value);
                    if (!flag && mWebInterface != null) {
                        mWebInterface.onFinish();
                    }
                }
            });
        }
    }

    /**
     * Sends {"key","image"} to notifyPhoto as a JSON string, pairing the image with the key given
     * to the photo handler.
     */
    @Override
    public void notifyPhoto(String key, String imageBase64) {
        if (mXWalkView != null) {
            JSONObject dataJson = new JSONObject();
            try {
                dataJson.put("key", key);
                dataJson.put("image", imageBase64);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogUtil.d(TAG, "BackPhoto: " + dataJson.toString());
            mXWalkView.callHandler2("notifyPhoto", dataJson.toString());
        }
    }

    /**
     * Undoes initSet. It withdraws all receive filters, unregisters both handler sets, and removes
     * the client, network and LAN listeners, then clears per-page state back to defaults. A view
     * this client created is detached and destroyed; a caller's view is kept but loses its
     * handlers. hasInitialized is cleared last, so load and reload need a new init.
     */
    @Override
    public void reset() {
        for (IMessageFilter filter : mFilters) {
            Hekr.getHekrClient().deceiveMessage(filter);
        }

        unregisterHandler1();
        unregisterHandler2();

        if (mHekrClientListener != null) {
            Hekr.getHekrClient().removeHekrClientListener(mHekrClientListener, getHost());
        }

        if (mWebNetObservable != null) {
            NetworkMonitor.getInstance().remove(mWebNetObservable);
        }

        if (mWebLANListener != null) {
            Hekr.getHekrLANControl().removeLANStatusChangeListener(mWebLANListener);
        }

        mHekrWebActionListener = null;

        mWebInterface = null;
        mWebBean = null;
        mPushJsonMessage = null;

        mUseCache = true;
        mExtraMessages.clear();

        hasInitHekrUser = false;

        mScanCallback = null;
        mFingerPrintCallback = null;

        mControlType = WebControlType.TYPE_CLOUD;
        mRunVirtual = false;

        // Detaching from the parent must come before onDestroy so the destroyed view does not stay
        // in the layout.
        if (mXWalkView != null
                && mXWalkView.getParent() instanceof ViewGroup
                && initByViewGroup) {
            ((ViewGroup) mXWalkView.getParent()).removeView(mXWalkView);
        }

        if (mXWalkView != null && initByViewGroup) {
            mXWalkView.removeAllViews();
            mXWalkView.onDestroy();
            mXWalkView = null;
        }

        hasInitialized = false;
    }

    /**
     * Identical to reset apart from the log line.
     */
    @Override
    public void destroy() {
        LogUtil.d(TAG, "Destroy XWalkWebClient");
        reset();
    }

    @Override
    public View getWebView() {
        return mXWalkView;
    }

    /**
     * With the cache off, the page loads directly. With the cache on, an existing cache directory
     * loads at once. Otherwise a value ending in ".zip" is URL-decoded and downloaded into that
     * directory, and the page loads on success and on failure alike. Any other zip value,
     * including empty, loads without a cache. For example, cache on, no directory and "a%20b.zip"
     * downloads "a b.zip" and then loads.
     */
    private void shouldDownloadH5(String h5Zip, String urlMD5) {
        if (!mUseCache) {
            loadPage();
            return;
        }

        File resourceDirectory = getResourceDirectory(urlMD5);
        if (resourceDirectory.exists() && resourceDirectory.isDirectory()) {
            LogUtil.d(TAG, "Resource directory already exists: " + resourceDirectory);
            loadPage();
        } else if (!TextUtils.isEmpty(h5Zip) && h5Zip.endsWith(".zip")) {
            LogUtil.d(TAG, "Start downloading H5 zip: " + h5Zip);

            try {
                h5Zip = URLDecoder.decode(h5Zip, "utf-8");

                DownLoadH5 downLoadH5 = new DownLoadH5(HekrSDK.getContext());
                downLoadH5.setDownloadCallback(new DownLoadH5.DownloadCallback() {
                    @Override
                    public void success() {
                        LogUtil.e(TAG, "Download H5 file success!");
                        loadPage();
                    }

                    @Override
                    public void fail() {
                        LogUtil.e(TAG, "Download H5 file fail!");
                        loadPage();
                    }
                });
                downLoadH5.startDownLoadH5(h5Zip, urlMD5);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            loadPage();
        }
    }

    /**
     * The cache directory is the MD5 name inside FileUtil's HTML source directory. It is only
     * built here, not created.
     */
    private File getResourceDirectory(String h5UrlMD5) {
        String sourceDirectory = FileUtil.getHtmlSourceDirectory(mWebInterface.getContext());
        File file = new File(sourceDirectory, h5UrlMD5);
        LogUtil.d(TAG, "ResourceDirectory: " + file);
        return file;
    }

    /**
     * Expects {"tid","command","raw"}. The command is read as a string and parsed into a new
     * object. When raw is false its msgId is removed before sending. Failures reply through the
     * two-argument callbackErrorMessage, so version 1 error replies are not wrapped in "obj".
     */
    private void handleSend1(Object obj, BridgeCallback callback) {
        if (callback == null || obj == null) {
            LogUtil.d(TAG, "Data is null or bridge is null");
            callbackErrorMessage(callback, "Data is null or bridge is null");
            return;
        }

        LogUtil.d(TAG, "Js1 send message: " + obj.toString());

        try {
            JSONObject json = new JSONObject(obj.toString());
            if (!json.has("tid") || !json.has("command") || !json.has("raw")) {
                LogUtil.d(TAG, "Data from Js does not contains tid or command or raw");
                callbackErrorMessage(callback, "Data from Js does not contains tid or command or raw");
                return;
            }

            String tid = json.getString("tid");
            // getBoolean throws JSONException when "raw" is not a boolean, and the outer catch
            // then replies "Json error".
            Boolean isRaw = json.getBoolean("raw");

            JSONObject commandJson = new JSONObject(json.getString("command"));

            if (!isRaw) {
                commandJson.remove("msgId");
            }

            sendMessage(tid, commandJson, callback, JS_VERSION_1);
        } catch (JSONException e) {
            e.printStackTrace();
            callbackErrorMessage(callback, "Json error");
        }
    }

    /**
     * Expects {"action","params","msgId"}. "appGroupSend" goes through group routing. Every other
     * action, including "appSend", must carry a non-empty devTid or subDevTid in params. The whole
     * request, not only params, is sent, and devTid wins when both are present. For example,
     * params {"subDevTid":"s1"} routes with tid "s1".
     */
    private void handleSend2(Object obj, BridgeCallback callback) {
        if (callback == null || obj == null) {
            LogUtil.d(TAG, "Data is null or bridge is null");
            callbackErrorMessage(callback, "Data is null or bridge is null");
            return;
        }

        LogUtil.d(TAG, "Js2 send message: " + obj.toString());

        try {
            JSONObject json = new JSONObject(obj.toString());
            if (!json.has("action") || !json.has("params") || !json.has("msgId")) {
                LogUtil.d(TAG, "Data from Js does not contains msgId or action or params");
                callbackErrorMessage(callback, "Data from Js does not contains msgId or action or params");
                return;
            }

            String action = json.getString("action");
            if (TextUtils.equals(action, "appSend")) {
                JSONObject paramsJson = json.getJSONObject("params");
                if (!paramsJson.has("devTid") && !paramsJson.has("subDevTid")) {
                    LogUtil.d(TAG, "Data from Js does not contains devTid");
                    callbackErrorMessage(callback, "Data from Js does not contains devTid");
                    return;
                }

                String devTid = null, subDevTid = null;
                if (paramsJson.has("devTid")) {
                    devTid = paramsJson.getString("devTid");
                }
                if (paramsJson.has("subDevTid")) {
                    subDevTid = paramsJson.getString("subDevTid");
                }

                if (TextUtils.isEmpty(devTid) && TextUtils.isEmpty(subDevTid)) {
                    LogUtil.d(TAG, "DevTid and SunDevTid is invalid");
                    callbackErrorMessage(callback, "DevTid and SunDevTid is invalid");
                    return;
                }

                sendMessage(TextUtils.isEmpty(devTid) ? subDevTid : devTid, json, callback, JS_VERSION_2);

            } else if (TextUtils.equals(action, "appGroupSend")) {
                sendGroupMessage(json, callback, JS_VERSION_2);

            } else {
                JSONObject paramsJson = json.getJSONObject("params");
                if (!paramsJson.has("devTid") && !paramsJson.has("subDevTid")) {
                    LogUtil.d(TAG, "Data from Js does not contains devTid");
                    callbackErrorMessage(callback, "Data from Js does not contains devTid");
                    return;
                }

                String devTid = null, subDevTid = null;
                if (paramsJson.has("devTid")) {
                    devTid = paramsJson.getString("devTid");
                }
                if (paramsJson.has("subDevTid")) {
                    subDevTid = paramsJson.getString("subDevTid");
                }

                if (TextUtils.isEmpty(devTid) && TextUtils.isEmpty(subDevTid)) {
                    LogUtil.d(TAG, "DevTid and SunDevTid is invalid");
                    callbackErrorMessage(callback, "DevTid and SunDevTid is invalid");
                    return;
                }

                sendMessage(TextUtils.isEmpty(devTid) ? subDevTid : devTid, json, callback, JS_VERSION_2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callbackErrorMessage(callback, "Json error");
        }
    }

    /**
     * Picks the transport from mControlType. tid matters only for the LAN route, where it selects
     * the device client; the cloud route sends to getHost(). When no route is available, the
     * caller receives an unwrapped error object.
     */
    private void sendMessage(final String tid, final JSONObject jsonObject,
                             final BridgeCallback callback, final int version) {
        // Cloud when the client is online for this host, otherwise LAN when enabled.
        if (mControlType == WebControlType.TYPE_CLOUD_OTHERWISE_LAN) {
            if (Hekr.getHekrClient().isOnline(getHost())) {
                sendToCloud(tid, jsonObject, callback, version);
            } else if (Hekr.getHekrLANControl().isLANControlEnabled()) {
                sendToLAN(tid, jsonObject, callback, version);
            } else {
                LogUtil.d(TAG, "Web socket and LAN socket are either not available");
                callbackErrorMessage(callback, "Web socket and LAN socket are either not available");
            }
        } else if (mControlType == WebControlType.TYPE_LAN_OTHERWISE_CLOUD) {
            if (Hekr.getHekrLANControl().isLANControlEnabled()) {
                sendToLAN(tid, jsonObject, callback, version);
            } else if (Hekr.getHekrClient().isOnline(getHost())) {
                sendToCloud(tid, jsonObject, callback, version);
            } else {
                LogUtil.d(TAG, "Web socket and LAN socket are either not available");
                callbackErrorMessage(callback, "Web socket and LAN socket are either not available");
            }
        } else if (mControlType == WebControlType.TYPE_LAN_IF_ONLINE_OTHERWISE_CLOUD) {
            if (Hekr.getHekrLANControl().isLANControlEnabled() &&
                    Hekr.getHekrLANControl().getDeviceClient(tid) != null &&
                    Hekr.getHekrLANControl().getDeviceClient(tid).isOnline()) {
                sendToLAN(tid, jsonObject, callback, version);
            } else if (Hekr.getHekrClient().isOnline(getHost())) {
                sendToCloud(tid, jsonObject, callback, version);
            } else {
                LogUtil.d(TAG, "Web socket and LAN socket are either not available");
                callbackErrorMessage(callback, "Web socket and LAN socket are either not available");
            }
        } else if (mControlType == WebControlType.TYPE_CLOUD) {
            sendToCloud(tid, jsonObject, callback, version);
        } else if (mControlType == WebControlType.TYPE_LAN) {
            sendToLAN(tid, jsonObject, callback, version);
        } else {
            LogUtil.d(TAG, "Web socket and LAN socket are either not available");
            callbackErrorMessage(callback, "Web socket and LAN socket are either not available");
        }
    }

    /**
     * Group messages are never sent over the LAN. Cloud-first mode fails when the cloud is down,
     * LAN-first modes log and fall back to the cloud, and pure LAN mode always replies with an
     * error.
     */
    private void sendGroupMessage(JSONObject jsonObject, BridgeCallback callback, int version) {
        if (mControlType == WebControlType.TYPE_CLOUD_OTHERWISE_LAN) {
            if (Hekr.getHekrClient().isOnline(getHost())) {
                sendGroupToCloud(jsonObject, callback, version);
            } else if (Hekr.getHekrLANControl().isLANControlEnabled()) {
                LogUtil.e(TAG, "Group is not supported in LAN Control");
                callbackErrorMessage(callback, "Group is not support in LAN Control");
            } else {
                LogUtil.d(TAG, "Web socket and LAN socket are either not available");
                callbackErrorMessage(callback, "Web socket and LAN socket are either not available");
            }

        } else if (mControlType == WebControlType.TYPE_LAN_OTHERWISE_CLOUD ||
                mControlType == WebControlType.TYPE_LAN_IF_ONLINE_OTHERWISE_CLOUD) {
            if (Hekr.getHekrLANControl().isLANControlEnabled()) {
                LogUtil.e(TAG, "Group is not supported in LAN Control. The message will be send by cloud");
            }

            if (Hekr.getHekrClient().isOnline(getHost())) {
                sendGroupToCloud(jsonObject, callback, version);
            } else {
                LogUtil.d(TAG, "Web socket and LAN socket are either not available");
                callbackErrorMessage(callback, "Web socket and LAN socket are either not available");
            }

        } else if (mControlType == WebControlType.TYPE_CLOUD) {
            sendGroupToCloud(jsonObject, callback, version);

        } else if (mControlType == WebControlType.TYPE_LAN) {
            if (Hekr.getHekrLANControl().isLANControlEnabled()) {
                LogUtil.e(TAG, "Group is not support in LAN Control");
                callbackErrorMessage(callback, "Group is not support in LAN Control");
            } else {
                LogUtil.d(TAG, "Web socket and LAN socket are either not available");
                callbackErrorMessage(callback, "Web socket and LAN socket are either not available");
            }
        } else {
            LogUtil.d(TAG, "Web socket and LAN socket are either not available");
            callbackErrorMessage(callback, "Web socket and LAN socket are either not available");
        }
    }

    /**
     * Maps cloud results to bridge replies: data through sendBackToJs, a timeout as
     * {"error":"timeout"}, and errors through the versioned callbackErrorMessage. tid is not used.
     */
    private void sendToCloud(String tid, JSONObject jsonObject,
                             final BridgeCallback callback, final int version) {
        Hekr.getHekrClient().sendMessage(jsonObject, new HekrMsgCallback() {
            @Override
            public void onReceived(String data) {
                LogUtil.d(TAG, "Message send back from Cloud: " + data);
                sendBackToJs(data, callback, version);
            }

            @Override
            public void onTimeout() {
                callbackTimeoutMessage(callback);
            }

            @Override
            public void onError(int code, String message) {
                callbackErrorMessage(callback, message, version);
            }
        }, getHost());
    }

    /**
     * Sends through the LAN device client for tid and maps its results the same way as
     * sendToCloud. When no client exists the caller gets an unwrapped error right away.
     */
    private void sendToLAN(String tid, JSONObject jsonObject,
                           final BridgeCallback callback, final int version) {
        IHekrDeviceClient deviceClient = Hekr.getHekrLANControl().getDeviceClient(tid);

        if (deviceClient != null) {
            deviceClient.sendMessage(jsonObject, new HekrMsgCallback() {
                @Override
                public void onReceived(String data) {
                    LogUtil.d(TAG, "Message send back from LAN: " + data);
                    sendBackToJs(data, callback, version);
                }

                @Override
                public void onTimeout() {
                    callbackTimeoutMessage(callback);
                }

                @Override
                public void onError(int code, String message) {
                    callbackErrorMessage(callback, message, version);
                }
            });
        } else {
            LogUtil.e(TAG, "No LAN device connected!");
            callbackErrorMessage(callback, "No LAN device connected!");
        }
    }

    /**
     * Sends the same message once per distinct connect host of the group's devices, so one
     * callback may be answered several times. For example, three devices on two hosts give two
     * sends and up to two replies. A bean without group info gets an error reply.
     */
    private void sendGroupToCloud(JSONObject jsonObject,
                                  final BridgeCallback callback, final int version) {
        if (mWebBean == null || mWebBean.getDevicesInGroup() == null) {
            callbackErrorMessage(callback, "No group info", version);
            return;
        }

        List<DeviceInfoInGroupBean> beans = mWebBean.getDevicesInGroup();
        Set<String> hosts = new HashSet<>();
        for (DeviceInfoInGroupBean bean : beans) {
            hosts.add(bean.getConnectHost());
        }

        for (String host : hosts) {
            Hekr.getHekrClient().sendMessage(jsonObject, new HekrMsgCallback() {
                @Override
                public void onReceived(String data) {
                    LogUtil.d(TAG, "Message send back from Cloud: " + data);
                    sendBackToJs(data, callback, version);
                }

                @Override
                public void onTimeout() {
                    callbackTimeoutMessage(callback);
                }

                @Override
                public void onError(int code, String message) {
                    callbackErrorMessage(callback, message, version);
                }
            }, host);
        }
    }

    /**
     * Version 1 replies are wrapped as {"obj": data}, and version 2 replies pass the parsed object
     * through. Data that is not a JSON object fails to parse and is only logged, and nothing is
     * sent once the view is gone.
     */
    private void sendBackToJs(String data, BridgeCallback callback, final int version) {
        if (mXWalkView == null) {
            return;
        }

        try {
            if (version == JS_VERSION_1) {
                JSONObject json = new JSONObject();
                json.put("obj", new JSONObject(data));
                if (callback != null) {
                    callback.callback(json);
                }
            } else if (version == JS_VERSION_2) {
                JSONObject json = new JSONObject(data);
                if (callback != null) {
                    callback.callback(json);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both protocol versions get the same unwrapped {"error":"timeout"}.
     */
    private void callbackTimeoutMessage(BridgeCallback callback) {
        if (mXWalkView == null) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("error", "timeout");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (callback != null) {
            callback.callback(json);
        }
    }

    /**
     * Replies that are already a JSON object pass through as they are. A JSON array is dropped
     * without a reply, and any other text is wrapped as {"error": message}. For example, with
     * version 1 and message "500", the tokenizer yields a number, giving {"error":"500"}, which is
     * wrapped as {"obj":{"error":"500"}}. Text that starts like an object but fails to parse is
     * only logged.
     */
    private void callbackErrorMessage(BridgeCallback callback, String message, int version) {
        if (mXWalkView == null) {
            return;
        }

        JSONObject json = null;
        try {
            Object data = new JSONTokener(message).nextValue();
            if (data instanceof JSONObject) {
                json = new JSONObject(message);
            } else if (data instanceof JSONArray) {
                LogUtil.d(TAG, "JsonArray, no callback");
            } else {
                json = new JSONObject();
                json.put("error", message);
            }

            if (callback != null && json != null) {
                if (version == JS_VERSION_1) {
                    JSONObject errorJson = new JSONObject();
                    errorJson.put("obj", json);
                    callback.callback(errorJson);
                } else if (version == JS_VERSION_2) {
                    callback.callback(json);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same classification as the versioned overload, but never wrapped in "obj". This is the reply
     * shape used for validation and routing errors under both protocols.
     */
    private void callbackErrorMessage(BridgeCallback callback, String message) {
        if (mXWalkView == null) {
            return;
        }

        JSONObject json = null;
        try {
            Object data = new JSONTokener(message).nextValue();
            if (data instanceof JSONObject) {
                json = new JSONObject(message);
            } else if (data instanceof JSONArray) {
                LogUtil.d(TAG, "JsonArray, no callback");
            } else {
                json = new JSONObject();
                json.put("error", message);
            }

            if (callback != null && json != null) {
                callback.callback(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects {"funcId","filter"}. The filter is kept in mFilters and registered with the SDK, so
     * matches go on arriving until reset or reload. Each match is delivered twice with the same
     * payload, {"funcId","obj"}: once through the stored callback, which may fire many times, and
     * once through the page's onRecv handler.
     */
    private void handleReceive1(Object obj, final BridgeCallback callback) {
        if (mXWalkView == null) {
            return;
        }

        if (callback == null || obj == null || TextUtils.isEmpty(obj.toString())) {
            return;
        }

        LogUtil.d(TAG, "Js1 wants to receive data: " + obj.toString());

        try {
            JSONObject json = new JSONObject(obj.toString());
            final String funcId = json.getString("funcId");
            JSONObject filterJson = json.getJSONObject("filter");
            MessageFilter filter = new MessageFilter(filterJson);
            mFilters.add(filter);
            Hekr.getHekrClient().receiveMessage(filter, new HekrMsgCallback() {
                @Override
                public void onReceived(String data) {
                    JSONObject json = new JSONObject();
                    try {
                        LogUtil.d(TAG, "Device or cloud send data to html: " + data + " ID:" + funcId);
                        json.put("funcId", funcId);
                        json.put("obj", new JSONObject(data));
                        callback.callback(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (mXWalkView != null) {
                        mXWalkView.callHandler1("onRecv", json, new BridgeCallback() {
                            @Override
                            public void callback(Object data) {
                            }
                        });
                    }
                }

                @Override
                public void onTimeout() {

                }

                @Override
                public void onError(int code, String message) {
                    LogUtil.d(TAG, "Receive Error: " + message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the version 2 event subscription and forwards each matching message as a raw
     * string to notifyDevEvent. When the bean's params have group set to "true", everything
     * passes. Otherwise the filter matches the bean's devTid, plus subDevTid for sub-devices. The
     * group value is cast to CharSequence, so it must be a string-like object.
     */
    private void handleReceive2() {
        if (mXWalkView == null) {
            return;
        }

        try {
            if (mWebBean != null) {
                IMessageFilter filter;
                if (mWebBean.getParams() != null &&
                        mWebBean.getParams().get("group") != null &&
                        TextUtils.equals((CharSequence) mWebBean.getParams().get("group"), "true")) {
                    LogUtil.d(TAG, "Js2 wants to receive data: no filter");

                    filter = new IMessageFilter() {
                        @Override
                        public boolean doFilter(String data) {
                            return true;
                        }
                    };
                } else {
                    JSONObject json = new JSONObject();
                    JSONObject params = new JSONObject();
                    // putOpt leaves out a null devTid, so the filter then holds an empty params
                    // object.
                    params.putOpt("devTid", mWebBean.getDevTid());
                    if (mWebBean.getType() == DeviceType.DEVICE_SUB) {
                        params.putOpt("subDevTid", mWebBean.getSubDevTid());
                    }
                    json.put("params", params);

                    LogUtil.d(TAG, "Js2 wants to receive data: " + json.toString());

                    filter = new MessageFilter(json);
                }

                mFilters.add(filter);

                Hekr.getHekrClient().receiveMessage(filter, new HekrMsgCallback() {
                    @Override
                    public void onReceived(String data) {
                        LogUtil.d(TAG, "Device or cloud send data to html2: " + data);
                        if (mXWalkView != null) {
                            mXWalkView.callHandler2("notifyDevEvent", data);
                        }
                    }

                    @Override
                    public void onTimeout() {

                    }

                    @Override
                    public void onError(int code, String message) {
                        LogUtil.d(TAG, "Receive Error: " + message);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires "userName" and "password"; without them nothing is sent back. On success the
     * response body goes back as a string under "obj" and is not parsed. On failure the HTTP
     * status code is sent as a version 1 error, for example {"obj":{"error":"401"}}.
     */
    private void handleLogin(Object obj, final BridgeCallback callback) {
        if (mXWalkView == null) {
            return;
        }

        if (callback == null || obj == null || TextUtils.isEmpty(obj.toString())) {
            return;
        }

        try {
            JSONObject json = new JSONObject(obj.toString());
            if (json.has("userName") && json.has("password")) {
                String username = json.getString("userName");
                String password = json.getString("password");
                Hekr.getHekrUser().login(username, password, new HekrRawCallback() {
                    @Override
                    public void onSuccess(int statusCode, byte[] resultData) {
                        JSONObject loginJson = new JSONObject();
                        try {
                            loginJson.put("obj", new String(resultData));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (mXWalkView != null) {
                            callback.callback(loginJson);
                        }
                    }

                    @Override
                    public void onError(int statusCode, byte[] exceptionData) {
                        callbackErrorMessage(callback, String.valueOf(statusCode), JS_VERSION_1);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A type of "Vibrate" vibrates for 1000 ms. Any other type is parsed as a URI and played with
     * a new MediaPlayer, which is released on completion or when setup fails. An IOException is
     * caught below, and the empty reply still follows. A RuntimeException from setup leaves the
     * handler after the release, so no reply is sent.
     */
    private void handlePlaySound(Object obj, BridgeCallback callback) {
        if (mXWalkView == null) {
            return;
        }

        if (callback == null || obj == null || TextUtils.isEmpty(obj.toString())) {
            return;
        }

        try {
            JSONObject json = new JSONObject(obj.toString());
            if (json.has("type") && mWebInterface.getContext() != null) {
                if (TextUtils.equals("Vibrate", json.getString("type"))) {
                    if (mVibrator == null) {
                        mVibrator = (Vibrator) mWebInterface.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    }

                    if (mVibrator != null) {
                        mVibrator.vibrate(1000);
                    }
                } else {
                    String urlStr = json.getString("type");
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    try {
                        mediaPlayer.setDataSource(mWebInterface.getContext(), Uri.parse(urlStr));
                        mediaPlayer.prepare();
                    } catch (IOException | RuntimeException e) {
                        mediaPlayer.release();
                        throw e;
                    }
                    mediaPlayer.start();
                }
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }

        callback.callback(new JSONObject());
    }

    /**
     * Runs two scripts: the body's computed background color and its data-app-color attribute. The
     * single-element arrays let the anonymous callbacks store results. The second callback reads
     * rgbColor[0], so the computed color is used only if the first callback has already run.
     * Script results arrive JSON-encoded, so strings come quoted and a missing attribute arrives
     * as "null".
     */
    private void handleBodyUpdate(Object obj, BridgeCallback callback) {
        if (callback == null || obj == null || TextUtils.isEmpty(obj.toString())) {
            return;
        }

        final String[] rgbColor = new String[1];
        final String[] hexColor = new String[1];

        if (mXWalkView != null) {
            mXWalkView.evaluateJavascript("document.body.ownerDocument.defaultView" +
                    ".getComputedStyle(document.body).backgroundColor", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    LogUtil.d(TAG, "Background RGB Color from JS is:" + value);
                    rgbColor[0] = value;
                }
            });

            mXWalkView.evaluateJavascript("document.body.getAttribute('data-app-color')", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    LogUtil.d(TAG, "Background HEX Color from JS is:" + value);
                    hexColor[0] = value;

                    String backgroundColor;
                    // A non-empty data-app-color wins. Otherwise the computed color is used.
                    if (!TextUtils.isEmpty(hexColor[0]) && !"null".equals(hexColor[0])) {
                        backgroundColor = hexColor[0];
                    } else {
                        backgroundColor = rgbColor[0];
                    }
                    LogUtil.d(TAG, "BackgroundColor is:" + backgroundColor);

                    if (!TextUtils.isEmpty(backgroundColor)) {
                        // Removes the JSON quotes before the value is checked.
                        backgroundColor = backgroundColor.replace("\"", "").trim();
                        String color = "";

                        // Converts rgba to #aarrggbb with alpha scaled to 0 to 255. For example,
                        // "rgba(255, 0, 0, 0.5)" gives a = round(127.5) = 128, so the result is
                        // "#80ff0000". The fully transparent default, "rgba(0, 0, 0, 0)", gives
                        // "#00000000". Out-of-range channels leave color empty, and nothing is
                        // reported.
                        if (backgroundColor.startsWith("rgba(") && backgroundColor.endsWith(")")) {
                            backgroundColor = backgroundColor.replace("rgba(", "")
                                    .replace(")", "").trim();
                            String[] rgb = backgroundColor.split(",");
                            if (rgb.length == 4) {
                                try {
                                    int r = Integer.parseInt(rgb[0].trim());
                                    int g = Integer.parseInt(rgb[1].trim());
                                    int b = Integer.parseInt(rgb[2].trim());
                                    int a = Math.round(Float.parseFloat(rgb[3].trim()) * 255);
                                    if (r >= 0 && r <= 255 && g >= 0 && g <= 255 && b >= 0
                                            && b <= 255 && a >= 0 && a <= 255) {
                                        // two hex digits per channel
                                        color = String.format("#%02x%02x%02x%02x", a, r, g, b);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (backgroundColor.startsWith("rgb(") && backgroundColor.endsWith(")")) {
                            backgroundColor = backgroundColor.replace("rgb(", "")
                                    .replace(")", "").trim();
                            String[] rgb = backgroundColor.split(",");
                            if (rgb.length == 3) {
                                try {
                                    int r = Integer.parseInt(rgb[0].trim());
                                    int g = Integer.parseInt(rgb[1].trim());
                                    int b = Integer.parseInt(rgb[2].trim());
                                    if (r >= 0 && r <= 255 && g >= 0 && g <= 255 && b >= 0 && b <= 255) {
                                        color = String.format("#%02x%02x%02x", r, g, b);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (backgroundColor.startsWith("#") &&
                                (backgroundColor.length() == 7 || backgroundColor.length() == 9)) {
                            color = backgroundColor;
                        }

                        if (!TextUtils.isEmpty(color) && mHekrWebActionListener != null) {
                            LogUtil.d(TAG, "Parsed background color from Js is:" + color);
                            mHekrWebActionListener.onGetBackgroundColor(color);
                        }
                    }
                }
            });
        }
    }

    /**
     * Valid values are '#' followed by 6 or 8 more characters. The digits themselves are not
     * checked, so "#zzzzzz" passes.
     */
    private void setBackgroundColor(String color) {
        if (!TextUtils.isEmpty(color) && color.startsWith("#") &&
                (color.length() == 7 || color.length() == 9)) {
            if (mHekrWebActionListener != null) {
                LogUtil.d(TAG, "Background color from Js2 is:" + color);
                mHekrWebActionListener.onGetBackgroundColor(color);
            }
        } else {
            LogUtil.d(TAG, "Wrong background color format: " + color);
        }
    }

    /**
     * Opens any "url" found in the system browser. The callback is never answered, and a payload
     * that is not a JSON object is only logged.
     */
    private void handleOpenUrl1(Object obj, BridgeCallback callback) {
        if (obj == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(obj.toString());
            if (json.has("url")) {
                String url = json.getString("url");
                openUrlBySystem(url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the system browser path opens anything; in-app opening just logs.
     */
    private void handleOpenUrl2(String url, boolean isSystemBrowser) {
        if (isSystemBrowser) {
            openUrlBySystem(url);
        } else {
            LogUtil.d(TAG, "Opening url in app is not implemented");
        }
    }

    /**
     * Starts ACTION_VIEW from the interface's Context. Any exception, such as
     * ActivityNotFoundException when nothing handles the URI, is caught and logged.
     */
    private void openUrlBySystem(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mWebInterface.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bean's own host is used when it has one. Otherwise the default test or production host
     * is chosen from Constants.isTestSite. After reset, with no bean, the default is always
     * returned.
     */
    private String getHost() {
        if (mWebBean != null && !TextUtils.isEmpty(mWebBean.getHost())) {
            return mWebBean.getHost();
        } else {
            if (Constants.isTestSite()) {
                return CloudHostType.HOST_TEST_DEFAULT.toString();
            } else {
                return CloudHostType.HOST_DEFAULT.toString();
            }
        }
    }

    /**
     * Watches page loading for the action listener and serves requests from the unpacked zip.
     * urlWithoutLast is stripped from each request URL to get a path under the urlMD5 cache
     * directory.
     */
    private class HekrXResourceClient extends XResourceClient {
        private String urlWithoutLast;
        private String urlMD5;

        HekrXResourceClient(XWalkView view, String urlWithoutLast, String urlMD5) {
            super(view);
            this.urlWithoutLast = urlWithoutLast;
            this.urlMD5 = urlMD5;
        }

        /**
         * Only loads whose URL contains the bean's H5 URL are reported as page starts, so
         * redirects to other pages are only logged.
         */
        @Override
        public void onLoadStarted(XWalkView view, String url) {
            if (mWebBean != null && url.contains(mWebBean.getH5Url())) {
                if (mHekrWebActionListener != null) {
                    mHekrWebActionListener.onPageStarted(url);
                }
            }
            LogUtil.d(TAG, "OnPageStarted, URL: " + url);

            super.onLoadStarted(view, url);
        }

        /**
         * Reports the fixed code 30001 with its AndroidErrorMap message to the listener, whatever
         * errorCode the view gave. The real code and description appear only in the log.
         */
        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
            LogUtil.d(TAG, "onReceivedLoadError, failing url: " + failingUrl);
            LogUtil.d(TAG, "onReceivedLoadError, code: " + errorCode + ", description: " + description);

            if (mHekrWebActionListener != null) {
                mHekrWebActionListener.onPageError(30001, AndroidErrorMap.errMap.get(30001));
            }

            super.onReceivedLoadError(view, errorCode, description, failingUrl);
        }

        /**
         * On the first finished load, user info is pushed through both protocols. Later loads skip
         * this until reset or reload with a new bean clears the flag.
         */
        @Override
        public void onLoadFinished(XWalkView view, String url) {
            LogUtil.d(TAG, "OnPageFinished, URL: " + url);

            if (!hasInitHekrUser) {
                hasInitHekrUser = true;
                initHekrUser();
                initHekrUser2();
            }

            if (mHekrWebActionListener != null) {
                mHekrWebActionListener.onPageFinished(url);
            }

            super.onLoadFinished(view, url);
        }

        @Override
        public void onProgressChanged(XWalkView view, int progressInPercent) {
            if (mHekrWebActionListener != null) {
                mHekrWebActionListener.onProgressChanged(progressInPercent);
            }
            super.onProgressChanged(view, progressInPercent);
        }

        @Override
        public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
            if (mWebBean != null) {
                String h5Zip = null;
                try {
                    h5Zip = mWebBean.getH5Zip();
                    if (!TextUtils.isEmpty(h5Zip)) {
                        h5Zip = URLDecoder.decode(h5Zip, "utf-8");
                    }

                    if (mUseCache && !TextUtils.isEmpty(h5Zip) && !DownLoadH5.isDownloading(h5Zip)) {
                        String url = request.getUrl().toString();
                        LogUtil.d(TAG, "ShouldInterceptLoadRequest, url: " + url);

                        int index = url.lastIndexOf("?");
                        if (index != -1) {
                            url = url.substring(0, index);
                        }

                        if (hasCachedResource(url)) {
                            LogUtil.d(TAG, "Has Cache resource");
                            XWalkWebResourceResponse webResourceResponse = getResourceResponse(url);
                            if (webResourceResponse != null) {
                                LogUtil.d(TAG, "Return resource in cache");
                                return webResourceResponse;
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return super.shouldInterceptLoadRequest(view, request);
        }

        /**
         * The URL is handled natively when either the action listener or the base client claims
         * it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            LogUtil.d(TAG, "ShouldOverrideUrlLoading: " + url);
            if (mHekrWebActionListener != null) {
                return mHekrWebActionListener.shouldOverrideUrlLoading(url) ||
                        super.shouldOverrideUrlLoading(view, url);
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        /**
         * A hit needs both the base URL and the MD5, plus an existing regular file that resolves
         * inside the cache directory.
         */
        private boolean hasCachedResource(String url) {
            if (TextUtils.isEmpty(urlWithoutLast) || TextUtils.isEmpty(urlMD5)) {
                return false;
            }

            File resourceFile = getResourceFile(url, urlWithoutLast, urlMD5);
            String filePath = resourceFile.toString();
            LogUtil.d(TAG, "Resource file path: " + filePath);
            boolean success = resourceFile.exists() && resourceFile.isFile()
                    && isInResourceDirectory(resourceFile);

            if (!success) {
                LogUtil.d(TAG, "There is no resource in cache or the file type is incompatible");
            } else {
                LogUtil.d(TAG, "There is resource in cache and the file type is compatible");
            }

            return success;
        }

        /**
         * The MIME type comes from the file extension, with octet-stream for others, and every
         * response is labelled UTF-8. For example, ".../img/logo.png" is served as image/png. If
         * the file cannot be opened, null is returned and the request loads from the network.
         */
        private XWalkWebResourceResponse getResourceResponse(String url) {
            File file = getResourceFile(url, urlWithoutLast, urlMD5);
            if (!isInResourceDirectory(file)) {
                return null;
            }
            String filePath = file.toString();
            String mime;
            if (filePath.endsWith(".js")) {
                mime = "application/x-javascript";
            } else if (filePath.endsWith(".html")) {
                mime = "text/html";
            } else if (filePath.endsWith(".css")) {
                mime = "text/css";
            } else if (filePath.endsWith(".jpeg") || filePath.endsWith(".jpg")) {
                mime = "image/jpeg";
            } else if (filePath.endsWith(".png")) {
                mime = "image/png";
            } else if (filePath.endsWith(".ttf")) {
                mime = "application/x-font-ttf";
            } else if (filePath.endsWith(".svg")) {
                mime = "image/svg+xml";
            } else if (filePath.endsWith(".woff")) {
                mime = "application/x-font-woff";
            } else {
                mime = "application/octet-stream";
            }
            XWalkWebResourceResponse resourceResponse = null;
            try {
                resourceResponse = createXWalkWebResourceResponse(mime, "utf-8", new FileInputStream(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return resourceResponse;
        }

        private File getResourceFile(String fullURL, String urlWithoutLast, String urlMD5) {
            File filePath = new File(urlMD5, fullURL.replace(urlWithoutLast, ""));
            String sourceDirectory = FileUtil.getHtmlSourceDirectory(mWebInterface.getContext());
            return new File(sourceDirectory, filePath.toString());
        }

        /**
         * Compares canonical paths, so a path such as "<md5>/../other/x.js" resolves outside the
         * cache directory and is rejected. Requiring the trailing separator also excludes the
         * directory itself and sibling names that merely begin with the MD5. Any IOException
         * counts as outside.
         */
        private boolean isInResourceDirectory(File file) {
            try {
                String sourceDirectory = FileUtil.getHtmlSourceDirectory(mWebInterface.getContext());
                String base = new File(sourceDirectory, urlMD5).getCanonicalPath();
                return file.getCanonicalPath().startsWith(base + File.separator);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Logs every console message, and forwards error-level ones to the action listener with source
     * and line.
     */
    private class HekrXUIClient extends XUIClient {

        HekrXUIClient(XWalkView view) {
            super(view);
        }

        @Override
        public boolean onConsoleMessage(XWalkView view, String message,
                                        int lineNumber, String sourceId,
                                        XWalkUIClient.ConsoleMessageType messageType) {
            Log.d(TAG, "Message type: " + messageType.toString() + ", source id: " + sourceId +
                    ", line: " + lineNumber + ", message: " + message);

            if (messageType == XWalkUIClient.ConsoleMessageType.ERROR && mHekrWebActionListener != null) {
                mHekrWebActionListener.onConsoleError(sourceId, lineNumber, message);
            }

            return super.onConsoleMessage(view, message, lineNumber, sourceId, messageType);
        }
    }

    /**
     * Tells the version 2 page about connectivity through notifyNetwork: "WiFi" for Wi-Fi, "WWAN"
     * for mobile, and "NotReachable" for any other type or when the network drops.
     */
    private class WebNetObservable implements NetObservable {
        @Override
        public void onNetOn() {
            try {
                if (mXWalkView != null) {
                    NetType type = NetworkUtil.getConnectedType(mXWalkView.getContext());
                    JSONObject json = new JSONObject();
                    if (type == NetType.WIFI) {
                        json.put("network", "WiFi");
                    } else if (type == NetType.MOBILE) {
                        json.put("network", "WWAN");
                    } else {
                        json.put("network", "NotReachable");
                    }

                    mXWalkView.callHandler2("notifyNetwork", json.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onNetOff() {
            try {
                if (mXWalkView != null) {
                    JSONObject json = new JSONObject();
                    json.put("network", "NotReachable");

                    mXWalkView.callHandler2("notifyNetwork", json.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only logs connection changes. The instance is kept so the same object can be removed from
     * the host it was added to.
     */
    private class WebHekrClientListener implements HekrClientListener {
        @Override
        public void onConnected() {
            LogUtil.d(TAG, "On websocket connected");
        }

        @Override
        public void onDisconnected() {
            LogUtil.d(TAG, "On websocket disconnected");
        }
    }

    /**
     * Tracks the bean device's LAN online state, so notifyControl for device status changes fires
     * only when the state actually changes. Both values start at UNKNOWN, so the first report with
     * a client always notifies.
     */
    private class WebLANListener implements HekrLANStatusListener {
        private int UNKNOWN = 0, ONLINE = 1, OFFLINE = 2;
        private int state = UNKNOWN;
        private int preState = UNKNOWN;

        @Override
        public void onStatusChanged(boolean on) {
            LogUtil.d(TAG, "On Lan enabled: " + on);
            if (mXWalkView != null) {
                JSONObject statusJson = new JSONObject();
                try {
                    statusJson.put("lan", on);
                    mXWalkView.callHandler1("onLocalControlFlag", statusJson.toString(), new BridgeCallback() {
                        @Override
                        public void callback(Object data) {
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject();
                    json.put("mode", on ? "LAN" : "Cloud");
                    if (on) {
                        json.put("online", false);
                        String devTid;
                        if (mWebBean != null) {
                            devTid = mWebBean.getDevTid();
                            IHekrDeviceClient client = Hekr.getHekrLANControl().getDeviceClient(devTid);
                            if (client != null) {
                                json.put("online", client.isOnline());
                            }
                        }
                    }
                    mXWalkView.callHandler2("notifyControl", json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Reacts only to the bean's devTid. For example, the sequence UNKNOWN, then online, then
         * online again notifies once. When no client is found, state and preState are left
         * unchanged, so whether notifyControl is sent depends only on the last recorded
         * transition, and then it reports offline.
         */
        @Override
        public void onDeviceStatusChanged(String tid) {
            try {
                if (mWebBean != null && TextUtils.equals(tid, mWebBean.getDevTid())) {
                    JSONObject json = new JSONObject();
                    json.put("mode", "LAN");
                    json.put("online", false);
                    IHekrDeviceClient client = Hekr.getHekrLANControl().getDeviceClient(tid);
                    if (client != null) {
                        boolean online = client.isOnline();
                        preState = state;
                        state = online ? ONLINE : OFFLINE;
                        json.put("online", online);
                    }

                    if (state != preState && mXWalkView != null) {
                        mXWalkView.callHandler2("notifyControl", json.toString());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Device status errors are ignored.
         */
        @Override
        public void onDeviceStatusError(String tid, int code, String message) {
        }
    }
}
