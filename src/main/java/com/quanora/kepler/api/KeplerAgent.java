/*
 * Entry point for a loan application. startILoan stores the application context in KeplerSdk,
 * parses the JSON and sends it to the iloan path as a POST request through PAS. The reply's status
 * field decides which callback method runs, and failure builds the code and msg bundle used for
 * both local and remote errors.
 */
package com.quanora.kepler.api;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.quanora.kepler.KeplerSdk;
import com.quanora.kepler.network.PARequest;
import com.quanora.kepler.network.PAResponse;
import com.quanora.kepler.network.PAS;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands a loan application to the lender's service and turns its decision into one callback.
 */
public class KeplerAgent {
    /**
     * A missing or bad field of the application.
     */
    public static final int CODE_BAD_FIELD = 1001;
    /**
     * The service could not be reached or gave no decision.
     */
    public static final int CODE_UNAVAILABLE = -1;
    private static final String ILOAN_PATH = "iloan";

    public static void startILoan(Activity activity, String json, final KeplerCallback callback) {
        // Initializing on every call means code that reads KeplerSdk.getApplicationContext does
        // not throw KeplerException, even if the host app never initialized the SDK itself.
        KeplerSdk.sdkInitialize(activity.getApplicationContext());
        JSONObject application;
        try {
            application = new JSONObject(json);
        } catch (JSONException e) {
            // A string that is not JSON never reaches the network. It fails at once, on the
            // caller's thread, with code 1001.
            callback.onFailure(CODE_BAD_FIELD, failure(CODE_BAD_FIELD, "申请信息格式错误"));
            return;
        }
        PAS.newPostForJSONObjectRequest(null, ILOAN_PATH, application, new PARequest.PAJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject data, PAResponse response) {
                // No JSON object means no decision, so the response's error is logged and the
                // caller receives code -1.
                if (data == null) {
                    Log.w("KeplerAgent", "No decision", response.getError());
                    callback.onFailure(CODE_UNAVAILABLE, failure(CODE_UNAVAILABLE, "服务暂不可用，请稍后再试"));
                    return;
                }
                // optString gives an empty string when status is missing, which falls through to
                // the last branch.
                String status = data.optString("status");
                if ("completed".equals(status)) {
                    Bundle result = new Bundle();
                    result.putString("applyId", data.optString("applyId"));
                    callback.onCompleted(result);
                } else if ("exit".equals(status)) {
                    JSONObject exit = new JSONObject();
                    try {
                        // Only these four keys are copied, and a missing one is written as an
                        // empty string rather than left out.
                        for (String key : new String[]{"flag", "msg", "node_name", "time"}) {
                            exit.put(key, data.optString(key));
                        }
                    } catch (JSONException e) {
                        // put with a non-null name and a string value does not throw, so this
                        // rethrow should not be reached.
                        throw new IllegalStateException(e);
                    }
                    Bundle result = new Bundle();
                    result.putString("data", exit.toString());
                    callback.onExit(result);
                } else {
                    // A reply without a numeric code reports -1. For example, status rejected with
                    // code 2003 calls onFailure(2003, ...) with the reply's msg.
                    int code = data.optInt("code", CODE_UNAVAILABLE);
                    callback.onFailure(code, failure(code, data.optString("msg")));
                }
            }
        }).executeAsync();
    }

    private static Bundle failure(int code, String msg) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        bundle.putString("msg", msg);
        return bundle;
    }
}
