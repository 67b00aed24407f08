/*
 * Hosts a main web page and a second device-control web page in two stacked containers and carries
 * requests between them and native features. Calls from the main page arrive through
 * WebPageStatusListener and start permission prompts, pickers, the scanner, location lookups,
 * downloads or SDK setup. Their results go back through mHekrWeb, tagged with the key the page
 * sent. Notifications from the launch intent or the event bus are forwarded at once when mHekrWeb
 * exists, and otherwise held until the main page finishes loading. Opening a control page shows a
 * progress dialog driven by an animator that waits at 90 until the control page reports it has
 * loaded.
 */
package me.welvelor.cos.ui;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jaeger.library.StatusBarUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welvelor.cos.R;
import me.welvelor.cos.entity.DeviceBean;
import me.welvelor.cos.entity.GroupBean;
import me.welvelor.cos.entity.UpdateBean;
import me.welvelor.cos.event.NotificationEvent;
import me.welvelor.cos.instance.Moauth;
import me.welvelor.cos.location.LocationUtil;
import me.welvelor.cos.location.PermissionsUtil;
import me.welvelor.cos.presenter.MainPresenter;
import me.welvelor.cos.utils.DCUtil;
import me.welvelor.cos.utils.FileUtil;
import me.welvelor.cos.utils.ImageUtil;
import me.welvelor.cos.utils.PackageUtil;
import me.welvelor.cos.utils.ShareUtil;
import me.welvelor.cos.view.MainView;
import me.welvelor.cos.widget.MaterialDialogs;
import me.welvelor.cos.widget.WebProgress;
import me.welvelor.sdk.CloudDomainType;
import me.welvelor.sdk.DeviceType;
import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.HekrSDK;
import me.welvelor.sdk.IHekrWebClient;
import me.welvelor.sdk.entity.DeviceInfoInGroupBean;
import me.welvelor.sdk.entity.HekrWebBean;
import me.welvelor.sdk.inter.HekrWebActionListener;
import me.welvelor.sdk.web.WebControlType;
import me.welvelor.support.event.PushMessageEvent;
import me.welvelor.support.utils.LogUtil;
import me.welvelor.web.HekrWeb;
import me.welvelor.web.HekrWebInterface;
import me.welvelor.web.HekrWebStatusListener;
import me.iwf.photopicker.PhotoPicker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.reactivestreams.Publisher;
import org.xwalk.core.XWalkView;

/**
 * Acts as the view that MainPresenter drives and as the host that both web layers call back into.
 * Most shared state lives in fields that one callback writes and a later callback reads, so the
 * order of those callbacks matters.
 */
