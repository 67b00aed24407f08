/*
 * Fetches a zip over HTTP with OkHttp, writes it to a cache file named after the MD5 key, unzips
 * it into the page directory and reports the outcome on the main thread. startDownLoadH5 puts the
 * URL in a process-wide set, so another request for that URL is dropped until finish removes it.
 * finish runs on OkHttp's callback thread and posts the callback to a Handler on the context's
 * main looper. The callback field is read only when that posted task runs, so set it before the
 * download ends.
 */
package me.welvelor.hekrweb.utils;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import me.welvelor.cos.utils.ZipUtil;
import me.welvelor.sdk.utils.LogUtil;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads a control page zip and unzips it into FileUtil.getHtmlSourceDirectory()/urlMD5.
 */
public class DownLoadH5 {

    private static final String TAG = DownLoadH5.class.getSimpleName();
    /**
     * Shared by every instance: the URLs with a request in flight. It is synchronized because
     * OkHttp callbacks remove entries from other threads.
     */
    private static final Set<String> DOWNLOADING = Collections.synchronizedSet(new HashSet<String>());
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private Context mContext;
    private Handler mHandler;
    private DownloadCallback mDownloadCallback;

    public interface DownloadCallback {
        void success();

        void fail();
    }

    public DownLoadH5(Context context) {
        mContext = context;
        mHandler = new Handler(context.getMainLooper());
    }

    public static boolean isDownloading(String url) {
        return DOWNLOADING.contains(url);
    }

    public void setDownloadCallback(DownloadCallback callback) {
        mDownloadCallback = callback;
    }

    public void startDownLoadH5(final String url, final String urlMD5) {
        // add returns false when the URL is already present, so a duplicate call returns without
        // any callback of its own.
        if (!DOWNLOADING.add(url)) {
            LogUtil.d(TAG, "Already downloading: " + url);
            return;
        }
        CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e(TAG, "Download failed: " + e.getMessage());
                finish(url, false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The temporary zip lives in the cache dir, and the finally block deletes it
                // whether or not the unzip worked.
                File zip = new File(mContext.getCacheDir(), urlMD5 + ".zip");
                boolean success = false;
                try {
                    if (response.isSuccessful()) {
                        BufferedSink sink = Okio.buffer(Okio.sink(zip));
                        sink.writeAll(response.body().source());
                        sink.close();
                        // success becomes true only if the body was written and ZipUtil.UnZip
                        // returned true. An HTTP error status or an IOException leaves it false.
                        success = ZipUtil.UnZip(zip, new File(FileUtil.getHtmlSourceDirectory(mContext), urlMD5));
                    } else {
                        LogUtil.e(TAG, "Download failed: HTTP " + response.code());
                    }
                } catch (IOException e) {
                    LogUtil.e(TAG, "Download failed: " + e.getMessage());
                } finally {
                    response.close();
                    zip.delete();
                }
                finish(url, success);
            }
        });
    }

    private void finish(String url, final boolean success) {
        DOWNLOADING.remove(url);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDownloadCallback == null) {
                    return;
                } else if (success) {
                    mDownloadCallback.success();
                } else {
                    mDownloadCallback.fail();
                }
            }
        });
    }
}
