/*
 * Copies a file in two ways: copyFile hands the bytes to FileChannel.transferTo, and copyFile2
 * loops over a 1024-byte buffer. In each pair, the File overload opens the streams and delegates
 * to the stream overload. The stream overload closes both streams when done, even on failure.
 */
package com.bramerex.checkbook.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

    public static void copyFile(File src, File dst) throws IOException {
        FileInputStream inputStream = new FileInputStream(src);
        try {
            // Opening the destination truncates any existing file; the inner call closes both
            // streams, so the finally below closes an already closed input, which has no effect.
            copyFile(inputStream, new FileOutputStream(dst));
        } finally {
            inputStream.close();
        }
    }

    public static void copyFile(FileInputStream inputStream, FileOutputStream outputStream) throws IOException {
        FileChannel src = inputStream.getChannel();
        FileChannel dst = outputStream.getChannel();
        try {
            src.transferTo(0, src.size(), dst);
        } finally {
            src.close();
            inputStream.close();
            dst.close();
            outputStream.flush();
            outputStream.close();
        }
    }

    public static void copyFile2(File src, File dst) throws IOException {
        FileInputStream inputStream = new FileInputStream(src);
        try {
            copyFile2(inputStream, new FileOutputStream(dst));
        } finally {
            inputStream.close();
        }
    }

    public static void copyFile2(FileInputStream inputStream, FileOutputStream outputStream) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        try {
            // read returns -1 at end of file, which ends the loop.
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
            outputStream.flush();
        } finally {
            outputStream.close();
            inputStream.close();
        }
    }
}
