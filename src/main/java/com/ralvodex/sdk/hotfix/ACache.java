/*
 * Stores Serializable objects with Java serialization, one file per key, in a named folder under
 * the app's cache directory. get makes the folder when it is absent. putSerializable replaces the
 * key's file and only prints failures. getSerializable gives null when the file is missing or
 * cannot be deserialized.
 */
package com.ralvodex.sdk.hotfix;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ACache {

    /**
     * Every key becomes a file name directly inside this folder.
     */
    private final File cacheDir;

    private ACache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * 缓存目录: context 的 cache 目录下名为 name 的文件夹
     */
    public static ACache get(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        if (!dir.exists()) {
            // The result of mkdirs is ignored, so if it fails, later puts fail and are only
            // printed.
            dir.mkdirs();
        }
        return new ACache(dir);
    }

    /**
     * 以 key 为文件名保存序列化对象
     */
    public void putSerializable(String key, Serializable value) {
        ObjectOutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so a second put with the same key
            // overwrites the first value.
            out = new ObjectOutputStream(new FileOutputStream(new File(cacheDir, key)));
            out.writeObject(value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 读取序列化对象,没有或读取失败时返回 null
     */
    public Object getSerializable(String key) {
        File file = new File(cacheDir, key);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
