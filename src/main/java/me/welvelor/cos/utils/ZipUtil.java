/*
 * Extracts zip archives from a file or a raw resource into a directory, packs a file or directory
 * tree into a zip, and reads one entry or an entry listing from a zip. Each UnZip overload opens a
 * ZipInputStream and hands it to the private unZip. unZip walks the entries in stream order and
 * writes each one under the target directory after checkInside confirms where it lands. Zip calls
 * the recursive ZipFiles with the source's parent and name, so every entry name starts with the
 * source's own name. The public methods report failure as false, null or an empty list; only the
 * private helpers throw.
 */
package me.welvelor.cos.utils;

import android.content.Context;
import android.support.annotation.RawRes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import me.welvelor.support.utils.LogUtil;

/**
 * Zip解压缩工具类
 */
public class ZipUtil {

    /**
     * Log tag used by the LogUtil calls in unZip and nowhere else in this class.
     */
    private static final String TAG = ZipUtil.class.getSimpleName();

    /**
     * 从文件中解压
     *
     * @param zipFile   zip文件
     * @param targetDir 解压目标文件夹
     * @return 解压结果
     */
    public static boolean UnZip(File zipFile, File targetDir) {
        // Set to true only after unZip returns normally, so any IOException, including one thrown
        // by checkInside, makes the result false.
        boolean success = false;
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
            // Every existing child of the target directory is deleted once the zip file is open,
            // so a missing or unreadable zip leaves the directory as it was.
            FileUtil.deleteChildFiles(targetDir);
            // Creates the target directory and any missing parents. If that fails the method
            // returns false, and the finally block still closes the stream.
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                return false;
            }
            // Nothing is rolled back, so an exception part-way through leaves the entries already
            // extracted on disk.
            unZip(zipInputStream, targetDir);
            success = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (zipInputStream != null) {
                try {
                    // Closing the ZipInputStream also closes the FileInputStream it wraps.
                    zipInputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * 从Raw资源中解压zip
     *
     * @param context    context
     * @param zipId      zip资源id
     * @param targetPath 解压目标路径
     * @return 解压结果
     */
    public static boolean UnZip(Context context, @RawRes int zipId, String targetPath) {
        boolean success = false;
        ZipInputStream zipInputStream = null;
        try {
            // Unlike the File overload, this one does not clear the target directory first. Files
            // that are not in the archive survive, and same-named ones are overwritten by unZip.
            zipInputStream = new ZipInputStream(context.getResources().openRawResource(zipId));
            File directory = new File(targetPath);
            if (!directory.exists() && !directory.mkdirs()) {
                return false;
            } else {
                unZip(zipInputStream, directory);
            }
            success = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * 从Raw资源中解压
     *
     * @param context   context
     * @param zipId     zip资源Id
     * @param targetDir 解压目标文件夹
     * @return 解压结果
     */
    public static boolean UnZip(Context context, @RawRes int zipId, File targetDir) {
        // Delegates through the path string, so the directory is not cleared here either.
        return UnZip(context, zipId, targetDir.getPath());
    }

    /**
     * 解压实现
     *
     * @param zipInputStream zipInputStream
     * @param targetDir      解压目录
     * @throws IOException 读写失败或entry路径超出解压目录
     */
    private static void unZip(ZipInputStream zipInputStream, File targetDir) throws IOException {
        // Declared outside the loop so that the finally block can close the stream of whichever
        // file was being written when an exception escaped.
        FileOutputStream fos = null;
        ZipEntry entry;
        // Resolved once to canonical form, with '..' and links resolved, so every checkInside call
        // compares against the same absolute prefix.
        String targetPath = targetDir.getCanonicalPath();
        try {
            // getNextEntry moves the stream to the start of that entry's data, so the read loop
            // below consumes only the current entry.
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String filename = entry.getName();
                if (entry.isDirectory()) {
                    // 文件夹
                    filename = filename.substring(0, filename.length() - 1);
                    File directory = new File(targetDir, filename);
                    // The check runs before anything is deleted or created, so an entry such as
                    // '../x' throws without touching the disk.
                    checkInside(directory, targetPath);
                    LogUtil.d(TAG, "Create Directory: " + directory.toString());
                    // 文件夹存在则删除重建
                    if (directory.exists()) {
                        // Files that earlier entries already extracted under this directory are
                        // deleted along with it.
                        FileUtil.deleteDir(directory);
                        LogUtil.e(TAG, "Dir exists, then delete: " + directory.getAbsolutePath());
                    }
                    // mkdirs also creates missing parents, so a directory entry whose parent has
                    // no entry of its own still works.
                    if (directory.mkdirs()) {
                        LogUtil.e(TAG, "Dir created: " + directory.getAbsolutePath());
                    }
                } else {
                    // 文件
                    File file = new File(targetDir, filename);
                    // Same containment check as for directories, applied before the existing file
                    // is deleted.
                    checkInside(file, targetPath);
                    LogUtil.d(TAG, "Create file: " + file.toString());
                    // 文件存在则删除重建
                    if (file.exists() && file.delete()) {
                        LogUtil.e(TAG, "File exists, then delete: " + file.getAbsolutePath());
                    }
                    // 创建父目录
                    if (!file.getParentFile().exists() && file.getParentFile().mkdirs()) {
                        LogUtil.d(TAG, "File's parent directory create: " + file.getParentFile().toString());
                    }
                    // 创建文件
                    if (file.getParentFile().exists() && file.createNewFile()) {
                        LogUtil.e(TAG, "File created: " + file.getName());
                    }
                    fos = new FileOutputStream(file);
                    byte[] bytes = new byte[1024];
                    int len;
                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive. The entry is copied in chunks of up to 1024 bytes.
                    while ((len = zipInputStream.read(bytes)) != -1) {
                        fos.write(bytes, 0, len);
                        fos.flush();
                    }
                    // Closed after each entry. The finally block closes the last one again, and a
                    // second close of a FileOutputStream does nothing.
                    fos.close();
                }
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * 确保entry解压后的路径位于解压目录内
     */
    private static void checkInside(File file, String targetPath) throws IOException {
        String path = file.getCanonicalPath();
        // Example: with target '/data/out', the entry '../x' resolves to '/data/x' and throws.
        // '/data/out2/a' also throws, because the prefix must be followed by a separator.
        if (!path.equals(targetPath) && !path.startsWith(targetPath + File.separator)) {
            throw new IOException("Zip entry is outside of the target dir: " + file.getPath());
        }
    }

    /**
     * 压缩
     *
     * @param sourcePath    源目录的路径(指压缩该文件)
     * @param destZipPath   将源目录压缩为该压缩包
     * @return 压缩结果
     */
    public static boolean Zip(String sourcePath, String destZipPath) {
        boolean success = false;
        ZipOutputStream zipOutputStream = null;
        try {
            // Creates or truncates destZipPath before the source is examined.
            zipOutputStream = new ZipOutputStream(new FileOutputStream(destZipPath));
            File source = new File(sourcePath);
            // Entry names are relative to the source's parent. For example, the source '/sd/pack'
            // yields entries like 'pack/a.txt'.
            ZipFiles(source.getParent(), source.getName(), zipOutputStream);
            success = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (null != zipOutputStream) {
                    // finish writes the central directory; without it the archive cannot be read.
                    zipOutputStream.finish();
                    zipOutputStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                // An error while finishing or closing also turns the result to false, because the
                // archive may be incomplete.
                success = false;
            }
        }
        return success;
    }

    /**
     * 压缩实现
     *
     * @param parentPath     父目录路径
     * @param fileName       相对父目录的文件名，同时作为entry名
     * @param zipOutputStream 输出流
     * @throws IOException 读写失败
     */
    private static void ZipFiles(String parentPath, String fileName,
                                 ZipOutputStream zipOutputStream) throws IOException {
        if (null == zipOutputStream) {
            return;
        }
        FileInputStream in = null;
        try {
            File sourceFile = new File(parentPath, fileName);
            // Anything that is not a regular file goes to the listing branch, including a path
            // that does not exist.
            if (sourceFile.isFile()) {
                ZipEntry zipEntry = new ZipEntry(fileName);
                in = new FileInputStream(sourceFile);
                // The input is opened before the entry starts, so an unreadable file throws
                // without leaving an entry open.
                zipOutputStream.putNextEntry(zipEntry);
                int length;
                byte[] buffer = new byte[4096];
                while ((length = (in.read(buffer))) != -1) {
                    zipOutputStream.write(buffer, 0, length);
                }
                zipOutputStream.closeEntry();
            } else {
                // list returns null for a path that does not exist or cannot be read.
                String fileList[] = sourceFile.list();
                if (null == fileList) {
                    throw new IOException("Can not list " + sourceFile.getPath());
                }
                // An empty directory gets a name ending in the separator, so it is stored as a
                // directory entry. A non-empty directory is implied by its children's names.
                if (fileList.length <= 0) {
                    ZipEntry zipEntry = new ZipEntry(fileName + File.separator);
                    zipOutputStream.putNextEntry(zipEntry);
                    zipOutputStream.closeEntry();
                }

                for (String aFileList : fileList) {
                    // parentPath stays fixed while fileName grows, for example 'pack' then
                    // 'pack/sub' then 'pack/sub/b.txt'.
                    ZipFiles(parentPath, fileName + File.separator + aFileList, zipOutputStream);
                }
            }
        } finally {
            if (null != in) {
                in.close();
            }
        }
    }

    /**
     * 获取zip包中的文件
     *
     * @param zipFile    zip包
     * @param entryPath  entry路径
     * @return 文件输入流
     */
    public static InputStream getUpZip(File zipFile, String entryPath) {
        try {
            // The ZipFile stays open as long as the returned stream is in use; it is closed here
            // only when the entry is missing.
            ZipFile zip = new ZipFile(zipFile);
            // getEntry needs the exact stored name, such as 'dir/file.txt'; directory entries end
            // with '/'.
            ZipEntry file = zip.getEntry(entryPath);
            if (null == file) {
                zip.close();
                return null;
            }
            return zip.getInputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取Zip里的所有文件
     *
     * @param zipFile      zip
     * @param withDir      是否包含文件夹
     * @param withChildren 是否包含文件
     * @return entry对应的相对路径列表，读取失败时为空列表
     */
    public static List<File> getFiles(File zipFile, boolean withDir, boolean withChildren) {
        List<File> fileList;
        ZipInputStream zipInputStream = null;
        try {
            fileList = new ArrayList<>();
            zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry;
            // Each File is built only from the entry name, so it is a relative path and does not
            // point into any extraction directory. If both flags are false, the list is empty.
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String filename = entry.getName();
                if (entry.isDirectory()) {
                    filename = filename.substring(0, filename.length() - 1);
                    File file = new File(filename);
                    if (withDir) {
                        fileList.add(file);
                    }
                } else {
                    File file = new File(filename);
                    if (withChildren) {
                        fileList.add(file);
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // A failure part-way discards the entries collected so far, so the caller gets either
            // the full listing or an empty one.
            fileList = new ArrayList<>();
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return fileList;
    }
}
