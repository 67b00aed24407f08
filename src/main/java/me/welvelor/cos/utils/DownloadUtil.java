/*
 * Streams a URL through OkHttp into a file named after the URL's last path segment under
 * FileUtil's download directory. download wraps the blocking call in an Observable on the io
 * scheduler. It emits bytes done and total after each buffer written, then completes, or it errors
 * on a failed response, on a directory it cannot create, or on a read or write fault.
 * getDownloadFile gives the same path the download writes.
 */
package me.welvelor.cos.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Cancellable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import zlc.season.rxdownload2.entity.DownloadStatus;

/**
 * Downloads a URL into FileUtil's download directory, reporting the bytes as they arrive.
 */
public class DownloadUtil {

    private final Context mContext;
    private final OkHttpClient mClient = new OkHttpClient();

    public DownloadUtil(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Emits on the main thread; disposing cancels the request.
     */
    public Observable<DownloadStatus> download(final String url) {
        return Observable.create(new ObservableOnSubscribe<DownloadStatus>() {
            @Override
            public void subscribe(ObservableEmitter<DownloadStatus> emitter) {
                // Each subscription makes its own Call, so subscribing twice downloads twice.
                final Call call = mClient.newCall(new Request.Builder().url(url).build());
                // Registered before execute, so disposing during the blocking call cancels it, and
                // execute or read then throws an IOException.
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        call.cancel();
                    }
                });
                File file = getDownloadFile(url);
                try (Response response = call.execute()) {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("Download fail: " + response.code());
                    }
                    // The directory is made only after a good response, so a failed request
                    // creates no new directory.
                    if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
                        throw new IOException("Can not create " + file.getParent());
                    }
                    // contentLength is -1 when the server sends no length, so total can be -1
                    // while done grows. For example, a 20000-byte body read in full buffers emits
                    // done as 8192, 16384 and then 20000.
                    long total = body.contentLength();
                    long done = 0;
                    byte[] buffer = new byte[8192];
                    int len;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            done += len;
                            emitter.onNext(new DownloadStatus(done, total));
                        }
                    }
                    emitter.onComplete();
                } catch (IOException e) {
                    // After a cancel nobody listens any more.
                    emitter.tryOnError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public File getDownloadFile(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // A missing or empty last segment, as with a URL ending in a slash, falls back to the
        // fixed name; two URLs with the same last segment share one file.
        return new File(FileUtil.getDownloadDirectory(mContext), TextUtils.isEmpty(name) ? "download" : name);
    }
}
