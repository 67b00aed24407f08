/*
 * Hosts an H5 device-control page in a HekrWebView and connects it to native device messaging,
 * user data, network and LAN status, and host-app actions. Callers must run one of the init
 * methods, which validate input, attach or create the view, register two sets of JavaScript bridge
 * handlers and add listeners. Then load() either uses a cached unzipped copy of the page,
 * downloads the zip first, or loads the page over the network. Page "send" calls are routed to the
 * cloud or LAN according to mControlType. Replies, pushed device messages and status changes go
 * back through bridge callbacks or callHandler1/callHandler2. reset() unregisters everything so
 * the client can be initialized again.
 */
package me.welvelor.hekrweb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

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

/**
 * Starts uninitialized; load() and reload() depend on an earlier init or initWithWeb call, and
 * reset() returns the instance to that uninitialized state so it can be initialized again.
 */
class ChromiumWebClient implements IHekrWebClient {
    private static final String TAG = "ChromiumWebClient";
    /**
     * Passed to the host through openScan by the "qrScan" handler; notifyActivityResult only
     * treats a result carrying this same code as the scan answer.
     */
    private static final int SCAN_AUTH_REQUEST_CODE = 10001;

    /**
     * Set only as the last step of initSet and cleared by reset(); while it is false, load() only
     * logs and reload() throws.
     */
    private boolean hasInitialized;
    /**
     * True when this client created the view inside a caller's ViewGroup; reset() removes and
     * destroys the view only in that case, so a caller-supplied view stays usable.
     */
    private boolean initByViewGroup;
    private boolean mRunVirtual;
    /**
     * When false, load() skips the zip download entirely and both shouldInterceptRequest overrides
     * leave every request to the network.
     */
    private boolean mUseCache;
    /**
     * Makes onPageFinished push the user to the page only once; reset() and reload with a new bean
     * clear it so the next finished page gets the user again.
     */
    private boolean hasInitHekrUser;

    private HekrWebBean mWebBean;
    /**
     * Passed to HekrWebBeanUtil.convertToUrl on each loadPage; reload keeps the previous value
     * when it receives null.
     */
    private String mPushJsonMessage;

    private HekrWebView mChromiumView;
    private HekrWebInterface mWebInterface;
    private WebLANListener mWebLANListener;
    private WebHekrClientListener mHekrClientListener;
    private WebNetObservable mWebNetObservable;
    private HekrWebActionListener mHekrWebActionListener;

    private BridgeCallback mScanCallback;
    private BridgeCallback mAliPayCallback;
    private BridgeCallback mWxPayCallback;
    private BridgeCallback mCtrlScanCallback;
    private BridgeCallback mFingerPrintCallback;

    private Vibrator mVibrator;
    /**
     * Picks the cloud/LAN route in sendMessage and sendGroupMessage; it starts as TYPE_CLOUD and
     * reset() sets it back to TYPE_CLOUD.
     */
    private WebControlType mControlType;

    /**
     * Caller-supplied values: putExtraMessages merges into this map, getExtraMessages returns the
     * live map rather than a copy, and reset() clears it.
     */
    private Map<String, Object> mExtraMessages;
    /**
     * Records every filter passed to receiveMessage, from both the "recv" handler and
     * handleReceive2, so that reload and reset can hand each one to deceiveMessage.
     */
    private ArrayList<IMessageFilter> mFilters;

    ChromiumWebClient() {
        mFilters = new ArrayList<>();
        mExtraMessages = new HashMap<>();
        mControlType = WebControlType.TYPE_CLOUD;
    }

    @Override
    public void initWithWeb(HekrWebInterface webInterface, View webView, HekrWebBean webBean) {
        // Convenience overload: no push message, and the H5 cache is enabled.
        initWithWeb(webInterface, webView, webBean, null, true);
    }

    @Override
    public void initWithWeb(HekrWebInterface webInterface,
                            View webView,
                            HekrWebBean webBean,
                            String pushJsonMessage) {
        initWithWeb(webInterface, webView, webBean, pushJsonMessage, true);
    }

    @Override
    public void initWithWeb(HekrWebInterface webInterface, View webView, HekrWebBean webBean, String pushJsonMessage, boolean useCache) {
        // Validation throws before any field is assigned, so a rejected call leaves the client
        // unchanged.
        isInitLegal(webInterface, null, webView, webBean);

        // isInitLegal has already thrown for any view that is not a HekrWebView, so this cast
        // cannot fail.
        setChromiumView((HekrWebView) webView);

        initSet(webInterface, webBean, pushJsonMessage, useCache);
    }

    @Override
    public void init(HekrWebInterface webInterface, ViewGroup viewGroup, HekrWebBean webBean) {
        // Same defaults as initWithWeb: no push message and the cache enabled.
        init(webInterface, viewGroup, webBean, null, true);
    }

    @Override
    public void init(HekrWebInterface webInterface,
                     ViewGroup viewGroup,
                     HekrWebBean webBean,
                     String pushJsonMessage) {
        init(webInterface, viewGroup, webBean, pushJsonMessage, true);
    }

    @Override
    public void init(HekrWebInterface webInterface, ViewGroup viewGroup, HekrWebBean webBean, String pushJsonMessage, boolean useCache) {
        isInitLegal(webInterface, viewGroup, null, webBean);

        // The view has to exist before initSet, because registerHandler1/registerHandler2 return
        // early when mChromiumView is null.
        createChromiumView(webInterface.getContext(), viewGroup);

        initSet(webInterface, webBean, pushJsonMessage, useCache);
    }

    /**
     * Only throws or returns; the name reads like a predicate, but nothing is returned. An NPE
     * means a missing argument, and IllegalArgumentException means the view has the wrong type.
     */
    private void isInitLegal(HekrWebInterface webInterface,
                             ViewGroup viewGroup,
                             View webView,
                             HekrWebBean webBean) {
        if (webInterface == null)
            throw new NullPointerException("HekrWebInterface is not allowed to be null");
        if (webInterface.getContext() == null)
            throw new NullPointerException("Context is not allowed to be null");
        if (webBean == null)
            throw new NullPointerException("HekrWebBean is not allowed to be null");
        // Each public init path passes exactly one of the two and null for the other, so this
        // fails only when the caller's own argument is null.
        if (viewGroup == null && webView == null)
            throw new NullPointerException("ViewGroup or View is not allowed to be null");
        if (webView != null && !(webView instanceof HekrWebView))
            throw new IllegalArgumentException("WebView is not a instance of HekrWebView");

        checkBeanInfo(webBean);
    }

    private void createChromiumView(Context context, ViewGroup viewGroup) {
        // The new view is given this client and laid out to fill the whole parent ViewGroup.
        mChromiumView = new HekrWebView(context, this);
        ViewGroup.LayoutParams matchParent = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        mChromiumView.setLayoutParams(matchParent);
        viewGroup.addView(mChromiumView);
        initByViewGroup = true;
    }

    private void setChromiumView(HekrWebView webView) {
        mChromiumView = webView;
        initByViewGroup = false;
    }

    /**
     * Order matters here: fields first, then bridge handlers, then the client, network and LAN
     * listeners, then the cache-aware WebView clients, and hasInitialized last.
     */
    private void initSet(HekrWebInterface webInterface,
                         HekrWebBean webBean,
                         String pushJsonMessage,
                         boolean useCache) {
        mWebInterface = webInterface;
        // mWebBean must be assigned before registerHandler2, because registerHandler2 ends with
        // handleReceive2, which builds its message filter from this bean.
        mWebBean = webBean;
        mPushJsonMessage = pushJsonMessage;
        mUseCache = useCache;

        LogUtil.d(TAG, "HekrWebBean: " + mWebBean.toString());

        //Register bridge handler
        registerHandler1();
        registerHandler2();

        //Set hekr client listener
        mHekrClientListener = new WebHekrClientListener();
        // Registered under getHost(), which reads the bean's host, so reload must remove and
        // re-add the listener when the bean changes.
        Hekr.getHekrClient().addHekrClientListener(mHekrClientListener, getHost());

        //Set Net status listener
        mWebNetObservable = new WebNetObservable();
        NetworkMonitor.getInstance().add(mWebNetObservable);

        //Set LAN status listener
        mWebLANListener = new WebLANListener();
        Hekr.getHekrLANControl().addLANStatusChangeListener(mWebLANListener);

        //Set Resource directory
        setResourceInfo();

        // Set only after every registration above has finished, so load() cannot run against a
        // half-configured client.
        hasInitialized = true;
    }

    private void checkBeanInfo(HekrWebBean webBean) {
        // A bean missing these values is only logged, not rejected; init still completes and the
        // page URL may simply fail to build or load.
        if (TextUtils.isEmpty(webBean.getH5Url()) ||
                TextUtils.isEmpty(webBean.getCtrlKey()) ||
                TextUtils.isEmpty(webBean.getPpk()))
            LogUtil.e(TAG, "H5page、ctrlKey and ppk are not allowed to be null");
    }

