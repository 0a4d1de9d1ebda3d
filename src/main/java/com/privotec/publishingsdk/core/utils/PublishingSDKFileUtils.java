/*
 * Thin wrappers over java.io file calls, each taking a path string. Most report failure through a
 * boolean result, appendLine logs and drops any IOException, and getStringFromFile lets it reach
 * the caller.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class PublishingSDKFileUtils {

    private static final String	TAG										= PublishingSDKFileUtils.class.getSimpleName();

    public long getFileSize(String path) {
        return new File(path).length();
    }

    public void appendLine(String path, String line) {
        // Opening with append set to true adds to the end of an existing file or creates a missing
        // one; each call writes one UTF-8 line ended by a newline.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8")) {
            writer.write(line + "\n");
        } catch (IOException e) {
            Log.e(TAG, "appendLine exception " + e.toString());
        }
    }

    public boolean makeDir(String path) {
        // mkdirs also creates missing parents, and returns false when the directory already
        // exists.
        return new File(path).mkdirs();
    }

    public boolean removeFile(String path) {
        return new File(path).delete();
    }

    public boolean rename(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    public boolean isFileExist(String path) {
        return new File(path).exists();
    }

    public String getStringFromFile(String path) throws IOException {
        // The buffer is sized from the file length at this moment; readFully throws if the file
        // then turns out shorter.
        byte[] data = new byte[(int) new File(path).length()];
        try (DataInputStream input = new DataInputStream(new FileInputStream(path))) {
            input.readFully(data);
        }
        return new String(data, "UTF-8");
    }
}
