/*
 * Stores string settings in two places: the private SharedPreferences file named Default, and the
 * web.properties file whose path comes from FileUtil.getPropertiesFile. A properties write reloads
 * the whole file, changes one key and rewrites it; a read loads the file fresh each time.
 */
package me.welvelor.cos.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class PersistenceUtil {

    private static final String SP_NAME = "Default";

    public static final String KEY_APP_VERSION = "version_tag";

    public static final String KEY_UPDATE_TAG = "update_tag";

    public static void putSpString(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously, but the new value is visible to the next get at
        // once.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public static String getSpString(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // A missing key reads as an empty string here and as 0 in getSpInt, so it cannot be told
        // apart from a stored empty string or 0.
        return sharedPreferences.getString(key, "");
    }

    public static void putSpInt(Context context, String key, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public static int getSpInt(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, 0);
    }

    public static void putPropertiesString(Context context, String key, String value) throws IOException {
        File propertiesFile = FileUtil.getPropertiesFile(context);
        // A missing file is created empty so the following load succeeds; if a directory occupies
        // the path, createNewFile fails and the IOException is thrown.
        if (!propertiesFile.exists() || !propertiesFile.isFile()) {
            if (!propertiesFile.createNewFile()) {
                throw new IOException("Properties file can not create");
            }
        }
        FileInputStream inputStream = new FileInputStream(propertiesFile);
        Properties properties = new Properties();
        properties.load(inputStream);
        inputStream.close();
        properties.setProperty(key, value);
        OutputStream outputStream = new FileOutputStream(propertiesFile);
        try {
            // Properties.store writes this comment line and a timestamp line above the entries.
            properties.store(outputStream, "Save, key=" + key + ", value=" + value);
        } finally {
            outputStream.close();
        }
    }

    public static String getPropertiesString(Context context, String key) throws IOException {
        File propertiesFile = FileUtil.getPropertiesFile(context);
        if (!propertiesFile.exists() || !propertiesFile.isFile()) {
            // A missing file reads as an empty string, the same as a missing key.
            return "";
        }
        FileInputStream inputStream = new FileInputStream(propertiesFile);
        Properties properties = new Properties();
        properties.load(inputStream);
        String value = properties.getProperty(key);
        inputStream.close();
        return null == value ? "" : value;
    }

}
