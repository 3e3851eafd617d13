package com.avos.avoscloud;

import org.json.JSONObject;

/*
 * Stand-in for the LeanCloud SDK's AVObject (not served here): one row of a class's table.
 */
public class AVObject {
    private final JSONObject mRow;

    AVObject(JSONObject row) {
        mRow = row;
    }

    public boolean getBoolean(String key) {
        return mRow.optBoolean(key, false);
    }

    public String getString(String key) {
        return mRow.isNull(key) ? null : mRow.optString(key);
    }
}
