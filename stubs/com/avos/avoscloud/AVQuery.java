package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the LeanCloud SDK's AVQuery (not served here), over a store on this machine: a class's table is the
 * JSON array of rows in <avoscloud.dir property, or stubs/avoscloud>/<className>.json; no file, no rows.
 */
public class AVQuery<T extends AVObject> {
    private final String mClassName;
    private final Map<String, Object> mEquals = new HashMap<>();

    public AVQuery(String className) {
        mClassName = className;
    }

    public AVQuery<T> whereEqualTo(String key, Object value) {
        mEquals.put(key, value);
        return this;
    }

    /**
     * Reads the table from a local JSON file on the calling thread and only posts the callback to
     * the main looper, unlike the LeanCloud SDK, which queries its server in the background.
     */
    @SuppressWarnings("unchecked")
    public void findInBackground(final FindCallback<T> callback) {
        List<T> rows = new ArrayList<>();
        AVException error = null;
        File table = new File(System.getProperty("avoscloud.dir", "stubs/avoscloud"), mClassName + ".json");
        try {
            JSONArray all = new JSONArray(
                    table.exists() ? new String(Files.readAllBytes(table.toPath()), "UTF-8") : "[]");
            for (int i = 0; i < all.length(); i++) {
                JSONObject row = all.getJSONObject(i);
                boolean matches = true;
                for (Map.Entry<String, Object> entry : mEquals.entrySet()) {
                    matches &= entry.getValue().equals(row.opt(entry.getKey()));
                }
                if (matches) {
                    rows.add((T) new AVObject(row));
                }
            }
        } catch (Exception e) {
            rows = null;
            error = new AVException(e);
        }
        final List<T> list = rows;
        final AVException e = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(list, e);
            }
        });
    }
}
