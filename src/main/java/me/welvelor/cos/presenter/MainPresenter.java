/*
 * Drives the main screen, which shows a local HTML bundle and can replace it. create binds a
 * MainView and, on an IO thread, unzips the bundle, first copying it from the raw resource if the
 * zip is absent; on success it loads index.html on the main thread. A download of a new bundle
 * reports progress to the view and checks the file's MD5 against the expected value. It then moves
 * and unzips the file and tells the view to reload. mUpdateBean, mDownloadUtil, mDownloadFile and
 * mDownloadDisposable are shared by download, its callbacks, update and cancelDownload.
 */
package me.welvelor.cos.presenter;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import me.welvelor.cos.R;
import me.welvelor.cos.entity.UpdateBean;
import me.welvelor.cos.http.RetrofitFactory;
import me.welvelor.cos.http.RxSchedulers;
import me.welvelor.cos.utils.DownloadUtil;
import me.welvelor.cos.utils.FileUtil;
import me.welvelor.cos.utils.MD5Util;
import me.welvelor.cos.utils.PersistenceUtil;
import me.welvelor.cos.utils.ZipUtil;
import me.welvelor.cos.view.IView;
import me.welvelor.cos.view.MainView;
import me.welvelor.support.utils.LogUtil;

import zlc.season.rxdownload2.entity.DownloadStatus;

/**
 * app对应的Presenter
 *
 */
public class MainPresenter extends BasePresenter {

    private final static String TAG = MainPresenter.class.getSimpleName();

    /**
     * Set only in create, and every other method dereferences it, so create must run first.
     */
    private MainView mMainView;
    private DownloadUtil mDownloadUtil;
    /**
     * Set by queryUpdateInfo or by the four-argument download; the no-argument download needs it
     * to be non-null.
     */
    private UpdateBean mUpdateBean;
    private File mDownloadFile;
    /**
     * Read only when load builds its URL, so markNotification has an effect only if it is called
     * before load.
     */
    private boolean mHasNotification;
    private Disposable mDownloadDisposable;


    @Override
    public void create(IView view) {
        // Any other view type throws, so pairing this presenter with the wrong screen fails at
        // once.
        if (view instanceof MainView) {
            mMainView = (MainView) view;
        } else {
            throw new RuntimeException();
        }
        checkAndUnzip();
    }

    public void markNotification() {
        mHasNotification = true;
    }

    public void load() {
        mMainView.loadWeb(getNotifyUrl());
    }

    public void reload() {
        mMainView.loadWeb(getBaseUrl());
    }

    @Override
    public void destroy() {
        cancelDownload();
        mMainView.destroy();
    }


