package com.quanora.kepler.network;

import com.quanora.kepler.exception.KeplerException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to a PARequest: the body as a JSONObject (null when it is not one), and the error
 * when the service could not be reached or answered with an HTTP error.
 */
public class PAResponse {
    private final JSONObject jsonObject;
    private final KeplerException error;

    PAResponse(JSONObject jsonObject, KeplerException error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    static PAResponse fromBody(int statusCode, String body) {
        JSONObject object = null;
        try {
            object = new JSONObject(body);
        } catch (JSONException e) {
            // not a JSON object: getJSONObject stays null
        }
        KeplerException error = null;
        if (statusCode >= 400) {
            String msg = object != null ? object.optString("msg", null) : null;
            error = new KeplerException(msg != null ? msg : "HTTP " + statusCode);
        }
        return new PAResponse(object, error);
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public KeplerException getError() {
        return error;
    }
}
