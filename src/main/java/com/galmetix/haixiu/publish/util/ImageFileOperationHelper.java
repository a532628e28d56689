/*
 * Copies, converts and deletes image and video files kept in save and cache folders. copyBatFile
 * and copyFile copy bytes in 2048-byte chunks. moveToSaveFolderVideo runs copyBatFile on a new
 * thread and reports the result through VideoCopyListener. moveToSaveFolder gets a bitmap from
 * ImageOperatorInternal.getDiskBitmapSync, re-encodes it as JPEG under a timestamp name and hands
 * the new file to makeSystemScan. deleteMixedFile and deleteCropCacheFolder remove named files or
 * the contents of a folder. Failures are printed and reported as false, null or a null path to the
 * listener.
 */
package com.galmetix.haixiu.publish.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片文件操作的工具类
 */
public class ImageFileOperationHelper {

    /**
     * Returns false if the source is missing or any open, read or write fails. An existing target
     * is deleted and written again from the start.
     */
    private static boolean copyBatFile(File originalFile, File newFile) {
        // Starts true and is cleared only in the catch blocks, so a copy loop that finishes
        // normally keeps it true.
        boolean finished = true;
        if (!originalFile.exists()) {
            return false;
        }
        // With 2048-byte chunks, a 5000-byte file is read as 2048, 2048 and 904 bytes, and then
        // read returns -1.
        int len = 2048;
        byte[] buffer = new byte[len];
        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            is = new FileInputStream(originalFile);
            if (newFile.exists()) {
                newFile.delete();
            }
            os = new FileOutputStream(newFile);
            while (true) {
                int count = is.read(buffer);
                // read returns -1 only at end of stream; otherwise only the count bytes just read
                // are written, since the last chunk can be shorter than the buffer.
                if (count == -1) {
                    break;
                }
                os.write(buffer, 0, count);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            finished = false;
        } catch (IOException e) {
            e.printStackTrace();
            finished = false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The finally block flushes and closes even after a failed copy, so both streams are
            // released on every path that opened them.
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return finished;
    }

    /**
     * Receives the absolute path of the copied video, or null when the copy failed.
     */
    public interface VideoCopyListener {
        void copyFinish(String videoPath);
    }

    /**
     * Returning true means only that the source exists and the copy thread has started. The copy
     * result arrives later through the listener, on that worker thread.
     */
    public static boolean moveToSaveFolderVideo(String oldPath,
            final String saveFolder, final VideoCopyListener listener) {
        final File originFile = new File(oldPath);
        if (!originFile.exists()) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 复制视频到目标目录
                File newFile = new File(
                        saveFolder + "/" + System.currentTimeMillis() + ".mp4");
                // The target name is saveFolder + "/" + millis + ".mp4", so folder "/a" at 1000 ms
                // gives "/a/1000.mp4". The folder is not created here; if it is absent, opening
                // the target throws, and the listener receives null.
                boolean result = copyBatFile(originFile, newFile);
                // Without a listener, the copy still runs but its result is dropped.
                if (listener != null) {
                    if (result) {
                        listener.copyFinish(newFile.getAbsolutePath());
                    } else {
                        listener.copyFinish(null);
                    }
                }
            }
        }).start();
        return true;
    }

    /**
     * 将图片以JPEG格式保存到目标文件夹
     *
     * @param oldPath            原始图片
     * @param saveFolder         保存目标文件夹
     * @param creatorName        创建者水印（未使用）
     * @param systemTypeFaceType 水印字体（未使用）
     * @return 保存后的文件路径，失败时返回null
     */
    public static String moveToSaveFolder(String oldPath,
            Context pageContext, String saveFolder, String creatorName,
            Typeface systemTypeFaceType) {
        File originFile = new File(oldPath);
        if (!originFile.exists()) {
            return null;
        }
        // No separator is inserted here, so saveFolder must end with one; "/pics/" at 1000 ms
        // gives "/pics/1000.jpg".
        File newFile = new File(
                saveFolder + System.currentTimeMillis() + ".jpg");
        // 若目标文件不存在就建目录
        File dirFile = newFile.getParentFile();
        // The result of mkdirs is not checked. If the directory cannot be made, the
        // FileOutputStream below throws FileNotFoundException, which is caught as an IOException,
        // and the method returns null.
        dirFile.mkdirs();

        boolean isJpegFormat = false;
        FileOutputStream fos = null;
        try {
            // 写文件
            Bitmap originBmp = ImageOperatorInternal.getDiskBitmapSync(oldPath);
            fos = new FileOutputStream(newFile);
            isJpegFormat = originBmp.compress(Bitmap.CompressFormat.JPEG, 100,
                    fos);
            // Only a successfully encoded file is passed to makeSystemScan. A failed encode
            // deletes the partial file, so no broken .jpg is left in the folder.
            if (isJpegFormat) {
                ImageOperatorInternal.makeSystemScan(newFile, pageContext);
            } else {
                newFile.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // isJpegFormat is still false after an IOException, so that path also returns null.
        if (isJpegFormat) {
            return newFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * 将图片以JPEG格式保存到目标文件夹
     *
     * @param oldPath    原始图片
     * @param saveFolder 保存目标文件夹
     * @return 保存后的文件路径，失败时返回null
     */
    public static String moveToSaveFolder(String oldPath, Context pageContext,
            String saveFolder) {
        // Passes null for the creatorName and typeface arguments.
        return moveToSaveFolder(oldPath, pageContext, saveFolder, null, null);
    }

    /**
     * 删除合图后的文件
     *
     * @param saveFolderPath 删除文件所在文件夹
     * @param fileNames      文件名数组
     */
    public static void deleteMixedFile(Context context, String saveFolderPath,
            String... fileNames) {
        // Each name is joined to the folder with File.separator. Missing files are skipped, and
        // makeSystemScan is called with the file only after it has been deleted.
        for (String fileName : fileNames) {
            // 删除合图的文件目录及文件名
            File file = new File(saveFolderPath + File.separator + fileName);
            if (file.exists()) {
                file.delete();
                ImageOperatorInternal.makeSystemScan(file, context);
            }
        }
    }

    /**
     * 清空裁切图片的缓存目录
     *
     * @param cropFolderPath 裁切缓存目录路径
     */
    public static void deleteCropCacheFolder(String cropFolderPath) {
        // Only the folder's direct entries are deleted, not the folder itself. File.delete removes
        // a subdirectory only if it is empty.
        File file = new File(cropFolderPath);
        if (!file.exists()) {
            return;
        }
        String[] tmpList = file.list();
        if (tmpList == null || tmpList.length <= 0) {
            return;
        }
        for (String subFilePath : tmpList) {
            // The name is appended to cropFolderPath directly, so the path must end with a
            // separator; "/cache/crop/" + "a.jpg" gives "/cache/crop/a.jpg".
            File subFile = new File(cropFolderPath + subFilePath);
            subFile.delete();
        }
    }

    public static boolean copyFile(File originalFile, File newFile) {
        if (!originalFile.exists()) {
            return false;
        }
        int len = 2048;
        byte[] buffer = new byte[len];
        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            is = new FileInputStream(originalFile);
            // delete simply returns false when there is no target yet, so an existing target and a
            // new one are handled the same way.
            newFile.delete();// 删除原文件，每次都创建新文件
            os = new FileOutputStream(newFile);
            while (true) {
                int count = is.read(buffer);
                if (count == -1) {
                    break;
                }
                os.write(buffer, 0, count);
            }
            // The finally block runs before this return takes effect. A close error there is only
            // printed, so true is still returned.
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after a caught exception.
        return false;
    }
}
