/*
 * A lazily made singleton owns the log directory. start must run first, because log silently drops
 * lines until start has found or created that directory. Each log call appends one timestamped
 * line to the file named after that line's date, and share packs the whole directory into a zip
 * beside it.
 */
package me.welvelor.cos.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.welvelor.support.utils.LogUtil;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Writes log lines into one file a day under the app storage, and zips them for sharing.
 */
public class FileLog {

    private static final String TAG = FileLog.class.getSimpleName();
    private static FileLog mInstance;

    private final File mLogDir;
    private boolean mStarted;

    private FileLog(File logDir) {
        mLogDir = logDir;
    }

    public static synchronized FileLog getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FileLog(new File(FileUtil.getAppStorage(context), "log"));
        }
        return mInstance;
    }

    public synchronized void start() {
        // This is false when the directory is missing and mkdirs fails, which keeps log a no-op.
        mStarted = mLogDir.isDirectory() || mLogDir.mkdirs();
    }

    public synchronized void log(String msg) {
        if (!mStarted) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The first ten characters of the yyyy-MM-dd pattern are the date, so all lines from one
        // day land in one file, and the true flag appends to it.
        try (Writer writer = new FileWriter(new File(mLogDir, time.substring(0, 10) + ".log"), true)) {
            writer.write(time + " " + msg + "\n");
        } catch (IOException e) {
            LogUtil.e(TAG, "Write log fail: " + e.getMessage());
        }
    }

    /**
     * Zips the log files, encrypted with the password when one is given; null on failure.
     */
    public synchronized File share(String password) {
        File zip = new File(mLogDir.getParentFile(), "log.zip");
        // The old zip is removed first, so addFolder starts from an empty archive instead of
        // adding to the previous one.
        zip.delete();
        ZipParameters parameters = new ZipParameters();
        boolean encrypt = !TextUtils.isEmpty(password);
        parameters.setEncryptFiles(encrypt);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        try {
            new ZipFile(zip, encrypt ? password.toCharArray() : null).addFolder(mLogDir, parameters);
            return zip;
        } catch (IOException e) {
            LogUtil.e(TAG, "Zip log fail: " + e.getMessage());
            return null;
        }
    }
}