    /**
     * The subscription is not kept, so destroy does not cancel this chain; destroy only cancels
     * the download.
     */
    @SuppressLint("CheckResult")
    private void checkAndUnzip() {
        final File zip = FileUtil.getHtmlZipFile(mMainView.getContext());
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Boolean> emitter) throws Exception {
                emitter.onNext(FileUtil.isFileOrDirExisting(zip));
            }
        })
                .flatMap(new Function<Boolean, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(@NonNull Boolean result) throws Exception {
                        // true means the zip is already at its path, so it is only unzipped;
                        // otherwise it is copied from the raw resource first.
                        if (result) {
                            LogUtil.d(TAG, "Unzip html source");
                            return unzip();
                        } else {
                            LogUtil.d(TAG, "Copy and unzip html source");
                            return copyAndUnzip();
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(@NonNull Boolean result) throws Exception {
                        // observeOn puts this on the main thread. false means the copy or the
                        // unzip failed; that case only logs, and no page is loaded.
                        if (result) {
                            load();
                        } else {
                            LogUtil.e(TAG, "Resource is not existing");
                        }
                    }
                });
    }

    private Observable<Boolean> copyAndUnzip() {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Boolean> emitter) throws Exception {
                // Copies the raw resource dist to the zip path; the result gates the unzip in the
                // map below.
                boolean isCopied = FileUtil.copy(mMainView.getContext(), R.raw.dist, FileUtil.getHtmlZipFile(mMainView.getContext()));
                emitter.onNext(isCopied);
            }
        })
        .map(new Function<Boolean, Boolean>() {
            @Override
            public Boolean apply(@NonNull Boolean isCopied) throws Exception {
                // && skips the unzip when the copy failed, so false means either step failed.
                return isCopied && ZipUtil.UnZip(FileUtil.getHtmlZipFile(mMainView.getContext()), FileUtil.getHtmlSourceDirectory(mMainView.getContext()));
            }
        });
    }

    private Observable<Boolean> unzip() {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Boolean> emitter) throws Exception {
                emitter.onNext(ZipUtil.UnZip(FileUtil.getHtmlZipFile(mMainView.getContext()), FileUtil.getHtmlSourceDirectory(mMainView.getContext())));
            }
        });
    }

    private void queryUpdateInfo() {
        RetrofitFactory.getHekrUserService().update()
                .compose(RxSchedulers.<UpdateBean>compose())
                .subscribe(new Observer<UpdateBean>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull UpdateBean updateBean) {
                        mUpdateBean = updateBean;
                        // Compares the server tag with the one stored under KEY_UPDATE_TAG.
                        // TextUtils.equals treats two nulls as equal, so null on both sides shows
                        // no dialog, while any difference shows the download hint.
                        String lastTag = PersistenceUtil.getSpString(mMainView.getContext(), PersistenceUtil.KEY_UPDATE_TAG);
                        if (TextUtils.equals(updateBean.getTag(), lastTag)) {
                            LogUtil.d(TAG, "No need to update");
                        } else {
                            mMainView.showDownloadHintDialog(updateBean);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        LogUtil.d(TAG, "Get update message fail");
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                        LogUtil.d(TAG, "Get update message complete");
                    }
                });
    }

    /**
     * Builds the bean from the caller's values, replacing any bean from queryUpdateInfo, then runs
     * the same download flow.
     */
    public void download(String tag, String url, String md5, long size) {
        this.mUpdateBean = new UpdateBean(tag, url, md5, size);
        download();
    }

    public void download() {
        mMainView.showDownloadDialog(mUpdateBean);
        // A new DownloadUtil is made for each call and kept, because the completion callback asks
        // it for the file path.
        mDownloadUtil = new DownloadUtil(mMainView.getContext());
        // The Disposable is stored so cancelDownload and destroy can stop the download. A second
        // call overwrites it, so only the latest download can be cancelled.
        mDownloadDisposable = mDownloadUtil.download(mUpdateBean.getUrl())
                .subscribe(new Consumer<DownloadStatus>() {
                    @Override
                    public void accept(DownloadStatus downloadStatus) throws Exception {
                        // Each status pushes both the total size and the current percent and byte
                        // count to the view.
                        mMainView.updateDownloadTotalProgress(downloadStatus.getTotalSize());
                        mMainView.updateDownloadProgress(downloadStatus.getPercent(), downloadStatus.getDownloadSize());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mMainView.downloadFail();
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        // Runs when the download completes. The file is looked up by URL, and its
                        // MD5 is compared case-sensitively with the expected value, so "ABC"
                        // against "abc" counts as a mismatch and ends in downloadFail.
                        mDownloadFile = mDownloadUtil.getDownloadFile(mUpdateBean.getUrl());
                        String fileMD5 = MD5Util.getFileMD5(mDownloadFile);
                        LogUtil.d(TAG, "File MD5: " + fileMD5);
                        LogUtil.d(TAG, "MD5 from server: " + mUpdateBean.getMd5());
                        if (TextUtils.equals(fileMD5, mUpdateBean.getMd5())) {
                            // downloadSuccess is sent before update, so the view hears of success
                            // even if the move or unzip then fails and updateFail follows.
                            mMainView.downloadSuccess(mUpdateBean);
                            update();
                        } else {
                            mMainView.downloadFail();
                        }
                    }
                });
    }

    public void cancelDownload() {
        // Does nothing when no download has started or the stored one is already disposed.
        if (mDownloadDisposable != null && !mDownloadDisposable.isDisposed()) {
            mDownloadDisposable.dispose();
        }
    }

    private void update() {
        // FileUtil.move gets the zip path first and the downloaded file second. The && means the
        // unzip runs only after a successful move, and either failure leads to unupdated.
        boolean success = FileUtil.move(FileUtil.getHtmlZipFile(mMainView.getContext()), mDownloadFile);
        if (success && ZipUtil.UnZip(FileUtil.getHtmlZipFile(mMainView.getContext()), FileUtil.getHtmlSourceDirectory(mMainView.getContext()))) {
            updated();
        } else {
            unupdated();
        }
    }

    private void updated() {
        // Passes the base URL without the notification parameter.
        mMainView.updateSuccess(getBaseUrl());
    }

    private void unupdated() {
        mMainView.updateFail(getBaseUrl());
    }

    private String getNotifyUrl() {
        String baseUrl = getBaseUrl();
        if (mHasNotification) {
            Map<String, String> params = new HashMap<>();
            params.put("notification", "true");
            return getParamsUrl(baseUrl, params);
        }
        return baseUrl;
    }

    private String getBaseUrl() {
        File dir = FileUtil.getHtmlSourceDirectory(mMainView.getContext());
        File index = new File(dir, "index.html");
        return "file://" + index.getAbsolutePath();
    }

    /**
     * 将参数拼接到URL后面，跳过键或值为空的参数
     */
    public static String getParamsUrl(String baseUrl, Map<String, String> params) {
        // Keys follow the map's iteration order, which a HashMap leaves undefined, and values are
        // appended without encoding. For example, base "u" with {a="1", b=null, c="2"} gives
        // "u?a=1&c=2", or c before a. If every entry is skipped, the base is returned unchanged.
        StringBuilder url = new StringBuilder();
        url.append(baseUrl);
        Set<String> keySet = params.keySet();
        boolean isFirstParam = true;
        for (String key : keySet) {
            if (null != key && null != params.get(key)) {
                // isFirstParam tracks kept entries, not loop position, so a skipped first key does
                // not produce "?&".
                if (isFirstParam) {
                    url.append("?");
                    isFirstParam = false;
                } else {
                    url.append("&");
                }
                url.append(key).append("=").append(params.get(key));
            }
        }

        return url.toString();

    }

}
