/*
 * Builds FileProvider content URIs for files, using the authority packageName.provider.
 */
package me.welvelor.cos.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class ProviderUtil {

    /**
     * 获得本应用FileProvider的名字
     */
    public static String getFileProviderName(Context context) {
        // Must match the FileProvider authority declared in the manifest, or getUriForFile throws.
        return context.getPackageName() + ".provider";
    }

    /**
     * 将文件路径转换成系统可识别的路径
     */
    public static Uri getUriForFile(Context context, File file) throws IllegalArgumentException {
        return FileProvider.getUriForFile(context, getFileProviderName(context), file);
    }

}