    @Override
    public void setWebActionListener(HekrWebActionListener actionListener) {
        mHekrWebActionListener = actionListener;
    }

    @Override
    public void load() {
        if (mWebBean == null || !hasInitialized) {
            LogUtil.e(TAG, "Please init ChromiumWebClient first");
            return;
        }
        // The MD5 of the H5 URL names the cache directory; setResourceInfo derives the same key,
        // so download and interception use the same folder.
        String md5 = UrlUtil.getUrlMD5(mWebBean.getH5Url());
        shouldDownloadH5(mWebBean.getH5Zip(), md5);
    }

    private void loadPage() {
        if (mWebBean == null || mChromiumView == null)
            return;

        // A null result (nothing loadable) leaves the view untouched.
        String url = HekrWebBeanUtil.convertToUrl(mWebBean, mPushJsonMessage, mRunVirtual);

        if (url != null) {
            // The 32-character random value is appended with '&', so it extends the query
            // convertToUrl already built and gives every load a distinct URL.
            String randomString = UrlUtil.getRandomString(32);
            String urlWithRandom = url + "&cache_random=" + randomString;

            //Load page
            mChromiumView.loadUrl(urlWithRandom);
        }
    }

    @Override
    public void reload(String pushJsonMessage) {
        reload(null, pushJsonMessage);
    }

    @Override
    public void reload(HekrWebBean webBean) {
        reload(webBean, null);
    }

    @Override
    public void reload(HekrWebBean webBean, String pushJsonMessage) {
        // Unlike load(), which only logs, reload on an uninitialized client is treated as a
        // programming error.
        if (!hasInitialized)
            throw new NullPointerException("Please init ChromiumWebClient first");
        if (webBean != null) {
            checkBeanInfo(webBean);
            // The old filters, including those added by the page's "recv" calls, are released
            // first so messages for the previous device stop reaching this page.
            for (IMessageFilter filter : mFilters) {
                Hekr.getHekrClient().deceiveMessage(filter);
            }
            mFilters.clear();
            // Removed under the old bean's host and added again after the swap, because getHost()
            // depends on mWebBean.
            Hekr.getHekrClient().removeHekrClientListener(mHekrClientListener, getHost());
            mWebBean = webBean;
            Hekr.getHekrClient().addHekrClientListener(mHekrClientListener, getHost());
            // Clearing this makes the next onPageFinished push the user to the new page.
            hasInitHekrUser = false;
            // Registers a fresh device-message filter built from the new bean.
            handleReceive2();
        }
        if (pushJsonMessage != null) {
            mPushJsonMessage = pushJsonMessage;
        }

        // Rebuilds the WebView clients so that cache lookups use the new H5 URL's directory and
        // MD5, even when only the push message changed.
        setResourceInfo();

        //Load new H5
        load();
    }

    @Override
    public void refresh() {
        // Reloads the current URL as it stands, with its existing cache_random value, and skips
        // the download check that load() performs.
        if (mChromiumView != null)
            mChromiumView.reload();
    }

    private void setResourceInfo() {
        // Without a view or bean, the previously installed clients stay in place.
        if (mChromiumView != null && mWebBean != null) {
            String urlWithoutLast = UrlUtil.deletingLastPathComponent(mWebBean.getH5Url());
            String urlMD5 = UrlUtil.getUrlMD5(mWebBean.getH5Url());
            // The cache root and MD5 are captured now, so they stay tied to the bean active when
            // this client is built.
            mChromiumView.setUserWebViewClient(new HekrCWebViewClient(mChromiumView, urlWithoutLast, urlMD5));
            mChromiumView.setUserWebChromeClient(new HekrCWebChromeClient());
        }
    }

    @Override
    public void putExtraMessages(Map<String, Object> messages) {
        mExtraMessages.putAll(messages);
    }

    @Override
    public Map<String, Object> getExtraMessages() {
        return mExtraMessages;
    }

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

    @Override
    public void setRunVirtual(boolean isRunVirtual) {
        mRunVirtual = isRunVirtual;
    }

    @Override
    public boolean getRunVirtual() {
        return mRunVirtual;
    }

    @Override
    public View getWebView() {
        return mChromiumView;
    }