public class MainActivity extends AppCompatActivity implements MainView, HekrWebInterface,
        me.welvelor.sdk.web.HekrWebInterface {
    private final static String TAG = MainActivity.class.getSimpleName();
    /**
     * fl_main_container holds the main web view and stays hidden until its page finishes.
     * fl_main_control_container holds the control web view, which is layered over it.
     */
    @BindView(R.id.fl_main_container)
    FrameLayout             fl_main_container;
    @BindView(R.id.iv_main_background)
    ImageView               iv_main_background;
    @BindView(R.id.fl_main_background)
    FrameLayout             fl_main_background;
    @BindView(R.id.fl_main_control_container)
    FrameLayout             fl_main_control_container;

    /**
     * Created lazily by loadWeb, so it is null until the presenter first asks for a page.
     * Notification handlers test it to decide whether to deliver a message now or buffer it.
     */
    private HekrWeb            mHekrWeb;
    private MainPresenter      mPresenter;
    private Handler            mHandler;
    /**
     * Keys the page sends with a scan or photo request, echoed back with the result so the page
     * can match the reply. Each new request overwrites the key, so only the latest request's key
     * is kept.
     */
    private String             mScanKey             = "";
    private String             mPhotoKey            = "";
    /**
     * PHOTO_REQUEST_CODE, SCAN_REQUEST_CODE and OAUTH_REQUEST_CODE are distinct, and
     * onActivityResult also tests PhotoPicker.REQUEST_CODE, so each result reaches exactly one
     * branch.
     */
    private static final int   PHOTO_REQUEST_CODE   = 10001;
    private static final int   SCAN_REQUEST_CODE    = 10002;
    private static final int   OAUTH_REQUEST_CODE   = 10003;
    /**
     * Written by takePhoto before the camera starts, and read back in onActivityResult and
     * transferPhoto once the camera returns.
     */
    private String             mPhotoPath;
    private Uri                mPhotoUri;
    /**
     * Built on the first showDownloadDialog and then reused, so later downloads show the same
     * dialog with the max and tag it was built with until updateDownloadTotalProgress changes the
     * max.
     */
    private MaterialDialog     mDownloadProgressDialog;
    private MaterialDialog     mUpdateDialog;
    /**
     * Hold one notification that arrived before the main web existed. onPageFinished delivers it
     * once and then clears both fields; a second early notification overwrites the first.
     */
    private String             mNotificationMessage;
    private String             mNotificationChannel;
    /**
     * Created in onCreate but initialized only on the first loadControlPage; later control pages
     * reuse it through reload.
     */
    private IHekrWebClient     mControlWeb;
    /**
     * mRunVirtual through mGroup are a snapshot written by jumpToControl and read by
     * getHekrWebBean while the control page is being built.
     */
    private String             mRunVirtual;
    private String             mProtocol;
    private String             mLanguage;
    private DeviceBean         mDevice;
    private GroupBean          mGroup;
    private ValueAnimator      mAnimator;
    private WebProgress        mProgressBar;
    /**
     * -1 is below every value the animator yields (0 to 100), so the first update always counts as
     * new and the "< 90" test starts out true.
     */
    private int                mPreProgress         = -1;
    /**
     * Becomes true 250 ms after the control page finishes loading, and is reset by jumpToControl
     * and onFinish. checkLoadingStatus reads it to decide whether to pause at 90.
     */
    private boolean            mLoadFinished        = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ButterKnife.bind must run before any field view is touched. mPresenter is created before
        // checkNotification and before EventBus registration because a sticky PushMessageEvent is
        // delivered during register and onMessageEvent may call mPresenter.markNotification.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        me.welvelor.cos.utils.Log.startFileLog(this);
        mHandler = new Handler();
        mPresenter = new MainPresenter();
        checkNotification();
        EventBus.getDefault().register(this);
        // Hidden so the page is not seen half loaded; WebPageStatusListener.onPageFinished shows
        // it after a 250 ms delay.
        fl_main_container.setVisibility(View.GONE);
        mControlWeb = Hekr.getHekrWeb().createWebClient();

        // Cancelling the progress dialog, for example with the back key, runs onFinish, which
        // brings the main page back and hides the control page.
        mProgressBar = new WebProgress(this);
        mProgressBar.setCancelCallback(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onFinish();
            }
        });
    }

    /**
     * Reads the launch intent and buffers its notification only when both "Message" and "Channel"
     * extras are present; one without the other is ignored. The main web does not exist yet, so
     * nothing is delivered here.
     */
    void checkNotification() {
        Intent intent = getIntent();
        LogUtil.d(TAG, "Receive intent through onCreate");
        if (intent != null && intent.getExtras() != null) {
            LogUtil.d(TAG, intent.getExtras().toString());
        }
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("Message") &&
                    bundle.containsKey("Channel")) {
                LogUtil.d(TAG, "Has notification on Activity create");
                mPresenter.markNotification();
                mNotificationMessage = bundle.getString("Message");
                mNotificationChannel = bundle.getString("Channel");
            }
        }
        // Runs after markNotification, so a pending notification is already marked when create
        // starts; it runs whether or not the intent carried one.
        mPresenter.create(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.d(TAG, "Receive intent through onNewIntent");
        if (intent.getExtras() != null) {
            LogUtil.d(TAG, intent.getExtras().toString());
        }
        notify(intent);
    }

    /**
     * Delivers only when the bundle has both extras and the main web exists; in every other case
     * it does nothing.
     */
    private void notify(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("Message") &&
                    bundle.containsKey("Channel") && mHekrWeb !=
                    null) {
                LogUtil.d(TAG, "Has notification on Activity active");
                String channel = bundle.getString("Channel");
                String msg = bundle.getString("Message");
                mHekrWeb.onNotification(channel, msg);
            }
        }
    }

    /**
     * Shared by the event handlers and onPageFinished; it drops the message when mHekrWeb is null.
     */
    private void notify(String channel, String data) {
        if (mHekrWeb != null) {
            LogUtil.d(TAG, "Get notification event");
            mHekrWeb.onNotification(channel, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void loadWeb(String url) {
        if (mHekrWeb == null) {
            mHekrWeb = HekrWeb.getInstance();
            mHekrWeb.init(this, fl_main_container);
            mHekrWeb.setmHekrWebStatusListener(new WebPageStatusListener());
        }
        mHekrWeb.initUrl(url);
    }

    @Override
    public void destroy() {
        if (mAnimator != null) {
            stopAnimator();
        }
        finish();
    }

    @Override
    public void showDownloadHintDialog(UpdateBean info) {
        MaterialDialogs
                .getDownloadHintDialog(this)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mPresenter.download();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        LogUtil.d(TAG, "Cancel download");
                    }
                })
                .build()
                .show();
    }

    @Override
    public void showDownloadDialog(UpdateBean info) {
        if (mDownloadProgressDialog == null) {
            mDownloadProgressDialog = MaterialDialogs.getDownloadProgressDialog(this, (int) info
                    .getSize(), info.getTag())
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction
                                which) {
                            mPresenter.cancelDownload();
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction
                                which) {
                        }
                    })
                    .build();
        }
        mDownloadProgressDialog.show();
    }

    @Override
    public void updateDownloadTotalProgress(long total) {
        if (mDownloadProgressDialog != null) {
            mDownloadProgressDialog.setMaxProgress((int) total);
        }
    }

    @Override
    public void updateDownloadProgress(String percent, long progress) {
        if (mDownloadProgressDialog != null) {
            mDownloadProgressDialog.setProgress((int) progress);
        }
    }

    @Override
    public void downloadFail() {
        if (mDownloadProgressDialog != null) {
            mDownloadProgressDialog.dismiss();
        }
        MaterialDialogs
                .getDownloadFailDialog(this)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    }
                }).build().show();
    }

    @Override
    public void downloadSuccess(UpdateBean info) {
        if (mDownloadProgressDialog != null) {
            mDownloadProgressDialog.dismiss();
        }
        mUpdateDialog = MaterialDialogs.getUpdateProgressDialog(this).build();
        mUpdateDialog.show();
    }

    @Override
    public void closeWeb() {
        mHekrWeb.reset();
    }

    @Override
    public void updateSuccess(String url) {
        if (mUpdateDialog != null) {
            mUpdateDialog.dismiss();
        }
        restartApplication();
    }

    @Override
    public void updateFail(final String url) {
        if (mUpdateDialog != null) {
            mUpdateDialog.dismiss();
        }
        MaterialDialogs
                .getUpdateFailDialog(this)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        loadWeb(url);
                    }
                })
                .build()
                .show();
    }

    @Override
    public void onWebFinish() {
        mPresenter.destroy();
    }

    @Override
    public void onFinish() {
        LogUtil.d(TAG, "JS close the control web");
        mHekrWeb.getWebView().setVisibility(View.VISIBLE);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLoadFinished = false;
                mControlWeb.getWebView().setVisibility(View.GONE);
            }
        }, 250);
    }

    /**
     * Passes the address to VideoActivity under the "url" extra.
     */
    private void startVideo(String url) {
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @SuppressLint("CheckResult")
    private void takePhoto() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Boolean granted) throws
                            Exception {
                        if (granted) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            takePictureIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Ensure that there's a camera activity to handle the intent
                            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                // Create the File where the photo should go
                                File photoFile = null;
                                try {
                                    photoFile = FileUtil
                                            .createPhotoFile(MainActivity.this);
                                    if (photoFile != null) {
                                        mPhotoPath = photoFile.getAbsolutePath();
                                    }
                                } catch (IOException ex) {
                                    // Error occurred while creating the File
                                    LogUtil.e(TAG, "Error creating image file");
                                }
                                // Continue only if the File was successfully created
                                if (photoFile != null) {
                                    // From API 23 on, the file is shared through FileProvider with
                                    // the authority packageName + ".fileprovider", which must
                                    // match a provider the app declares. Older versions pass a
                                    // plain file URI.
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                        mPhotoUri = FileProvider
                                                .getUriForFile(MainActivity.this,
                                                        getPackageName() + ".fileprovider",
                                                        photoFile);
                                    } else {
                                        mPhotoUri = Uri.fromFile(photoFile);
                                    }
                                    PackageManager packageManager = getPackageManager();
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
                                    // The camera feature is checked only after the output URI
                                    // exists; without a camera, the user sees a toast and the file
                                    // goes unused.
                                    if (packageManager.hasSystemFeature(PackageManager
                                            .FEATURE_CAMERA)) {
                                        startActivityForResult(takePictureIntent, PHOTO_REQUEST_CODE);
                                    } else {
                                        Toast.makeText(MainActivity.this,
                                                R.string.tip_camera_not_support,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(MainActivity.this, R.string.tip_camera_call_fail,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Toast.makeText(MainActivity.this, R.string.tip_camera_auth_fail,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @SuppressLint("CheckResult")
    private void scan() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Boolean granted) throws
                            Exception {
                        if (granted) {
                            Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivityForResult(intent, SCAN_REQUEST_CODE);
                        } else {
                            Toast.makeText(MainActivity.this,
                                    R.string.tip_camera_auth_fail,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @SuppressLint("CheckResult")
    private void location() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions
                .request(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission
                        .ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        //校验MIUI开关
                        if (granted
                                && PermissionsUtil.isMiuiPermissionGranted(MainActivity.this,
                                        AppOpsManager.OPSTR_READ_PHONE_STATE)
                                && PermissionsUtil.isMiuiPermissionGranted(MainActivity.this,
                                        AppOpsManager.OPSTR_COARSE_LOCATION)
                                && PermissionsUtil.isMiuiPermissionGranted(MainActivity.this,
                                        AppOpsManager.OPSTR_FINE_LOCATION)) {
                            new LocationUtil(MainActivity.this).getLocation(new LocationUtil
                                    .LocationInfo() {
                                @Override
                                public void success(double longitude, double latitude) {
                                    backLocationResult(longitude, latitude, 0, "");
                                }

                                @Override
                                public void fail(int errorCode, String errorMessage) {
                                    backLocationResult(0, 0, errorCode, errorMessage);
                                }
                            });
                        } else {
                            backLocationResult(0, 0, -1, "location is not permission");
                        }
                    }
                });
    }

    @SuppressLint("CheckResult")
    public void startThirdApp(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
            File photo = new File(mPhotoPath);
            if (photo.exists()) {
                transferPhoto();
            }
        }
        if (requestCode == PhotoPicker.REQUEST_CODE && resultCode == RESULT_OK && data !=
                null) {
            ArrayList<String> list = data.getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS);
            transferPhoto(list);
        }
        if (requestCode == SCAN_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null && bundle.containsKey("result")) {
                backScanResult(bundle.getString("result"));
            }
        }
        if (requestCode == OAUTH_REQUEST_CODE && resultCode == RESULT_OK) {
            String type = data.getStringExtra("oAuthType");
            String certificate = data.getStringExtra("certificate");
            String uid = data.getStringExtra("uid");
            // org.json's put with a null value removes the key, so any extra that
            // OAuthLoginActivity did not return is simply absent from the JSON sent to
            // onOauthBind.
            JSONObject json = new JSONObject();
            try {
                json.put("type", type);
                json.put("certificate", certificate);
                json.put("uid", uid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mHekrWeb.onOauthBind(json);
        }
    }

    @SuppressLint("CheckResult")
    private void transferPhoto() {
        Observable
                .create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<String>
                                                  emitter) throws Exception {
                        // An IOException is sent through onError. As for a failed photo in the list
                        // version, the page gets no reply.
                        try {
                            emitter.onNext(ImageUtil.getBitmapBase64(mPhotoPath));
                        } catch (IOException e) {
                            emitter.onError(e);
                            e.printStackTrace();
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull String s) throws Exception {
                        mHekrWeb.backPhoto(mPhotoKey, s);
                    }
                }, new Consumer<Throwable>() {
                    // Having an error consumer, even an empty one, keeps an IOException from
                    // reaching RxJava's global handler as an unhandled error.
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                    }
                });
    }

    @SuppressLint("CheckResult")
    private void transferPhoto(List<String> list) {
        // flatMap has one inner flow here, so the photos reach the page in the order PhotoPicker
        // returned them.
        Flowable.just(list)
                .flatMap(new Function<List<String>, Publisher<String>>() {
                    @Override
                    public Publisher<String> apply(@io.reactivex.annotations.NonNull List<String>
                                                           strings) throws Exception {
                        return Flowable.fromIterable(strings);
                    }
                })
                .map(new Function<String, String>() {
                    @Override
                    public String apply(@io.reactivex.annotations.NonNull String path) throws
                            Exception {
                        // Missing files and encoding failures map to "" and are filtered out on
                        // the main thread. Under RxJava 2, a null returned from map is an error
                        // that ends the stream.
                        if (path != null) {
                            File file = new File(path);
                            if (file.exists()) {
                                LogUtil.d(TAG, "Photo path:" + path);
                                try {
                                    return ImageUtil.getBitmapBase64(path);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return "";
                                }
                            }
                        }
                        return "";
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull String s) throws Exception {
                        // Skips the "" placeholders made in map, so missing or unreadable files
                        // send nothing.
                        if (!s.isEmpty()) {
                            mHekrWeb.backPhoto(mPhotoKey, s);
                        }
                    }
                });
    }

    /**
     * Pairs the scan text with the key from the latest scanQRCode request.
     */
    private void backScanResult(String content) {
        mHekrWeb.backScan(mScanKey, content);
    }

    /**
     * Location replies carry no key; the result code separates success (0) from failure.
     */
    private void backLocationResult(double longitude, double latitude, int resultCode, String
            errorMsg) {
        mHekrWeb.backLocation(longitude, latitude, resultCode, errorMsg);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationEvent(NotificationEvent event) {
        notify(event.getChannel(), event.getData());
    }

    @Override
    public void onBackPressed() {
        if (mControlWeb != null && mControlWeb.getWebView() != null && mControlWeb.getWebView()
                .getVisibility() == View.VISIBLE) {
            mControlWeb.notifyBackPressed();
        } else {
            if (mHekrWeb != null) {
                mHekrWeb.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "On destroy");
        EventBus.getDefault().unregister(this);
        System.exit(0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(PushMessageEvent event) {
        LogUtil.d(TAG, "Receive push message through event bus: " + event.toString());
        if (mHekrWeb != null) {
            notify(event.getChannel(), event.getContent());
        } else {
            mPresenter.markNotification();
            mNotificationMessage = event.getContent();
            mNotificationChannel = event.getChannel();
        }
        // Removing the sticky event stops it from being delivered again at a later registration.
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Receives callbacks from the main page. Most of them only store the key the page sent and
     * then start a private helper of the activity.
     */
    private class WebPageStatusListener implements HekrWebStatusListener {

        @Override
        public void onPageFinished(String url) {
            iv_main_background.setImageResource(android.R.color.white);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fl_main_container.setVisibility(View.VISIBLE);
                }
            }, 250);
            if (!TextUtils.isEmpty(mNotificationMessage) && !TextUtils.isEmpty
                    (mNotificationChannel)) {
                LogUtil.d(TAG, "Notify after page finished: " + mNotificationChannel + ":" +
                        mNotificationMessage);
                MainActivity.this.notify(mNotificationChannel, mNotificationMessage);
            }
            mNotificationChannel = null;
            mNotificationMessage = null;
        }

        @Override
        public void onAllPageClose() {
            finish();
        }

        @Override
        public void takePhoto(String key, int amount) {
            mPhotoKey = key;
            PhotoPicker.builder()
                    .setPhotoCount(amount)
                    .setShowCamera(true)
                    .setShowGif(true)
                    .setPreviewEnabled(false)
                    .start(MainActivity.this, PhotoPicker.REQUEST_CODE);
        }

        @Override
        public void scanQRCode(String key) {
            mScanKey = key;
            scan();
        }

        @Override
        public void getLocation() {
            location();
        }

        @Override
        public void startOtherApp(String scheme) {
            startThirdApp(scheme);
        }

        @Override
        public void openURL(String scheme) {
            startThirdApp(scheme);
        }

        @Override
        public void log(String log) {
            me.welvelor.cos.utils.Log.fd(TAG, log);
        }

        @Override
        public void createLogZip(String path) {
            Uri uri = Uri.fromFile(me.welvelor.cos.utils.Log.shareFile(path));
            mHekrWeb.createLogZip(uri.toString());
        }

        @Override
        public void play(String url) {
            startVideo(url);
        }

        @Override
        public void setStatusBarColor(String color) {
            try {
                Log.d(TAG, "Change status color: " + color);
                StatusBarUtil.setColor(MainActivity.this, Color.parseColor(color), 50);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void upgradeH5(String tag, String url, String md5, long size) {
            LogUtil.d(TAG, "Upgrade H5: " + tag + ":" + url + ":" + md5 + ":" +
                    size);
            mPresenter.download(tag, url, md5, size);
        }

        @Override
        public void jumpToControl(JSONObject data) {
            if (data == null) {
                return;
            }
            if (data.has("device")) {
                try {
                    JSONObject deviceJson = data.getJSONObject("device");
                    JSONObject groupJson = data.has("group") ? data.getJSONObject("group") : null;
                    String runVirtual = data.has("runVirtual") ? data.getString("runVirtual") :
                            null;
                    String protocol = data.has("protocol") ? data.getString("protocol") : null;
                    String language = data.has("language") ? data.getString("language") : null;

                    // Every org.json read comes before this point, so a JSONException above leaves
                    // the previous snapshot fields unchanged.
                    mDevice = com.alibaba.fastjson.JSONObject.parseObject(deviceJson.toString(), DeviceBean.class);
                    mDevice.setOrigin(deviceJson.toString());
                    if (groupJson != null) {
                        mGroup = com.alibaba.fastjson.JSONObject.parseObject(groupJson.toString(), GroupBean.class);
                    } else {
                        mGroup = null;
                    }
                    mRunVirtual = runVirtual;
                    mProtocol = protocol;
                    mLanguage = language;

                    // The progress state is reset before the animator starts, so the 90 check and
                    // the load flag describe this page only.
                    mPreProgress = -1;
                    mLoadFinished = false;
                    mProgressBar.show();
                    startAnimator();
                    loadControlPage();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onGetBackgroundColor(String hexColor) {

        }

        @Override
        public void onPageStarted(String url) {

        }

        @Override
        public void initSDK(JSONObject data) {
            HekrSDK.init(MainActivity.this, data.toString());
            Moauth.init(MainActivity.this, data.toString());
        }

        @Override
        public void login(JSONObject data) {
            Hekr.getHekrUser().setToken(data.toString());
            Hekr.getHekrUser().getUserId();
        }

        @Override
        public void logout(JSONObject data) {
            Hekr.getHekrUser().logout(null);
        }

        @Override
        public void openFingerPrint(int requestCode) {
        }

        @Override
        public void oauthBind(JSONObject data) {
            try {
                if (data.has("type")) {
                    String type = data.getString("type");
                    if (!PackageUtil.isQQClientAvailable(MainActivity.this)) {
                        Toast.makeText(MainActivity.this, getString(R.string.qq_not_installed), Toast
                                .LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(MainActivity.this, OAuthLoginActivity.class);
                        intent.putExtra("oAuthType", type);
                        startActivityForResult(intent, OAUTH_REQUEST_CODE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void enableLAN(JSONObject data) {
            try {
                if (data.has("enable")) {
                    boolean enable = data.getBoolean("enable");
                    Hekr.getHekrLANControl().enableLANControl(enable);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void setDomain(JSONObject data) {
            LogUtil.d(TAG, "Domain: " + data.toString());
            try {
                if (data.has("test")) {
                    boolean test = data.getBoolean("test");
                    HekrSDK.setTestSite(test);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void setConnectHosts(JSONObject data) {
            LogUtil.d(TAG, "Host: " + data.toString());
            try {
                if (data.has("connectHosts")) {
                    Set<String> set = new HashSet<>();
                    JSONArray jsonArray = data.getJSONArray("connectHosts");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        set.add(jsonArray.getString(i));
                    }
                    LogUtil.d(TAG, "Host: " + set.toString());
                    Hekr.getHekrClient().setHosts(set);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void restartApplication() {
        // Schedules SplashActivity 100 ms ahead on the RTC clock and then ends the process, so the
        // system's alarm relaunches the app. FLAG_CANCEL_CURRENT replaces any pending intent
        // earlier stored under the same request code.
        Intent intent = new Intent(this, SplashActivity.class);
        PendingIntent restartIntent = PendingIntent.getActivity(this, 123456, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent);
        }
        System.exit(0);
    }

    // =================== 控制页H5 start ===================


    private HekrWebBean getHekrWebBean(DeviceBean device) {
        // Builds the control page's settings from the device type. "SUB" takes its page, ctrlKey
        // and devTid from the gateway sub-device bean, with the parent's ctrlKey and devTid and
        // the sub-device's own devTid as subDevTid. "GATEWAY" and every other type use the
        // device's own fields and differ only in DeviceType.
        HekrWebBean hekrWebBean = new HekrWebBean();
        if ("SUB".equals(device.getDevType())) {
            hekrWebBean.setType(DeviceType.DEVICE_SUB);
            hekrWebBean.setH5Zip(device.getGateWaySubDeviceBean().getAndroidPageZipURL());
            hekrWebBean.setH5Url(device.getGateWaySubDeviceBean().getAndroidH5Page());
            hekrWebBean.setCtrlKey(device.getGateWaySubDeviceBean().getParentCtrlKey());
            hekrWebBean.setPpk(device.getGateWaySubDeviceBean().getProductPublicKey());
            hekrWebBean.setDevTid(device.getGateWaySubDeviceBean().getParentDevTid());
            hekrWebBean.setSubDevTid(device.getGateWaySubDeviceBean().getDevTid());
        } else if ("GATEWAY".equals(device.getDevType())) {
            hekrWebBean.setH5Zip(device.getAndroidPageZipURL());
            hekrWebBean.setH5Url(device.getAndroidH5Page());
            hekrWebBean.setCtrlKey(device.getCtrlKey());
            hekrWebBean.setPpk(device.getProductPublicKey());
            hekrWebBean.setType(DeviceType.DEVICE_GATE);
            hekrWebBean.setDevTid(device.getDevTid());
        } else {
            hekrWebBean.setH5Zip(device.getAndroidPageZipURL());
            hekrWebBean.setH5Url(device.getAndroidH5Page());
            hekrWebBean.setCtrlKey(device.getCtrlKey());
            hekrWebBean.setPpk(device.getProductPublicKey());
            hekrWebBean.setType(DeviceType.DEVICE_INDEPENDENT);
            hekrWebBean.setDevTid(device.getDevTid());
        }
        // The raw device JSON kept by setOrigin in jumpToControl is preferred, so the page
        // receives every field as sent. Re-serialising the bean is only a fallback and would carry
        // only the fields DeviceBean declares.
        if (TextUtils.isEmpty(device.getOrigin())) {
            hekrWebBean.setDeviceInfo(com.alibaba.fastjson.JSONObject.toJSONString(device));
        } else {
            hekrWebBean.setDeviceInfo(device.getOrigin());
        }
        hekrWebBean.setProtocol(mProtocol);
        // The host comes from the device's dcInfo, but for a group it is replaced further down by
        // the group's host.
        hekrWebBean.setHost(DCUtil.getHost(device.getDcInfo()));
        hekrWebBean.setDomain(CloudDomainType.DOMAIN_DEFAULT.toString());
        // For example, group "g1", runVirtual "true" and language "en" give {group: "true",
        // groupId: "g1", runVirtual: "true", lang: "en"}.
        Map<String, String> params = new HashMap<>();
        // Group, runVirtual and language are activity fields set by the last jumpToControl.
        if (mGroup != null) {
            params.put("group", "true");
            params.put("groupId", mGroup.getGroupId());
        }
        if (mRunVirtual != null) {
            params.put("runVirtual", mRunVirtual);
        }
        if (mLanguage != null) {
            params.put("lang", mLanguage);
        }
        hekrWebBean.setParams(params);
        if (mGroup != null) {
            List<DeviceInfoInGroupBean> list = new ArrayList<>();
            // Each group member is copied with its ctrlKey and devTid; a member without dcInfo is
            // left with no connect host.
            for (GroupBean.DeviceInGroup member : mGroup.getDeviceList()) {
                DeviceInfoInGroupBean info = new DeviceInfoInGroupBean();
                info.setCtrlKey(member.getCtrlKey());
                info.setDevTid(member.getDevTid());
                if (member.getDcInfo() != null)
                    info.setConnectHost(member.getDcInfo().getConnectHost());
                list.add(info);
            }
            hekrWebBean.setDevicesInGroup(list);
            hekrWebBean.setHost(DCUtil.getHost(mGroup.getDcInfo()));
        }
        return hekrWebBean;
    }

    /**
     * Does nothing without mDevice. The first call initializes the control web with the bean,
     * attaches the listener, chooses LAN or cloud control and loads the page. Later calls reload
     * with the new bean and keep the listener and control type set the first time.
     */
    private void loadControlPage() {
        if (mDevice != null) {
            Log.i(TAG, "device: " + mDevice.toString());
            // A device with no Android H5 page is ignored, and the progress dialog and animator
            // started by jumpToControl are stopped.
            if (TextUtils.isEmpty(mDevice.getAndroidH5Page())) {
                stopAnimator();
                mProgressBar.dismiss();
                return;
            }
            HekrWebBean hekrWebBean = getHekrWebBean(mDevice);
            if (mControlWeb != null) {
                if (!mControlWeb.hasInitialized()) {
                    mControlWeb.init(this, fl_main_control_container, hekrWebBean, null, true);
                    // Kept hidden until its page finishes, so the main page stays on screen while
                    // the control page loads.
                    mControlWeb.getWebView().setVisibility(View.GONE);
                    mControlWeb.setWebActionListener(new HekrWebActionListener() {
                        @Override
                        public void onPageStarted(String url) {

                        }

                        @Override
                        public void onPageFinished(String url) {
                            mControlWeb.getWebView().setVisibility(View.VISIBLE);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mLoadFinished = true;
                                    resumeAnimator();
                                    mHekrWeb.getWebView().setVisibility(View.GONE);
                                }
                            }, 250);
                        }

                        @Override
                        public void scanQRCode(String key) {

                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(String url) {
                            if (TextUtils.isEmpty(url)) {
                                return false;
                            }
                            try {
                                if (url.startsWith("weixin://") || url.startsWith("alipays://")
                                        || url.startsWith("mailto:") || url.startsWith("tel:")
                                        || url.startsWith("dianping://") || url.startsWith
                                        ("intent://") || url.startsWith("tmall://")) {
                                    startThirdApp(url);
                                    return true;
                                }
                            } catch (Exception e) {
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onGetBackgroundColor(String backgroundColor) {

                        }

                        @Override
                        public void takePhoto(String key) {

                        }

                        @Override
                        public void aliPay(String base64Data, String callback) {

                        }

                        @Override
                        public void wxPay(String data, String callback) {

                        }

                        @Override
                        public void onAllPageClosed() {

                        }

                        @Override
                        public void screenShot() {
                            if (mControlWeb != null && mControlWeb.getWebView() != null) {
                                ShareUtil.share((XWalkView) mControlWeb.getWebView(), MainActivity.this);
                            } else {
                                Log.w(TAG, "mControlWeb is null or mControlWeb.getWebView() is null");
                            }

                        }

                        @Override
                        public void onJumpNative(String key) {

                        }

                        @Override
                        public void onConsoleError(String message, int lineNumber, String
                                sourceId) {

                        }

                        @Override
                        public void onProgressChanged(int progress) {

                        }

                        @Override
                        public void onPageError(int code, String message) {

                        }

                        @Override
                        public void openScan(int code) {

                        }

                        @Override
                        public void openPage(String page, JSONObject data) {

                        }

                        @Override
                        public void openFingerPrint(int type) {

                        }
                    });
                    // The control type is chosen once, at first initialization, from the current
                    // LAN setting.
                    if (Hekr.getHekrLANControl().isLANControlEnabled()) {
                        mControlWeb.setControlType(WebControlType.TYPE_LAN);
                    } else {
                        mControlWeb.setControlType(WebControlType.TYPE_CLOUD);
                    }
                    mControlWeb.load();
                } else {
                    mControlWeb.reload(hekrWebBean);
                }
            }
        }
    }

    // =================== 控制页H5 end ===================

    // =================== 进度条 start ===================
    private void startAnimator() {
        // Cancels any earlier animation, then counts 0 to 100 over 1000 ms. Traced run: values
        // climb, and the first value at or past 90 calls checkLoadingStatus. If the control page
        // has not loaded, the animator pauses there until the page's onPageFinished resumes it,
        // and at 100 the animator stops and the dialog closes.
        if (mAnimator != null) {
            stopAnimator();
        }
        mAnimator = ValueAnimator.ofInt(0, 100);
        mAnimator.setDuration(1000);
        mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int animatedValue = (int) animator.getAnimatedValue();
                // The bar is updated on every frame, before the duplicate-value check, so it
                // follows the animation smoothly.
                setProgressIndex(animatedValue);
                if (mPreProgress != animatedValue) {
                    // The mPreProgress check means this runs once per value even though
                    // onAnimationUpdate fires every frame. With the interpolator, a frame can skip
                    // 90 or 100, so the pause comes on the first frame at or past 90; if 100 is
                    // skipped, the animator ends without dismissing the bar.
                    if (mPreProgress < 90 && animatedValue >= 90) {
                        checkLoadingStatus();
                    }
                    mPreProgress = animatedValue;

                    if (animatedValue == 100) {
                        stopAnimator();
                        if (mProgressBar.isShowing()) {
                            mProgressBar.dismiss();
                        }
                    }
                }
            }
        });
        mAnimator.start();
    }

    /**
     * Cancels only a running animator; one that has ended or was never started is left alone.
     */
    private void stopAnimator() {
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
    }

    /**
     * If the control page finished before the animation reached 90, the animation runs straight on
     * to 100 with no pause.
     */
    private void checkLoadingStatus() {
        if (mLoadFinished) {
            Log.d(TAG, "No need to pause ProgressBar");
        } else {
            pauseAnimator();
        }
    }

    /**
     * Updates reach the dialog only while the animation runs and the dialog is showing, so a
     * dialog the user cancelled is no longer updated.
     */
    private void setProgressIndex(int index) {
        if (mAnimator != null && mAnimator.isRunning() && mProgressBar.isShowing()) {
            mProgressBar.setProgress(index);
        }
    }

    /**
     * Does nothing unless the animator is paused. If the control page finishes before 90, this
     * call has no effect, and mLoadFinished then stops the pause from happening.
     */
    private void resumeAnimator() {
        if (mAnimator != null && mAnimator.isPaused()) {
            mAnimator.resume();
        }
    }

    /**
     * Pauses only a running animator. Animator.pause needs API 19 or later.
     */
    private void pauseAnimator() {
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.pause();
        }
    }

    // =================== 进度条 end ===================
}
