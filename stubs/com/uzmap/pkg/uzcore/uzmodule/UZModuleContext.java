package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/**
 * Stand-in for the hybrid-app engine's call context: one page call, its params and its callback.
 * After a result with delete true, or interrupt(), the callback takes no more.
 */
public class UZModuleContext {
    public interface Callback {
        void onResult(JSONObject ret, JSONObject err);
    }

    private final JSONObject params;
    private Callback callback;

    public UZModuleContext(JSONObject params, Callback callback) {
        this.params = params;
        this.callback = callback;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public boolean optBoolean(String name) {
        return params.optBoolean(name);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return params.optBoolean(name, fallback);
    }

    public int optInt(String name) {
        return params.optInt(name);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    public void success(JSONObject ret, boolean delete) {
        answer(ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        answer(ret, err, delete);
    }

    public void interrupt() {
        callback = null;
    }

    private void answer(JSONObject ret, JSONObject err, boolean delete) {
        Callback current = callback;
        if (delete) {
            callback = null;
        }
        if (current != null) {
            current.onResult(ret, err);
        }
    }
}
