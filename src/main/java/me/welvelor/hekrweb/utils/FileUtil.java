package me.welvelor.hekrweb.utils;

import android.content.Context;

import java.io.File;

public class FileUtil {

    /**
     * Control pages are cached here, one directory per page URL MD5.
     */
    public static String getHtmlSourceDirectory(Context context) {
        // The directory is only named here, never created.
        return new File(context.getFilesDir(), "h5").getPath();
    }
}
