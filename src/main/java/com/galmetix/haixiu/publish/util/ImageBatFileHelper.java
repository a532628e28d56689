/*
 * Stores a bitmap's raw pixels in a binary file and rebuilds a bitmap from such a file, and can
 * also write a bitmap as JPEG. saveImageBatFile copies the pixels into a heap ByteBuffer, then
 * writes width, height and the pixel bytes through a DataOutputStream. loadImageBatFile reads the
 * same two ints, then exactly width * height * 4 bytes, and copies them into a new ARGB_8888
 * bitmap, so both methods depend on the same header order and 4 bytes per pixel. I/O errors are
 * printed, and the methods report them as false or null rather than throwing.
 */
package com.galmetix.haixiu.publish.util;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 基于jdk的输入输出流，以二进制方式存储、读取图片的像素数据，此类不能放到主线程中执行
 * <p/>
 * 文件格式：宽(int) + 高(int) + ARGB_8888 像素数据（宽 * 高 * 4 字节）
 */
public class ImageBatFileHelper {

    /**
     * 保存 图片
     *
     * @param batFilePath 图片文件的路劲
     * @param image       图片
     * @return 是否保存成功
     */
    public static boolean saveImageBatFile(String batFilePath, Bitmap image) {
        // Stays false when image is null or an IOException occurs; it becomes true only after the
        // header and the pixels have been written and flushed.
        boolean isSucceed = false;
        if (image != null) {

            File file = new File(batFilePath);
            // An old file is removed first, so the written file holds only this image.
            if (file.exists()) {
                file.delete();
            }

            FileOutputStream out = null;
            DataOutputStream dos = null;

            int width = image.getWidth();
            int height = image.getHeight();

            // The size assumes 4 bytes per pixel; a 100x50 bitmap needs 100 * 50 * 4 = 20000
            // bytes, which is 20008 bytes with the header.
            ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);

            // copy the bitmap's pixels into the specified buffer 图形的像素值存放在缓冲块中
            image.copyPixelsToBuffer(buffer); // 此处耗时长

            try {
                file.createNewFile();
                out = new FileOutputStream(batFilePath);
                dos = new DataOutputStream(out);// 包装输出流，以二进制形式写文件
                // Each int is written as 4 big-endian bytes, width first, which is the order
                // loadImageBatFile reads them back in.
                dos.writeInt(width);// 写 int 基本数据类型的图片像宽、高
                dos.writeInt(height);
                // array() is the heap buffer's backing array, so the bytes placed by
                // copyPixelsToBuffer are written whatever the buffer's position is.
                dos.write(buffer.array(), 0, width * height * 4);// 二进制图片数据流

                dos.flush();
                isSucceed = true;
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (dos != null) {
                        dos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSucceed;
    }

    /**
     * Callback that reports a file operation as OperateResult.OK or FAIL.
     */
    public interface FileWriteCallBack {
        /**
         * @param operatorResult 是否成功操作文件
         */
        void finish(OperateResult operatorResult);
    }

    /**
     * 加载图片 .bat文件
     *
     * @param batFilePath bat文件路劲
     * @return 返回的bitmap, 如果文件不存在或者不合法，那么将返回null
     */
    public static Bitmap loadImageBatFile(String batFilePath, FileLoadCallBack callBack) {

        // Stays null when the file is missing or any read fails, and that null is the returned
        // value.
        Bitmap bitmap = null;

        File batFile = new File(batFilePath);
        if (!batFile.exists()) {
            return bitmap;
        }

        FileInputStream in = null;
        DataInputStream dis = null;
        try {
            in = new FileInputStream(batFilePath);
            // 为了以二进制方式（读）文件，包装new FileInputStream
            dis = new DataInputStream(in);

            // For a file written from a 100x50 bitmap, this reads 100 and then 50, so 20000 pixel
            // bytes are expected next.
            int width = dis.readInt(); // because bytes = width * height * 4;
            int height = dis.readInt();
            int bytes = width * height * 4;

            // readFully below fills the whole array or throws EOFException, which is an
            // IOException. A truncated file therefore fails before createBitmap, and the method
            // returns null.
            ByteBuffer buf = ByteBuffer.allocate(bytes);

            // read bytes into the array making up the ByteBuffer
            dis.readFully(buf.array());

            // 使用 Bitmap.createBitmap 创建一个新的bitmap
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // Copy the pixels from the buffer to the bitmap. //此处耗时长
            bitmap.copyPixelsFromBuffer(buf);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * 加载图片bat文件的回调函数
     */
    public interface FileLoadCallBack {
        /**
         * @param bitmap 解析bat文件的bitmap
         */
        void finish(Bitmap bitmap);
    }

    /**
     * bat文件操作回调 的结果
     */
    public enum OperateResult {
        /**
         * The two outcomes passed to FileWriteCallBack.finish.
         */
        OK, FAIL
    }

    /**
     * 保存 JPG
     *
     * @param path  JPG文件的路劲
     * @param image 图片
     * @return 是否保存成功
     */
    public static boolean saveJPGFile(String path, Bitmap image) {
        // The result is compress's own return value. A FileNotFoundException, for example when a
        // directory in the path is missing, leaves it false. Quality 100 is the highest JPEG
        // quality.
        boolean isSucceed = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            isSucceed = image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (FileNotFoundException e) {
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
        return isSucceed;
    }
}
