/*
 * Resolves the app's storage root and fixed locations beneath it (resource, zip/resource.zip,
 * download, photo, web.properties) and copies, moves and recursively deletes files there. Every
 * path helper starts from getAppStorage, so all locations switch together between external app
 * storage and internal files. Copies stream in 1 KB chunks and report failure as false rather than
 * throwing, and move is built on copy(File, File). Deletion recurses through deleteDirWithFile,
 * and createPhotoFile first obtains its directory from createDirectory.
 */
package me.welvelor.cos.utils;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.RawRes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtil {

    /**
     * 获取APP的存储根目录，外置存储不可用时使用内部存储
     */
    public static File getAppStorage(Context context) {
        // External storage is used only when the state is exactly MEDIA_MOUNTED; read-only or
        // removed media fall back to internal files.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return context.getExternalFilesDir(null);
        } else {
            return context.getFilesDir();
        }
    }

    /**
     * 返回APP的外置存储的HTML的路径
     */
    public static File getHtmlSourceDirectory(Context context) {
        return new File(getAppStorage(context), "resource");
    }

    /**
     * 返回Html资源的压缩包的路径
     */
    public static File getHtmlZipFile(Context context) {
        File directory = new File(getAppStorage(context), "zip");
        return new File(directory, "resource.zip");
    }

    /**
     * 下载下来的文件保存在这个地方
     */
    public static File getDownloadDirectory(Context context) {
        return new File(getAppStorage(context), "download");
    }

    /**
     * 按照某个路径查找某个文件是否存在
     */
    public static boolean isFileOrDirExisting(File file) {
        return null != file && file.exists();
    }

    /**
     * 删除指定文件夹下的所有文件夹及文件
     */
    public static void deleteDir(File file) {
        // A missing path is a no-op, and a plain file is left in place too, because
        // deleteDirWithFile only acts on directories.
        if (!file.exists()) {
            return;
        }
        deleteDirWithFile(file);
    }

    /**
     * 删除指定文件夹下所有文件，但是不删除文件夹本身
     */
    public static void deleteChildFiles(File file) {
        if (!file.exists()) {
            return;
        }
        // The directory itself is kept. Subdirectories go through deleteDirWithFile, plain files
        // are deleted directly, and delete results are ignored.
        File[] files = file.listFiles();
        for (File f : files) {
            if (f.isDirectory()) {
                deleteDirWithFile(f);
            } else {
                f.delete();
            }
        }
    }

    /**
     * 创建照片存储的路径
     *
     * @return 返回文件的路径
     * @throws IOException 如果文件创建失败
     */
    public static File createPhotoFile(Context context) throws IOException {
        // createDirectory returns null when the photo directory can neither be found nor made, and
        // that null is passed on instead of an exception.
        File photoDir = createDirectory(getAppStorage(context), "photo");
        if (null == photoDir) {
            return null;
        }
        return createPhotoFile(photoDir, "IMG_", ".jpg");
    }

    /**
     * 查找属性文件
     */
    public static File getPropertiesFile(Context context) {
        return new File(getAppStorage(context), "web.properties");
    }

    /**
     * 把Raw资源文件拷贝到指定文件
     */
    public static boolean copy(Context context, @RawRes int resource, File targetFile) {
        // Parent directories are created first, and failing to create them returns false before
        // any stream is opened.
        if (!targetFile.getParentFile().exists()) {
            if (!targetFile.getParentFile().mkdirs()) {
                return false;
            }
        }
        boolean isSuccess = true;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            // The output is opened before the raw resource, so the target is created or truncated
            // even if the resource then fails to open.
            outputStream = new FileOutputStream(targetFile);
            inputStream = context.getResources().openRawResource(resource);
            byte[] buffer = new byte[1024];
            int len;
            // Loops until read returns no bytes; a 2500-byte resource is written as 1024, 1024 and
            // 452 bytes.
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            isSuccess = false;
        } finally {
            // Close failures are only printed and never turn a finished copy into false.
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }

    /**
     * 通过Copy然后删除源文件来达到移动一个文件的效果
     */
    public static boolean move(File targetFile, File sourceFile) {
        // An existing targetFile is replaced by sourceFile's data.
        if (targetFile.exists() && !targetFile.delete()) {
            return false;
        }
        // Short-circuit: sourceFile is only deleted once the copy into targetFile succeeded.
        return copy(sourceFile, targetFile) && sourceFile.delete();
    }

    /**
     * 把文件拷贝到目标文件
     */
    public static boolean copy(File from, File to) {
        // Same steps as the raw-resource copy, but reading from a file; a missing source raises
        // FileNotFoundException, which is caught and returned as false.
        if (!to.getParentFile().exists()) {
            if (!to.getParentFile().mkdirs()) {
                return false;
            }
        }
        boolean isSuccess = true;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            outputStream = new FileOutputStream(to);
            inputStream = new FileInputStream(from);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            isSuccess = false;
        } finally {
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }

    /**
     * 删除指定文件夹及其下的所有文件
     */
    private static void deleteDirWithFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        // Children are removed depth first because File.delete cannot remove a directory that
        // still has entries.
        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                deleteDirWithFile(file);
            }
        }
        // Failures are not reported; the directory simply remains if any child could not be
        // removed.
        dir.delete();
    }

    private static File createPhotoFile(File directory, String prefix, String suffix) throws IOException {
        if (null == directory) {
            return null;
        }
        // Continues when the directory exists or can be made, otherwise returns null rather than
        // throwing.
        if (!(directory.exists() && directory.isDirectory()) && !directory.mkdirs()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // The name stem is the prefix plus a yyyyMMdd_HHmmss timestamp; createTempFile adds its
        // own unique characters before the suffix, so two photos taken in the same second still
        // get distinct names.
        sb.append(prefix).append(new SimpleDateFormat
                ("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date(System.currentTimeMillis())));
        return File.createTempFile(sb.toString(), suffix, directory);
    }

    private static File createFile(File parent, String fileName) throws IOException {
        File file = new File(parent, fileName);
        // An existing entry is returned as is without checking that it is a plain file; null means
        // createNewFile reported failure.
        if (file.exists()) {
            return file;
        }
        if (!file.createNewFile()) {
            return null;
        }
        return file;
    }

    private static File createDirectory(File parent, String dirName) throws IOException {
        File dir = new File(parent, dirName);
        // Likewise returns an existing entry without checking that it is a directory; null when
        // mkdirs fails.
        if (dir.exists()) {
            return dir;
        }
        if (!dir.mkdirs()) {
            return null;
        }
        return dir;
    }

}
