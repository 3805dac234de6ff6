package com.zalnovik.taskscore.sync;

import org.json.JSONObject;

/**
 * An HTTP status code with the JSON body that came with it.
 */
public class JSONResponse {

    private final int code;
    private final JSONObject result;

    public JSONResponse(int code, JSONObject result) {
        this.code = code;
        this.result = result;
    }

    public int getCode() {
        return code;
    }

    public JSONObject getResult() {
        return result;
    }
}