    /**
     * Loads the page, downloading the H5 zip into the cache first if needed.
     */
    private void shouldDownloadH5(String h5Zip, String md5) {
        // With caching disabled, the page is loaded directly from its URL and no download is
        // attempted.
        if (!mUseCache) {
            loadPage();
            return;
        }

        File resourceDirectory = getResourceDirectory(md5);
        // Any existing directory for this MD5 is taken as a complete cache and no new download is
        // started.
        if (resourceDirectory.exists() && resourceDirectory.isDirectory()) {
            LogUtil.d(TAG, "Resource directory already exists: " + resourceDirectory);
            loadPage();
        } else {
            // No zip, or a name not ending in ".zip" (for example "page.tar"), means there is
            // nothing to unpack, so the page is loaded online.
            if (TextUtils.isEmpty(h5Zip) || !h5Zip.endsWith(".zip")) {
                loadPage();
            } else {
                LogUtil.d(TAG, "Start downloading H5 zip: " + h5Zip);
                try {
                    // The decoded zip URL is used here, and shouldInterceptRequest decodes the
                    // same way before calling DownLoadH5.isDownloading.
                    String h5Url = URLDecoder.decode(h5Zip, "utf-8");
                    DownLoadH5 downLoadH5 = new DownLoadH5(HekrSDK.getContext());
                    // Both outcomes load the page: after success the interceptor can serve cached
                    // files, and after failure requests fall back to the network.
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
                    downLoadH5.startDownLoadH5(h5Url, md5);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private File getResourceDirectory(String md5) {
        // Resolves to <html source directory>/<md5>; the MD5 comes from the H5 URL, so each
        // distinct page URL gets its own folder.
        File resourceFile = new File(FileUtil.getHtmlSourceDirectory(mWebInterface.getContext()), md5);
        LogUtil.d(TAG, "ResourceDirectory: " + resourceFile);
        return resourceFile;
    }

    /**
     * Reset ChromiumWebClient: releases filters, handlers and listeners, clears the state and
     * destroys the WebView if it was created by this client.
     */
    @Override
    public void reset() {
        //Stop receiving messages for the registered filters
        for (IMessageFilter filter : mFilters)
            Hekr.getHekrClient().deceiveMessage(filter);

        //Unregister bridge handler
        unregisterHandler1();
        // Handlers are unregistered before the fields are cleared, while mChromiumView still
        // refers to the view that holds them.
        unregisterHandler2();

        //Remove hekr client listener
        if (mHekrClientListener != null)
            Hekr.getHekrClient().removeHekrClientListener(mHekrClientListener, getHost());

        //Remove Net status listener
        if (mWebNetObservable != null)
            NetworkMonitor.getInstance().remove(mWebNetObservable);

        //Remove LAN status listener
        if (mWebLANListener != null)
            Hekr.getHekrLANControl().removeLANStatusChangeListener(mWebLANListener);

        // The action listener is dropped, so callbacks arriving after reset no longer reach the
        // host app.
        mHekrWebActionListener = null;

        mWebInterface = null;
        mWebBean = null;
        mPushJsonMessage = null;
        // Restored to true, the same default the short init overloads use.
        mUseCache = true;
        mExtraMessages.clear();
        hasInitHekrUser = false;
        mScanCallback = null;
        mFingerPrintCallback = null;
        mControlType = WebControlType.TYPE_CLOUD;
        mRunVirtual = false;

        // A view the caller passed to initWithWeb is left in its layout; only a view this client
        // added to a ViewGroup is detached.
        if (mChromiumView != null &&
                mChromiumView.getParent() instanceof ViewGroup && initByViewGroup) {
            //Remove WebView from view tree
            ((ViewGroup) mChromiumView.getParent()).removeView(mChromiumView);
        }

        // The destroyed view is nulled, so later bridge replies stop at their mChromiumView null
        // checks.
        if (mChromiumView != null && initByViewGroup) {
            //Remove all child views
            mChromiumView.removeAllViews();
            //Destroy WebView
            mChromiumView.destroy();
            mChromiumView = null;
        }

        // Cleared last; after this, load() logs and reload() throws until one of the init methods
        // runs again.
        hasInitialized = false;
    }

    @Override
    public void destroy() {
        LogUtil.d(TAG, "Destroy ChromiumWebClient");
        reset();
    }

    private String getHost() {
        // A host set on the bean wins; otherwise the test or production default is chosen from
        // Constants.isTestSite().
        if (mWebBean != null && !TextUtils.isEmpty(mWebBean.getHost()))
            return mWebBean.getHost();

        return Constants.isTestSite() ? CloudHostType.HOST_TEST_DEFAULT.toString() :
                CloudHostType.HOST_DEFAULT.toString();
    }

    /**
     * Serves H5 resources from the unzipped cache when caching is on and no download is in
     * progress, and forwards navigation, start, error and finish events to the action listener.
     */
    private class HekrCWebViewClient extends CWebViewClient {

        private String urlWithoutLast;
        private String urlMD5;

        /**
         * The view argument is not stored; only the URL prefix and MD5 that locate cached files
         * are kept.
         */
        HekrCWebViewClient(HekrWebView view, String urlWithoutLast, String urlMD5) {
            this.urlWithoutLast = urlWithoutLast;
            this.urlMD5 = urlMD5;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // This overload receives a WebResourceRequest only from Lollipop on; the String
            // overload below handles older devices with the same logic.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mWebBean != null) {
                try {
                    String h5Zip = mWebBean.getH5Zip();
                    // Decoded so the string matches the decoded URL that shouldDownloadH5 passed
                    // to startDownLoadH5.
                    if (!TextUtils.isEmpty(h5Zip))
                        h5Zip = URLDecoder.decode(h5Zip, "utf-8");

                    // While the zip for this page is still downloading, every request goes to the
                    // network rather than to a partly written cache.
                    if (mUseCache && !TextUtils.isEmpty(h5Zip) && !DownLoadH5.isDownloading(h5Zip)) {
                        //Judge if need cache
                        String url = request.getUrl().toString();
                        LogUtil.d(TAG, "ShouldInterceptLoadRequest, url: " + url);
                        int searchHead = url.lastIndexOf("?");
                        String str = searchHead != -1 ? url.substring(0, searchHead) : url;

                        //Serve from cache if available
                        if (hasCachedResource(str)) {
                            LogUtil.d(TAG, "Has Cache resource");
                            // A null response, meaning the file is outside the cache folder or
                            // could not be opened, falls through to the default network handling.
                            WebResourceResponse response = getResourceResponse(str);
                            if (response != null) {
                                LogUtil.d(TAG, "Return resource in cache");
                                return response;
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (mWebBean != null) {
                try {
                    String h5Zip = mWebBean.getH5Zip();
                    if (!TextUtils.isEmpty(h5Zip))
                        h5Zip = URLDecoder.decode(h5Zip, "utf-8");

                    if (mUseCache && !TextUtils.isEmpty(h5Zip) && !DownLoadH5.isDownloading(h5Zip)) {
                        //Judge if need cache
                        LogUtil.d(TAG, "ShouldInterceptLoadRequest, url: " + url);
                        int searchHead = url.lastIndexOf("?");
                        String str = searchHead != -1 ? url.substring(0, searchHead) : url;

                        //Serve from cache if available
                        if (hasCachedResource(str)) {
                            LogUtil.d(TAG, "Has Cache resource");
                            WebResourceResponse response = getResourceResponse(str);
                            if (response != null) {
                                LogUtil.d(TAG, "Return resource in cache");
                                return response;
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // Same rules as the Lollipop overload: cache on, a zip named, no download running, and
            // the file present inside the cache folder.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String url = request.getUrl().toString();
                LogUtil.d(TAG, "ShouldOverrideUrlLoading, request url: " + url);

                // The listener gets the URL first; when it returns false, the String overload of
                // super decides.
                if (mHekrWebActionListener != null)
                    return mHekrWebActionListener.shouldOverrideUrlLoading(url) || super.shouldOverrideUrlLoading(view, url);
            }

            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * Lets the action listener handle the URL first.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.d(TAG, "ShouldOverrideUrlLoading: " + url);
            if (mHekrWebActionListener != null)
                return mHekrWebActionListener.shouldOverrideUrlLoading(url) ||
                        super.shouldOverrideUrlLoading(view, url);

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Only a URL that contains the bean's H5 URL is reported as a page start; sub-frames
            // and other navigations are only logged.
            if (mWebBean != null && url.contains(mWebBean.getH5Url()) && mHekrWebActionListener != null)
                mHekrWebActionListener.onPageStarted(url);

            LogUtil.d(TAG, "OnPageStarted, URL: " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            LogUtil.d(TAG, "onReceivedLoadError, failing url: " + request.toString());
            LogUtil.d(TAG, "onReceivedLoadError, error: " + error.toString());
            // Every load error is reported with the fixed code 30001 and its mapped text, whatever
            // the WebView's actual error was.
            if (mHekrWebActionListener != null)
                mHekrWebActionListener.onPageError(30001, AndroidErrorMap.errMap.get(30001));
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtil.d(TAG, "OnPageFinished, URL: " + url);
            //Push User
            if (!hasInitHekrUser) {
                // The flag is set before pushing, so any further onPageFinished calls for the same
                // page, such as in-page reloads, do not push the user again.
                hasInitHekrUser = true;
                initHekrUser();
                initHekrUser2();
            }

            if (mHekrWebActionListener != null)
                mHekrWebActionListener.onPageFinished(url);
            super.onPageFinished(view, url);
        }

        /**
         * If there is a cache of H5 pages, return true.
         */
        private boolean hasCachedResource(String url) {
            boolean flag = false;

            // An empty prefix or MD5 means there is no cache to look in, so this returns false
            // without touching the file system.
            if (!TextUtils.isEmpty(urlWithoutLast) && !TextUtils.isEmpty(urlMD5)) {
                File resourceFile = getResourceFile(url, urlWithoutLast, urlMD5);
                String filePath = resourceFile.toString();
                LogUtil.d(TAG, "Resource file path: " + filePath);
                // Containment is checked first, so a URL whose relative part climbs out with "../"
                // is treated as uncached even if the target file exists.
                if (isInResourceDirectory(resourceFile) &&
                        resourceFile.exists() && resourceFile.isFile()) {
                    flag = true;
                }

                if (!flag) {
                    LogUtil.d(TAG, "There is no resource in cache or the file type is incompatible");
                } else {
                    LogUtil.d(TAG, "There is resource in cache and the file type is compatible");
                }

                return flag;
            }

            return flag;
        }


        private WebResourceResponse getResourceResponse(String url) {
            File resourceFile = getResourceFile(url, urlWithoutLast, urlMD5);
            // Containment is checked again because this method resolves the path a second time and
            // may be called on its own.
            if (!isInResourceDirectory(resourceFile))
                return null;
            String filePath = resourceFile.toString();
            // The type is chosen from a case-sensitive suffix, so "logo.PNG" or "data.json" fall
            // through to application/octet-stream.
            String mimeType;
            if (filePath.endsWith(".js"))
                mimeType = "application/x-javascript";
            else if (filePath.endsWith(".html"))
                mimeType = "text/html";
            else if (filePath.endsWith(".css"))
                mimeType = "text/css";
            else if (filePath.endsWith(".jpeg"))
                mimeType = "image/jpeg";
            else if (filePath.endsWith(".png"))
                mimeType = "image/png";
            else if (filePath.endsWith(".ttf"))
                mimeType = "application/x-font-ttf";
            else if (filePath.endsWith(".svg"))
                mimeType = "image/svg+xml";
            else if (filePath.endsWith(".jpg"))
                mimeType = "image/jpeg";
            else if (filePath.endsWith(".woff"))
                mimeType = "application/x-font-woff";
            else
                mimeType = "application/octet-stream";

            try {
                FileInputStream fileInputStream = new FileInputStream(resourceFile);
                // The open stream is handed to the WebView inside the response; it is not closed
                // in this method.
                return new WebResourceResponse(mimeType, "utf-8", fileInputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            return null;
        }

        private File getResourceFile(String url, String urlWithoutLast,
                                     String urlMD5) {
            File filePath = new File(urlMD5, url.replace(urlWithoutLast, ""));
            return new File(FileUtil.getHtmlSourceDirectory(mWebInterface.getContext()),
                    filePath.toString());
        }

        private boolean isInResourceDirectory(File resourceFile) {
            try {
                File base = new File(FileUtil.getHtmlSourceDirectory(mWebInterface.getContext()),
                        urlMD5).getCanonicalFile();
                // The separator is appended so that a sibling folder sharing the prefix, such as
                // ".../abcd/x" for base ".../abc", is not counted as inside.
                return resourceFile.getCanonicalPath().startsWith(base.getPath() + File.separator);
            } catch (IOException e) {
                // If a canonical path cannot be resolved, the file is treated as outside the cache
                // folder and is not served.
                return false;
            }
        }
    }

    /**
     * Forwards load progress to the action listener and reports console messages at ERROR level
     * with their source and line.
     */
    private class HekrCWebChromeClient extends CWebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mHekrWebActionListener != null)
                mHekrWebActionListener.onProgressChanged(newProgress);

            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            LogUtil.d(TAG, "Message type: " + consoleMessage.messageLevel() +
                    ", source id: " + consoleMessage.sourceId() + ", line: " +
                    consoleMessage.lineNumber() + ", message: " + consoleMessage.message());
            if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR && mHekrWebActionListener != null) {
                mHekrWebActionListener.onConsoleError(consoleMessage.sourceId(),
                        consoleMessage.lineNumber(), consoleMessage.message());
            }
            return super.onConsoleMessage(consoleMessage);
        }
    }

    @Override
    public void notifyActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results carrying the scan request code, and only while a view exists, are handled;
        // other request codes are left to the host app.
        if (requestCode == SCAN_AUTH_REQUEST_CODE && mChromiumView != null) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    // The scanned text is read from the "result" extra and sent to the page as
                    // {"code": <text>}; a missing extra gives a null code.
                    String qrcode = bundle.getString("result");
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("code", qrcode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LogUtil.d(TAG, "Scan: " + jsonObject.toString());
                    if (mScanCallback != null)
                        mScanCallback.callback(jsonObject);
                }
            }
        }
    }

    @Override
    public void notifyFingerPrintResult(boolean isSuccess) {
        // Answers the latest "touchIDAuth" request with a bare boolean; the callback is not
        // cleared, so a later call answers the same one again.
        if (mFingerPrintCallback != null) {
            mFingerPrintCallback.callback(isSuccess);
        }
    }

    @Override
    public void notifyBackPressed() {
        LogUtil.d(TAG, "--notifyBackPressed--");
        if (mChromiumView != null) {
            // The script lets the page's Hekr or Matrix object handle back and returns true when
            // one of them did.
            String jsShouldBack = "(function () {\n" +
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mChromiumView.evaluateJavascript(jsShouldBack, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // The result arrives as JSON text, so only "true" counts; "false", "null"
                        // or an error string all close the screen through onFinish.
                        boolean shouldBack = Boolean.parseBoolean(value);
                        if (!shouldBack && mWebInterface != null) {
                            mWebInterface.onFinish();
                        }
                    }
                });
            } else {
                // Before KitKat the script still runs, but its return value cannot be read, so
                // onFinish is never called from this path.
                mChromiumView.loadUrl("javascript:" + jsShouldBack);
            }
        }
    }

    @Override
    public void notifyPhoto(String key, String base64) {
        if (mChromiumView != null) {
            // Sent to the page as a JSON string {"key","image"} through the second bridge's
            // "notifyPhoto" handler, keyed by the value the "photo" request passed to takePhoto.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("key", key);
                jsonObject.put("image", base64);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogUtil.d(TAG, "BackPhoto: " + jsonObject.toString());
            mChromiumView.callHandler2("notifyPhoto", jsonObject.toString());
        }
    }

    @Override
    public void backAliPayResult(String key, String resultInfo, String resultStatus) {
        // The key echoes the one from the page's "aliPay" request; the result goes to the callback
        // stored by the latest such request.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("key", key);
            jsonObject.put("resultInfo", resultInfo);
            jsonObject.put("resultStatus", resultStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mAliPayCallback != null)
            mAliPayCallback.callback(jsonObject);
    }

    @Override
    public void backWxPayResult(String key, String desc, int code) {
        // Same pattern as the Ali result, answering the callback stored by the latest "wxPay"
        // request with key, desc and code.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("key", key);
            jsonObject.put("desc", desc);
            jsonObject.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mWxPayCallback != null)
            mWxPayCallback.callback(jsonObject);
    }

    @Override
    public void backScanQRCode(String key, String qrcode) {
        // Answers the callback stored by the latest "scanQRCode" request; the "qrScan" flow uses
        // notifyActivityResult instead.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("key", key);
            jsonObject.put("qrcode", qrcode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mCtrlScanCallback != null)
            mCtrlScanCallback.callback(jsonObject);
    }

    private void unregisterHandler1() {
        if (mChromiumView != null)
            mChromiumView.unregisterHandler1();
    }

    private void unregisterHandler2() {
        if (mChromiumView != null)
            mChromiumView.unregisterHandler2();
    }

    /**
     * Registers the first bridge API's handlers by name. Those that need a callback return
     * silently without one, and replies generally wrap their payload under "obj".
     */
    private void registerHandler1() {
        if (mChromiumView == null)
            return;

        //Native provide js.1
        mChromiumView.registerHandler1("currentUser", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (callback == null)
                    return;

                // Reply shape: {"obj":{"uid":..., "access_token":...}}, read from the current user
                // when the page asks.
                JSONObject root = new JSONObject();
                JSONObject object = new JSONObject();
                try {
                    object.put("uid", Hekr.getHekrUser().getUserId());
                    object.put("access_token", Hekr.getHekrUser().getToken());
                    root.put("obj", object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.callback(root);
            }
        });

        mChromiumView.registerHandler1("getDevices", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {

            }
        });

        mChromiumView.registerHandler1("login", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                handleLogin(data, callback);
            }
        });

        mChromiumView.registerHandler1("log", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {

            }
        });

        mChromiumView.registerHandler1("logout", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (callback == null)
                    return;

                // Logout is started with no result callback, and the page is answered with an
                // empty object right away.
                Hekr.getHekrUser().logout(null);
                callback.callback(new JSONObject());
            }
        });

        mChromiumView.registerHandler1("close", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                // A callback is required even though it is never invoked; the host's onFinish
                // closes the page.
                if (callback == null)
                    return;

                LogUtil.d(TAG, "Js close WebView");

                if (mWebInterface != null)
                    mWebInterface.onFinish();
            }
        });

        mChromiumView.registerHandler1("closeAll", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (callback == null)
                    return;

                // The parameters are only logged; closing is left entirely to the listener's
                // onAllPageClosed.
                if (data != null && !TextUtils.isEmpty(data.toString())) {
                    LogUtil.d(TAG, "Close all, params: " + data.toString());
                }

                //Remove all WebView
                removeAllWebView();

                LogUtil.d(TAG, "Js close all WebView");

                callback.callback(new JSONObject());
            }
        });

        mChromiumView.registerHandler1("playSound", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                handlePlaySound(data, callback);
            }
        });

        mChromiumView.registerHandler1("qrScan", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                // The callback is stored even when no listener is set, so the page waits until a
                // scan result arrives through notifyActivityResult.
                if (callback == null || mWebInterface.getContext() == null)
                    return;

                if (mHekrWebActionListener != null) {
                    mHekrWebActionListener.openScan(SCAN_AUTH_REQUEST_CODE);
                }

                mScanCallback = callback;
            }
        });

        mChromiumView.registerHandler1("touchIDAuth", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (callback == null)
                    return;

                // Only records the callback; the host app runs the check and reports through
                // notifyFingerPrintResult.
                mFingerPrintCallback = callback;
            }
        });

        mChromiumView.registerHandler1("msgId", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (callback == null)
                    return;

                JSONObject jsonObject = new JSONObject();
                try {
                    // Each call takes the next value from the shared MessageCounter, so ids grow
                    // across all pages in the process.
                    jsonObject.put("obj", MessageCounter.increaseCount());
                    callback.callback(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        mChromiumView.registerHandler1("send", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                handleSend1(data, callback);
            }
        });

        mChromiumView.registerHandler1("recv", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                handleReceive1(data, callback);
            }
        });

        mChromiumView.registerHandler1("notify", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (callback == null)
                    return;

                // The page's data is echoed back to its own "onNotify" handler; the page's
                // callback is never answered.
                mChromiumView.callHandler1("onNotify", data, new BridgeCallback() {
                    @Override
                    public void callback(Object data) {
                        LogUtil.d(TAG, "Js notify data: " + data.toString());
                    }
                });
            }
        });

        mChromiumView.registerHandler1("share", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {

            }
        });

        mChromiumView.registerHandler1("bodyUpdate", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                handleBodyUpdate(data, callback);
            }
        });

        mChromiumView.registerHandler1("IsLocalControlEnable", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (callback == null)
                    return;

                JSONObject jsonObject = new JSONObject();
                boolean flag;
                // Local control is reported only when the cloud connection for this host is
                // offline and LAN control is enabled; for example, an online cloud gives false
                // even with LAN on.
                if (!Hekr.getHekrClient().isOnline(getHost()) && Hekr.getHekrLANControl().isLANControlEnabled())
                    flag = true;
                else
                    flag = false;
                try {
                    jsonObject.put("OnLocalControlFlag", flag);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.callback(jsonObject);
            }
        });

        mChromiumView.registerHandler1("open", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                handleOpenUrl1(data, callback);
            }
        });
    }

    /**
     * Registers the second bridge API's handlers. Unlike the first set, most of them act without
     * needing a callback, and device replies are returned unwrapped.
     */
    private void registerHandler2() {
        if (mChromiumView == null)
            return;

        //Native provide js.2
        mChromiumView.registerHandler2("send", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                handleSend2(data, callback);
            }
        });

        mChromiumView.registerHandler2("photo", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                // A non-empty string key is required; a JSON object payload is ignored.
                if (data == null || TextUtils.isEmpty(data.toString())) {
                    return;
                }

                if (data instanceof String) {
                    String key = (String) data;

                    if (mHekrWebActionListener != null)
                        mHekrWebActionListener.takePhoto(key);
                }
            }
        });

        mChromiumView.registerHandler2("close", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                // Unlike the first bridge's "close", no callback is required here.
                LogUtil.d(TAG, "Js2 close WebView");

                if (mWebInterface != null)
                    mWebInterface.onFinish();
            }
        });

        mChromiumView.registerHandler2("vibrate", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 vibrate");
                if (data instanceof String) {
                    try {
                        // The payload is a millisecond count as text, e.g. "200" vibrates for 200
                        // ms; text that is not a number is caught and logged.
                        int millisecond = Integer.parseInt((String) data);
                        Vibrator vibrator = (Vibrator) mWebInterface.getContext()
                                .getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null) {
                            vibrator.vibrate(millisecond);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        mChromiumView.registerHandler2("color", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 color");
                if (data instanceof String) {
                    String color = (String) data;
                    // setBackgroundColor only checks the form "#" followed by 6 or 8 characters
                    // before passing the value on.
                    setBackgroundColor(color);
                }
            }
        });

        mChromiumView.registerHandler2("open", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 open url");
                if (data instanceof JSONObject) {
                    JSONObject object = (JSONObject) data;
                    try {
                        // Both "url" and "system" are required; a missing key throws a
                        // JSONException, which is logged, and nothing is opened.
                        String url = object.getString("url");
                        boolean isSys = object.getBoolean("system");
                        handleOpenUrl2(url, isSys);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mChromiumView.registerHandler2("jump", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 jump through url");
                if (data instanceof String) {
                    String webUrl = (String) data;

                    if (mHekrWebActionListener != null)
                        mHekrWebActionListener.onJumpNative(webUrl);
                }
            }
        });

        mChromiumView.registerHandler2("openPage", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 openPage" + data);
                if (data instanceof JSONObject) {
                    JSONObject object = (JSONObject) data;
                    String action;
                    JSONObject params;
                    try {
                        action = object.getString("action");
                        // "data" must be a JSON object; any failure, including a missing action,
                        // is caught and the page gets no reply.
                        params = object.getJSONObject("data");
                        if (mHekrWebActionListener != null)
                            mHekrWebActionListener.openPage(action, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mChromiumView.registerHandler2("screenShot", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 screenShot" + data);
                if (mHekrWebActionListener != null) {
                    mHekrWebActionListener.screenShot();
                }
            }
        });

        //JS2 handler, opens the url in the system browser without callback
        mChromiumView.registerHandler2("openURL", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 open url");
                if (data instanceof JSONObject) {
                    JSONObject object = (JSONObject) data;
                    try {
                        String url = object.getString("url");
                        // Always opens in the system browser, whatever other fields the payload
                        // carries.
                        handleOpenUrl2(url, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mChromiumView.registerHandler2("aliPay", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 aliPay");
                if (data instanceof JSONObject) {
                    JSONObject object = (JSONObject) data;
                    try {
                        String key = object.getString("key");
                        String backEnd = object.getString("data");

                        if (mHekrWebActionListener != null) {
                            // The callback is stored only when a listener exists, so with no
                            // listener the page's request is dropped with no reply.
                            mHekrWebActionListener.aliPay(key, backEnd);
                            mAliPayCallback = callback;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mChromiumView.registerHandler2("wxPay", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 wxPay");
                if (data instanceof JSONObject) {
                    JSONObject object = (JSONObject) data;
                    try {
                        String key = object.getString("key");
                        // The params object is passed to the listener as JSON text.
                        JSONObject params = object.getJSONObject("data");
                        if (mHekrWebActionListener != null) {
                            mHekrWebActionListener.wxPay(key, params.toString());
                            mWxPayCallback = callback;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mChromiumView.registerHandler2("scanQRCode", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 scanQRCode");
                if (data instanceof JSONObject) {
                    JSONObject object = (JSONObject) data;
                    try {
                        String key = object.getString("key");
                        if (mHekrWebActionListener != null) {
                            mHekrWebActionListener.scanQRCode(key);
                            // Answered later through backScanQRCode, which wraps the key and the
                            // scanned text.
                            mCtrlScanCallback = callback;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The device-message subscription for the current bean starts together with the second
        // bridge's handlers.
        handleReceive2();
    }

    private void initHekrUser2() {
        if (mChromiumView != null) {
            String token = Hekr.getHekrUser().getToken();
            String uid = Hekr.getHekrUser().getUserId();
            try {
                JSONObject jsonObject = new JSONObject();
                // putOpt leaves a key out when its value is null, so a logged-out user produces an
                // object without token or uid.
                jsonObject.putOpt("token", token);
                jsonObject.putOpt("uid", uid);
                jsonObject.putOpt("name", "");
                mChromiumView.callHandler2("notifyUser", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initHekrUser() {
        // Same {"obj":{"uid","access_token"}} shape as the "currentUser" reply, pushed unprompted
        // after the page finishes loading.
        JSONObject root = new JSONObject();
        JSONObject object = new JSONObject();
        try {
            object.put("uid", Hekr.getHekrUser().getUserId());
            object.put("access_token", Hekr.getHekrUser().getToken());
            root.put("obj", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        userChange(root);
    }

    private void userChange(JSONObject data) {
        if (mChromiumView != null) {
            // The same object goes to both bridges, to "onUserChange" on the first and "user" on
            // the second, so a page can use either API.
            mChromiumView.callHandler1("onUserChange", data, new BridgeCallback() {
                @Override
                public void callback(Object data) {

                }
            });
            mChromiumView.callHandler2("user", data);
        } else {
            LogUtil.d(TAG, "updateUser->onUserChange, bridge is null!");
        }
    }

    private void removeAllWebView() {
        // Only informs the listener; this client neither closes nor destroys any view here.
        if (mHekrWebActionListener != null)
            mHekrWebActionListener.onAllPageClosed();
    }

    private void handleSend1(Object data, BridgeCallback callback) {
        // A null callback still reaches callbackErrorMessage, which builds the error object but
        // sends nothing.
        if (callback == null || data == null) {
            LogUtil.d(TAG, "Data is null or bridge is null");
            callbackErrorMessage(callback, "Data is null or bridge is null");
            return;
        }

        LogUtil.d(TAG, "Js1 send message: " + data.toString());
        try {
            JSONObject jsonObject = new JSONObject(data.toString());
            String devTid;
            Boolean raw;
            JSONObject command;

            // All three keys are required, even though only "raw" controls the msgId handling
            // below.
            if (!jsonObject.has("tid") || !jsonObject.has("command") ||
                    !jsonObject.has("raw")) {
                LogUtil.d(TAG, "Data from Js does not contains tid or command or raw");
                callbackErrorMessage(callback, "Data from Js does not contains tid or command or raw");
                return;
            }
            devTid = jsonObject.getString("tid");
            raw = jsonObject.getBoolean("raw");
            // getString turns a nested object into its JSON text, so "command" may arrive either
            // as an object or as a string holding one.
            command = new JSONObject(jsonObject.getString("command"));

            // With raw=false the page's msgId is dropped from the command before it is sent.
            if (!raw)
                command.remove("msgId");

            // Version 1 makes replies and errors come back wrapped under "obj".
            sendMessage(devTid, command, callback, 1);

        } catch (JSONException e) {
            e.printStackTrace();
            callbackErrorMessage(callback, "Json error");
        }
    }

    private void handleSend2(Object data, BridgeCallback callback) {
        if (callback == null || data == null) {
            LogUtil.d(TAG, "Data is null or bridge is null");
            callbackErrorMessage(callback, "Data is null or bridge is null");
            return;
        }

        LogUtil.d(TAG, "Js2 send message: " + data.toString());
        try {
            JSONObject jsonObject = new JSONObject(data.toString());
            String devTid = null;
            String subDevTid = null;
            JSONObject paramObj;
            String action;

            // msgId is required to be present but is not read here; the whole object is forwarded
            // as the message.
            if (!jsonObject.has("action") || !jsonObject.has("params") ||
                    !jsonObject.has("msgId")) {
                LogUtil.d(TAG, "Data from Js does not contains msgId or action or params");
                callbackErrorMessage(callback, "Data from Js does not contains msgId or action or params");
                return;
            }

            action = jsonObject.getString("action");
            // "appSend" and any other action except "appGroupSend" go through the same device-id
            // checks; group sends skip them and use the bean's group list.
            if (TextUtils.equals(action, "appSend")) {
                paramObj = jsonObject.getJSONObject("params");
                if (paramObj.has("devTid") || paramObj.has("subDevTid")) {
                    if (paramObj.has("devTid"))
                        devTid = paramObj.getString("devTid");
                    if (paramObj.has("subDevTid"))
                        subDevTid = paramObj.getString("subDevTid");
                } else {
                    LogUtil.d(TAG, "Data from Js does not contains devTid");
                    callbackErrorMessage(callback, "Data from Js does not contains devTid");
                    return;
                }

                if (TextUtils.isEmpty(devTid) && TextUtils.isEmpty(subDevTid)) {
                    LogUtil.d(TAG, "DevTid and SunDevTid is invalid");
                    callbackErrorMessage(callback, "DevTid and SunDevTid is invalid");
                    return;
                }

                // devTid wins when both are given; for example params {"subDevTid":"s1"} routes by
                // "s1", while {"devTid":"d1","subDevTid":"s1"} routes by "d1".
                sendMessage(TextUtils.isEmpty(devTid) ? subDevTid : devTid, jsonObject, callback, 2);
            } else if (TextUtils.equals(action, "appGroupSend")) {
                sendGroupMessage(jsonObject, callback, 2);
            } else {
                paramObj = jsonObject.getJSONObject("params");
                if (paramObj.has("devTid") || paramObj.has("subDevTid")) {
                    if (paramObj.has("devTid"))
                        devTid = paramObj.getString("devTid");
                    if (paramObj.has("subDevTid"))
                        subDevTid = paramObj.getString("subDevTid");
                } else {
                    LogUtil.d(TAG, "Data from Js does not contains devTid");
                    callbackErrorMessage(callback, "Data from Js does not contains devTid");
                    return;
                }

                if (TextUtils.isEmpty(devTid) && TextUtils.isEmpty(subDevTid)) {
                    LogUtil.d(TAG, "DevTid and SunDevTid is invalid");
                    callbackErrorMessage(callback, "DevTid and SunDevTid is invalid");
                    return;
                }

                sendMessage(TextUtils.isEmpty(devTid) ? subDevTid : devTid, jsonObject, callback, 2);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            callbackErrorMessage(callback, "Json error");
        }
    }

    /**
     * Routes by mControlType. Cloud-first and LAN-first modes fall back to the other path,
     * LAN-if-online requires the target's LAN client to be online, and plain TYPE_CLOUD or
     * TYPE_LAN send without checking reachability.
     */
    private void sendMessage(String devTid, JSONObject message, BridgeCallback callback,
                             final int version) {
        if (mControlType == WebControlType.TYPE_CLOUD_OTHERWISE_LAN) {
            // In cloud-first mode with the cloud offline and LAN disabled, control falls through
            // to the shared "not available" error below.
            if (Hekr.getHekrClient().isOnline(getHost())) {
                sendToCloud(devTid, message, callback, version);
                return;
            } else {
                if (Hekr.getHekrLANControl().isLANControlEnabled()) {
                    sendToLAN(devTid, message, callback, version);
                    return;
                }
            }
        } else if (mControlType == WebControlType.TYPE_LAN_OTHERWISE_CLOUD) {
            if (Hekr.getHekrLANControl().isLANControlEnabled()) {
                sendToLAN(devTid, message, callback, version);
                return;
            } else if (Hekr.getHekrClient().isOnline(getHost())) {
                sendToCloud(devTid, message, callback, version);
                return;
            }
        } else if (mControlType == WebControlType.TYPE_LAN_IF_ONLINE_OTHERWISE_CLOUD) {
            // The device's LAN client must exist and report online; otherwise the message goes to
            // the cloud when it is reachable.
            if (Hekr.getHekrLANControl().isLANControlEnabled() &&
                    Hekr.getHekrLANControl().getDeviceClient(devTid) != null &&
                    Hekr.getHekrLANControl().getDeviceClient(devTid).isOnline()) {
                sendToLAN(devTid, message, callback, version);
                return;
            } else if (Hekr.getHekrClient().isOnline(getHost())) {
                sendToCloud(devTid, message, callback, version);
                return;
            }
        } else if (mControlType == WebControlType.TYPE_CLOUD) {
            sendToCloud(devTid, message, callback, version);
            return;
        } else if (mControlType == WebControlType.TYPE_LAN) {
            sendToLAN(devTid, message, callback, version);
            return;
        }

        // Reached only when a fallback mode finds neither path usable, or mControlType matches
        // none of the listed values.
        LogUtil.d(TAG, "Web socket and LAN socket are either not available");
        callbackErrorMessage(callback, "Web socket and LAN socket are either not available");
    }

    /**
     * Group messages never use LAN. Modes that allow the cloud send there, and LAN-only or
     * LAN-enabled cloud-offline cases reply with an error.
     */
    private void sendGroupMessage(JSONObject message, BridgeCallback callback, final int version) {
        if (mControlType == WebControlType.TYPE_CLOUD_OTHERWISE_LAN) {
            if (Hekr.getHekrClient().isOnline(getHost())) {
                sendGroupToCloud(message, callback, version);
                return;
            } else {
                if (Hekr.getHekrLANControl().isLANControlEnabled()) {
                    LogUtil.e(TAG, "Group is not supported in LAN Control");
                    callbackErrorMessage(callback, "Group is not support in LAN Control");
                    return;
                }
            }
        } else if (mControlType == WebControlType.TYPE_LAN_OTHERWISE_CLOUD ||
                mControlType == WebControlType.TYPE_LAN_IF_ONLINE_OTHERWISE_CLOUD) {
            // In the LAN-first modes, an enabled LAN only causes a log line, and the group is sent
            // by the cloud when it is online.
            if (Hekr.getHekrLANControl().isLANControlEnabled()) {
                LogUtil.e(TAG, "Group is not supported in LAN Control. The message will be send by cloud");
            }
            if (Hekr.getHekrClient().isOnline(getHost())) {
                sendGroupToCloud(message, callback, version);
                return;
            }
        } else if (mControlType == WebControlType.TYPE_CLOUD) {
            sendGroupToCloud(message, callback, version);
            return;
        } else if (mControlType == WebControlType.TYPE_LAN) {
            // With TYPE_LAN and LAN disabled, neither branch returns, so the generic "not
            // available" error is sent instead.
            if (Hekr.getHekrLANControl().isLANControlEnabled()) {
                LogUtil.e(TAG, "Group is not support in LAN Control");
                callbackErrorMessage(callback, "Group is not support in LAN Control");
                return;
            }
        }

        LogUtil.d(TAG, "Web socket and LAN socket are either not available");
        callbackErrorMessage(callback, "Web socket and LAN socket are either not available");
    }

    private void sendToCloud(String devTid, final JSONObject message, final BridgeCallback callback,
                             final int version) {
        // devTid is not used on this path; the message goes to getHost() and its reply is
        // formatted for the given bridge version.
        Hekr.getHekrClient().sendMessage(message, new HekrMsgCallback() {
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
            public void onError(int code, String detail) {
                callbackErrorMessage(callback, detail, version);
            }
        }, getHost());
    }

    private void sendToLAN(String devTid, final JSONObject message, final BridgeCallback callback,
                           final int version) {
        // LAN sends need a client registered for this exact devTid; without one the page gets an
        // unversioned error object.
        IHekrDeviceClient deviceClient = Hekr.getHekrLANControl().getDeviceClient(devTid);
        if (deviceClient != null) {
            deviceClient.sendMessage(message, new HekrMsgCallback() {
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
                public void onError(int code, String detail) {
                    callbackErrorMessage(callback, detail, version);
                }
            });
        } else {
            LogUtil.e(TAG, "No LAN device connected!");
            callbackErrorMessage(callback, "No LAN device connected!");
        }
    }

    private void sendGroupToCloud(final JSONObject message, final BridgeCallback callback,
                                  final int version) {
        // Without a group list on the bean, the page gets a versioned "No group info" error.
        if (mWebBean == null || mWebBean.getDevicesInGroup() == null) {
            callbackErrorMessage(callback, "No group info", version);
            return;
        }

        List<DeviceInfoInGroupBean> devicesInGroup = mWebBean.getDevicesInGroup();
        // Hosts are de-duplicated, so the message is sent once per distinct host; for example,
        // three devices on two hosts produce two sends, and the same callback may be answered up
        // to twice.
        Set<String> hosts = new HashSet<>();
        for (DeviceInfoInGroupBean beanGroup : devicesInGroup) {
            hosts.add(beanGroup.getConnectHost());
        }

        for (String host : hosts) {
            Hekr.getHekrClient().sendMessage(message, new HekrMsgCallback() {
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
                public void onError(int code, String detail) {
                    callbackErrorMessage(callback, detail, version);
                }
            }, host);
        }
    }

    private void sendBackToJs(String data, BridgeCallback callback, int version) {
        // Once the view is gone, for example after reset, late replies are dropped.
        if (mChromiumView == null)
            return;

        try {
            // For example, a reply "{"code":200}" reaches a version 1 page as {"obj":{"code":200}}
            // and a version 2 page unchanged; text that is not a JSON object is only logged.
            if (version == 1) {
                JSONObject finalObj = new JSONObject();
                finalObj.put("obj", new JSONObject(data));
                if (callback != null)
                    callback.callback(finalObj);
            } else if (version == 2) {
                JSONObject finalObj = new JSONObject(data);
                if (callback != null)
                    callback.callback(finalObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void callbackTimeoutMessage(BridgeCallback callback) {
        if (mChromiumView == null)
            return;

        JSONObject object = new JSONObject();
        try {
            // The timeout reply is always the bare {"error":"timeout"}, never wrapped under "obj",
            // whichever bridge version asked.
            object.put("error", "timeout");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (callback != null)
            callback.callback(object);
    }

    /**
     * Same parsing as the two-argument variant, but for version 1 the result is wrapped under
     * "obj"; any version other than 1 or 2 sends nothing.
     */
    private void callbackErrorMessage(BridgeCallback callback, String data, int version) {
        if (mChromiumView == null)
            return;

        JSONObject finalObj = null;
        try {
            // Error text that is itself a JSON object is passed through unchanged. A JSON array
            // sends nothing. Anything else is wrapped, e.g. "Json error" becomes {"error":"Json
            // error"}.
            Object json = new JSONTokener(data).nextValue();
            if (json instanceof JSONObject) {
                finalObj = new JSONObject(data);
            } else if (json instanceof JSONArray) {
                LogUtil.d(TAG, "JsonArray, no callback");
            } else {
                finalObj = new JSONObject();
                finalObj.put("error", data);
            }

            if (callback != null && finalObj != null) {
                if (version == 1) {
                    JSONObject object = new JSONObject();
                    object.put("obj", finalObj);
                    callback.callback(object);
                } else if (version == 2) {
                    callback.callback(finalObj);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Version-less variant used for local validation errors; it never adds the "obj" wrapper.
     */
    private void callbackErrorMessage(BridgeCallback callback, String data) {
        if (mChromiumView == null)
            return;

        JSONObject finalObj = null;
        try {
            Object json = new JSONTokener(data).nextValue();
            if (json instanceof JSONObject) {
                finalObj = new JSONObject(data);
            } else if (json instanceof JSONArray) {
                LogUtil.d(TAG, "JsonArray, no callback");
            } else {
                finalObj = new JSONObject();
                finalObj.put("error", data);
            }

            if (callback != null && finalObj != null)
                callback.callback(finalObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects {"funcId":..., "filter":{...}}; the filter stays registered until reload or reset
     * releases it through mFilters.
     */
    private void handleReceive1(Object data, final BridgeCallback callback) {
        if (mChromiumView == null)
            return;

        if (callback == null || data == null || TextUtils.isEmpty(data.toString()))
            return;

        LogUtil.d(TAG, "Js1 wants to receive data: " + data.toString());
        try {
            JSONObject dataObj = new JSONObject(data.toString());
            final String funcId = dataObj.getString("funcId");
            JSONObject filterObj = dataObj.getJSONObject("filter");
            IMessageFilter filter = new MessageFilter(filterObj);
            // Added before subscribing so the filter is always released later, even if the page
            // never asks to stop.
            mFilters.add(filter);
            Hekr.getHekrClient().receiveMessage(filter, new HekrMsgCallback() {
                @Override
                public void onReceived(String data) {
                    JSONObject finalObj = new JSONObject();
                    try {
                        LogUtil.d(TAG, "Device or cloud send data to html: " + data + " ID:" + funcId);
                        finalObj.put("funcId", funcId);
                        finalObj.put("obj", new JSONObject(data));
                        // The stored callback is invoked again for every matching message, each
                        // carrying funcId and the message under "obj".
                        callback.callback(finalObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (mChromiumView != null) {
                        // Each message is also pushed to the page's "onRecv" handler, even when
                        // parsing failed and finalObj lacks "obj".
                        mChromiumView.callHandler1("onRecv", finalObj, new BridgeCallback() {
                            @Override
                            public void callback(Object data) {
                                //do nothing
                            }
                        });
                    }
                }

                @Override
                public void onError(int code, String detail) {
                    LogUtil.d(TAG, "Receive Error: " + detail);
                }

                @Override
                public void onTimeout() {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribes the second bridge to device messages for the current bean; without a view or bean
     * it does nothing.
     */
    private void handleReceive2() {
        if (mChromiumView == null)
            return;

        try {
            if (mWebBean != null) {
                IMessageFilter filter;

                if (mWebBean.getParams() != null && mWebBean.getParams().get("group") != null
                        && TextUtils.equals((CharSequence) mWebBean.getParams().get("group"), "true")) {
                    LogUtil.d(TAG, "Js2 wants to receive data: no filter");
                    filter = new IMessageFilter() {
                        @Override
                        public boolean doFilter(String msg) {
                            return true;
                        }
                    };
                } else {
                    JSONObject paramObj = new JSONObject();
                    JSONObject filterObj = new JSONObject();

                    paramObj.putOpt("devTid", mWebBean.getDevTid());
                    // subDevTid is added only for sub-devices; for other types the filter matches
                    // on devTid alone.
                    if (mWebBean.getType() == DeviceType.DEVICE_SUB)
                        paramObj.putOpt("subDevTid", mWebBean.getSubDevTid());
                    filterObj.put("params", paramObj);

                    LogUtil.d(TAG, "Js2 wants to receive data: " + filterObj.toString());
                    filter = new MessageFilter(filterObj);
                }
                mFilters.add(filter);
                Hekr.getHekrClient().receiveMessage(filter, new HekrMsgCallback() {
                    @Override
                    public void onReceived(String data) {
                        LogUtil.d(TAG, "Device or cloud send data to html2: " + data);
                        // Messages are forwarded as raw text to the page's "notifyDevEvent"
                        // handler; nothing is wrapped.
                        if (mChromiumView != null)
                            mChromiumView.callHandler2("notifyDevEvent", data);
                    }

                    @Override
                    public void onError(int code, String detail) {
                        LogUtil.d(TAG, "Receive Error: " + detail);
                    }

                    @Override
                    public void onTimeout() {

                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleLogin(Object data, final BridgeCallback callback) {
        if (mChromiumView == null)
            return;

        if (callback == null || data == null || TextUtils.isEmpty(data.toString()))
            return;

        try {
            JSONObject dataObj = new JSONObject(data.toString());
            // A payload without both userName and password gets no reply at all.
            if (dataObj.has("userName") && dataObj.has("password")) {
                String name = dataObj.getString("userName");
                String password = dataObj.getString("password");
                Hekr.getHekrUser().login(name, password, new HekrRawCallback() {
                    @Override
                    public void onSuccess(int code, byte[] response) {
                        JSONObject finalObj = new JSONObject();
                        try {
                            // The raw response body is returned as a string under "obj", not
                            // parsed as JSON.
                            finalObj.put("obj", new String(response));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (mChromiumView != null)
                            callback.callback(finalObj);
                    }

                    @Override
                    public void onError(int code, byte[] response) {
                        // The HTTP code becomes the error text, e.g. 401 parses as a number, so
                        // the page receives {"obj":{"error":"401"}}.
                        callbackErrorMessage(callback, String.valueOf(code), 1);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any "type" other than "Vibrate" is treated as a sound URI for MediaPlayer; the page is
     * answered with an empty object once playback has started or the request was skipped.
     */
    private void handlePlaySound(Object data, BridgeCallback callback) {
        if (mChromiumView == null)
            return;

        if (callback == null || data == null || TextUtils.isEmpty(data.toString())) {
            return;
        }

        try {
            JSONObject object = new JSONObject(data.toString());
            if (object.has("type")) {
                if (mWebInterface.getContext() != null) {
                    if (TextUtils.equals("Vibrate", object.getString("type"))) {
                        // The vibrator service is looked up once and cached in mVibrator for later
                        // calls.
                        if (mVibrator == null) {
                            mVibrator = (Vibrator) mWebInterface.getContext().
                                    getSystemService(Context.VIBRATOR_SERVICE);
                        }

                        if (mVibrator != null) {
                            // The duration is fixed at 1000 ms; the payload cannot change it.
                            mVibrator.vibrate(1000);
                        }
                    } else {
                        String sound = object.getString("type");
                        MediaPlayer player = new MediaPlayer();
                        // Each sound uses its own player, which is released when playback
                        // completes.
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                        try {
                            player.setDataSource(mWebInterface.getContext(), Uri.parse(sound));
                            player.prepare();
                        } catch (IOException | RuntimeException e) {
                            // The player is released before the exception is rethrown; an
                            // IOException is then caught below and the page still gets its reply.
                            player.release();
                            throw e;
                        }
                        player.start();
                    }
                }
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        callback.callback(new JSONObject());
    }

    /**
     * The payload only has to be non-empty; the color is read from the page itself, and the result
     * goes to the action listener, never to the callback.
     */
    private void handleBodyUpdate(Object data, BridgeCallback callback) {
        if (callback == null || data == null || TextUtils.isEmpty(data.toString()))
            return;

        // Single-element arrays let the JavaScript result callbacks store values the later
        // callback can read.
        final String[] hex = new String[1];
        final String[] rgb = new String[1];
        if (mChromiumView != null) {
            // Reads the computed body background, usually in the form "rgb(r, g, b)" or "rgba(r,
            // g, b, a)".
            String jsGetBackgroundRGB = "document.body.ownerDocument.defaultView" +
                    ".getComputedStyle(document.body).backgroundColor";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mChromiumView.evaluateJavascript(jsGetBackgroundRGB, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String rgba) {
                        LogUtil.d(TAG, "Background RGB Color from JS is:" + rgba);
                        rgb[0] = rgba;
                    }
                });
            }

            // Reads an explicit data-app-color attribute, which takes priority over the computed
            // color when present.
            String jsGetBackgroundHEX = "document.body.getAttribute('data-app-color')";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mChromiumView.evaluateJavascript(jsGetBackgroundHEX, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        LogUtil.d(TAG, "Background HEX Color from JS is:" + s);
                        hex[0] = s;

                        String backgroundColor = "";
                        // A missing attribute comes back as the JSON text "null", so that value
                        // falls back to the computed color read by the earlier script.
                        String orgColor = !TextUtils.isEmpty(hex[0]) && !"null".equals(hex[0]) ? hex[0] : rgb[0];
                        LogUtil.d(TAG, "BackgroundColor is:" + orgColor);
                        if (!TextUtils.isEmpty(orgColor)) {
                            // evaluateJavascript returns strings JSON-quoted, so the quotes are
                            // stripped before parsing.
                            orgColor = orgColor.replace("\"", "").trim();
                            if (orgColor.startsWith("rgba(") && orgColor.endsWith(")")) {
                                orgColor = orgColor.replace("rgba(", "").replace(")", "").trim();
                                String[] rgbas = orgColor.split(",");
                                if (rgbas.length == 4) {
                                    try {
                                        int r = Integer.parseInt(rgbas[0].trim());
                                        int g = Integer.parseInt(rgbas[1].trim());
                                        int b = Integer.parseInt(rgbas[2].trim());
                                        // Alpha is scaled from 0..1 to 0..255, e.g. "rgba(255, 0,
                                        // 0, 0.5)" gives a = round(127.5) = 128 and the color
                                        // "#80ff0000".
                                        int a = Math.round(Float.parseFloat(rgbas[3].trim()) * 255);

                                        if (r < 0 || r > 255 || g < 0 || g > 255 ||
                                                b < 0 || b > 255 || a < 0 || a > 255) {
                                            backgroundColor = "";
                                        } else {
                                            // Alpha comes first in the output, as Android's
                                            // #AARRGGBB color strings expect.
                                            backgroundColor = String.format("#%02x%02x%02x%02x", a, r, g, b);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (orgColor.startsWith("rgb(") && orgColor.endsWith(")")) {
                                orgColor = orgColor.replace("rgb(", "").replace(")", "").trim();
                                String[] rgbs = orgColor.split(",");
                                if (rgbs.length == 3) {
                                    try {
                                        int r = Integer.parseInt(rgbs[0].trim());
                                        int g = Integer.parseInt(rgbs[1].trim());
                                        int b = Integer.parseInt(rgbs[2].trim());

                                        if (r < 0 || r > 255 || g < 0 || g > 255 ||
                                                b < 0 || b > 255) {
                                            backgroundColor = "";
                                        } else {
                                            // For example, "rgb(16, 32, 48)" becomes "#102030".
                                            backgroundColor = String.format("#%02x%02x%02x", r, g, b);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (orgColor.startsWith("#") && (orgColor.length() == 7 || orgColor.length() == 9)) {
                                // Hex values are passed on unchecked apart from their length: 7
                                // for #RRGGBB or 9 for #AARRGGBB.
                                backgroundColor = orgColor;
                            }

                            if (!TextUtils.isEmpty(backgroundColor) && mHekrWebActionListener != null) {
                                LogUtil.d(TAG, "Parsed background color from Js is:" + backgroundColor);
                                mHekrWebActionListener.onGetBackgroundColor(backgroundColor);
                            }
                        }
                    }
                });
            }
        }
    }

    private void setBackgroundColor(String color) {
        // For example, "#fff" (length 4) or "red" is logged and ignored; only the length and the
        // leading "#" are checked.
        if (TextUtils.isEmpty(color) || !color.startsWith("#") ||
                (color.length() != 7 && color.length() != 9)) {
            LogUtil.d(TAG, "Wrong background color format: " + color);
            return;
        }

        if (mHekrWebActionListener != null) {
            LogUtil.d(TAG, "Background color from Js2 is:" + color);
            mHekrWebActionListener.onGetBackgroundColor(color);
        }
    }

    private void handleOpenUrl1(Object data, BridgeCallback callback) {
        // The callback is never answered; only a payload with a "url" key opens anything.
        if (data == null)
            return;
        try {
            JSONObject dataObj = new JSONObject(data.toString());
            if (dataObj.has("url")) {
                openUrlBySystem(dataObj.getString("url"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleOpenUrl2(String web, boolean isSystem) {
        // Only system opening is supported; a request to open inside the app is logged and
        // dropped.
        if (isSystem) {
            openUrlBySystem(web);
        } else {
            LogUtil.d(TAG, "Opening url in app is not implemented");

        }
    }

    private void openUrlBySystem(String web) {
        try {
            Uri uri = Uri.parse(web);
            // An ACTION_VIEW intent lets the system choose the app; any failure, such as no
            // matching activity, is caught and logged.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mWebInterface.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs the connection changes; nothing is forwarded to the page.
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
     * Forwards connectivity changes to the page's "notifyNetwork" handler.
     */
    private class WebNetObservable implements NetObservable {

        @Override
        public void onNetOn() {
            try {
                if (mChromiumView != null) {
                    NetType netType = NetworkUtil.getConnectedType(mChromiumView.getContext());
                    JSONObject object = new JSONObject();
                    // Connection types map to "WiFi", "WWAN" or otherwise "NotReachable".
                    if (netType == NetType.WIFI)
                        object.put("network", "WiFi");
                    else if (netType == NetType.MOBILE)
                        object.put("network", "WWAN");
                    else
                        object.put("network", "NotReachable");
                    mChromiumView.callHandler2("notifyNetwork", object.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onNetOff() {
            try {
                if (mChromiumView != null) {
                    JSONObject object = new JSONObject();
                    object.put("network", "NotReachable");
                    mChromiumView.callHandler2("notifyNetwork", object.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports LAN state to the page: per-device online changes for the bean's device, and LAN
     * being switched on or off.
     */
    private class WebLANListener implements HekrLANStatusListener {

        private int UNKNOWN = 0;
        private int ONLINE = 1;
        private int OFFLINE = 2;

        /**
         * Starts as UNKNOWN for both, so the first known status always differs from preState and
         * is sent once.
         */
        private int state = UNKNOWN;
        private int preState = UNKNOWN;

        @Override
        public void onDeviceStatusChanged(String devTid) {
            try {
                // Status changes for devices other than the bean's devTid are ignored.
                if (mWebBean != null && TextUtils.equals(devTid, mWebBean.getDevTid())) {
                    JSONObject object = new JSONObject();
                    object.put("mode", "LAN");
                    object.put("online", false);
                    IHekrDeviceClient deviceClient = Hekr.getHekrLANControl().
                            getDeviceClient(devTid);
                    if (deviceClient != null) {
                        boolean online = deviceClient.isOnline();
                        // When no client exists, state stays as it was, so the default offline
                        // object is usually not sent.
                        preState = state;
                        state = online ? ONLINE : OFFLINE;
                        object.put("online", online);
                    }
                    // Only real transitions are reported, e.g. ONLINE followed by ONLINE sends
                    // nothing, while ONLINE followed by OFFLINE sends
                    // {"mode":"LAN","online":false}.
                    if (state != preState) {
                        if (mChromiumView != null) {
                            mChromiumView.callHandler2("notifyControl", object.toString());
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDeviceStatusError(String devTid, int code, String detail) {

        }

        @Override
        public void onStatusChanged(boolean enabled) {
            LogUtil.d(TAG, "On Lan enabled: " + enabled);
            if (mChromiumView != null) {
                JSONObject data = new JSONObject();
                try {
                    data.put("lan", enabled);
                    // The first bridge receives only the enabled flag, as {"lan": true/false}.
                    mChromiumView.callHandler1("onLocalControlFlag", data.toString(),
                            new BridgeCallback() {
                                @Override
                                public void callback(Object data) {
                                    //do nothing
                                }
                            });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject controlInfo = new JSONObject();
                    // Disabled LAN reports {"mode":"Cloud"} with no online field; enabled LAN adds
                    // the bean device's LAN online state, defaulting to false.
                    controlInfo.put("mode", enabled ? "LAN" : "Cloud");
                    if (enabled) {
                        controlInfo.put("online", false);
                        if (mWebBean != null) {
                            String devTid = mWebBean.getDevTid();
                            IHekrDeviceClient deviceClient = Hekr.getHekrLANControl().
                                    getDeviceClient(devTid);
                            if (deviceClient != null) {
                                controlInfo.put("online", deviceClient.isOnline());
                            }
                        }
                    }
                    mChromiumView.callHandler2("notifyControl", controlInfo.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
