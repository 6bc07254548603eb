/*
 * Reads a whole file into a byte array in one static call, returning null instead of throwing when
 * the file is missing, empty, unreadable or cannot be closed.
 */
package com.galnodor.otalib.bean;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BinFile {

    private static final String TAG = BinFile.class.getSimpleName();

    /**
     * 从文件中读取二进制流
     *
     * @param filePath 文件路径
     * @return 文件内容，文件不存在、为空或读取失败时为 null
     */
    public static byte[] readFileToByteArray(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            Log.e(TAG, "File doesn't exist!");
            return null;
        }
        FileInputStream ins = null;
        byte[] binArray;
        try {
            ins = new FileInputStream(file);
            long size = ins.getChannel().size();
            // A zero-length file yields null rather than an empty array, so callers see one null
            // case for all failures.
            if (size == 0) {
                Log.d(TAG, "The FileInputStream has no content!");
                return null;
            }

            binArray = new byte[ins.available()];
            ins.read(binArray);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (ins != null)
                    ins.close();
            } catch (IOException e) {
                // Returning from finally discards the bytes already read, so a close failure alone
                // makes the result null.
                return null;
            }
        }
        return binArray;
    }
}
