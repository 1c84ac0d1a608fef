package com.quanora.kepler.network;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.quanora.kepler.exception.KeplerException;
import com.quanora.kepler.internal.Utility;
import com.quanora.kepler.token.AccessToken;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static factories for PARequest. The typed variants wrap the caller's callback so it receives
 * only the "data" member of the response JSON.
 */
public class PAS {

    private static final String PICTURE_PARAM = "picture";
    private static final String CAPTION_PARAM = "caption";
    /**
     * Key of the response member that the JSONObject and JSONArray variants hand to their
     * callbacks.
     */
    private static final String DATA = "data";

    public static PARequest newGetRequest(AccessToken accessToken, String paPath,
                                          Bundle parameters, PARequest.Callback callback) {
        return new PARequest(accessToken, paPath, parameters, HttpMethod.GET, callback);
    }

    public static PARequest newGetForJSONObjectRequest(AccessToken accessToken, String paPath,
                                                       Bundle parameters, final PARequest.PAJSONObjectCallback callback) {
        // A null callback means the response is dropped. A non-null callback is always called,
        // even when result is null, so it can still read errors from the full response.
        PARequest.Callback wrapper = new PARequest.Callback() {
            @Override
            public void onCompleted(PAResponse response) {
                if (callback != null) {
                    JSONObject responseJsonObject = response.getJSONObject();

                    // optJSONObject gives null when "data" is missing or is not an object. The
                    // same null comes when the response has no JSON body.
                    JSONObject result =
                            responseJsonObject != null ? responseJsonObject.optJSONObject(DATA) : null;

                    callback.onCompleted(result, response);
                }
            }
        };

        return newGetRequest(accessToken, paPath, parameters, wrapper);
    }

    public static PARequest newGetRequestForJSONArrayRequest(AccessToken accessToken, String paPath,
                                                             Bundle parameters, final PARequest.PAJSONArrayCallback callback) {
        PARequest.Callback wrapper = new PARequest.Callback() {
            @Override
            public void onCompleted(PAResponse response) {
                if (callback != null) {
                    JSONObject responseJsonObject = response.getJSONObject();

                    // optJSONArray gives null when "data" is missing or is not an array.
                    JSONArray result =
                            responseJsonObject != null ? responseJsonObject.optJSONArray(DATA) : null;

                    callback.onCompleted(result, response);
                }
            }
        };

        return newGetRequest(accessToken, paPath, parameters, wrapper);
    }

    public static PARequest newPostRequest(
            AccessToken accessToken,
            String paPath,
            JSONObject paObject,
            PARequest.Callback callback) {
        // The query parameters are null here. The body is only the JSON object set on the next
        // line.
        PARequest request = new PARequest(accessToken, paPath, null, HttpMethod.POST, callback);
        request.setPAObject(paObject);
        return request;
    }

    public static PARequest newPostRequest(
            AccessToken accessToken,
            String paPath,
            Bundle parameters,
            PARequest.Callback callback) {
        PARequest request = new PARequest(
                accessToken,
                paPath,
                parameters,
                HttpMethod.POST,
                callback);
        return request;
    }

    public static PARequest newPostForJSONArrayRequest(
            AccessToken accessToken,
            String paPath,
            JSONObject paObject,
            final PARequest.PAJSONArrayCallback callback) {
        PARequest.Callback wrapper = new PARequest.Callback() {
            @Override
            public void onCompleted(PAResponse response) {
                if (callback != null) {
                    JSONObject responseJsonObject = response.getJSONObject();

                    JSONArray result =
                            responseJsonObject != null ? responseJsonObject.optJSONArray(DATA) : null;

                    callback.onCompleted(result, response);
                }
            }
        };

        return newPostRequest(accessToken, paPath, paObject, wrapper);
    }

    public static PARequest newPostForJSONObjectRequest(
            AccessToken accessToken,
            String paPath,
            JSONObject paObject,
            final PARequest.PAJSONObjectCallback callback) {
        PARequest.Callback wrapper = new PARequest.Callback() {
            @Override
            public void onCompleted(PAResponse response) {
                if (callback != null) {
                    JSONObject responseJsonObject = response.getJSONObject();

                    JSONObject result =
                            responseJsonObject != null ? responseJsonObject.optJSONObject(DATA) : null;

                    callback.onCompleted(result, response);
                }
            }
        };

        return newPostRequest(accessToken, paPath, paObject, wrapper);
    }

    /**
     * Creates a new Request configured to perform a DELETE to delete an object.
     *
     * @param accessToken the AccessToken to use, or null
     * @param id          the id of the object to delete
     * @param callback    a callback that will be called when the request is completed to handle
     *                    success or error conditions
     * @return a Request that is ready to execute
     */
    public static PARequest newDeleteObjectRequest(
            AccessToken accessToken,
            String id,
            PARequest.Callback callback) {
        // The object id is used directly as the request path.
        return new PARequest(accessToken, id, null, HttpMethod.DELETE, callback);
    }

    /**
     * Only null is replaced by "". Any other path, including an empty one, passes through
     * unchanged.
     */
    private static String getDefaultPhotoPathIfNull(String paPath) {
        return paPath == null ? "" : paPath;
    }

    /**
     * Creates a new Request configured to upload a photo to the specified paPath.
     * <p/>
     * The photo will be read from the specified Bitmap.
     *
     * @param accessToken the AccessToken to use, or null
     * @param paPath    the paPath to use to upload the photo. This may be null, in which case
     *                  an empty path is used
     * @param image     the image to upload
     * @param caption   the user generated caption for the photo, can be null
     * @param params    additional parameters to use for the upload
     * @param callback  a callback that will be called when the request is completed to
     *                  handle success or error conditions
     * @return a Request that is ready to execute
     */
    public static PARequest newUploadPhotoRequest(
            AccessToken accessToken,
            String paPath,
            Bitmap image,
            String caption,
            Bundle params,
            PARequest.Callback callback) {
        String photoPath = getDefaultPhotoPathIfNull(paPath);

        Bundle parameters = new Bundle();
        if (params != null) {
            // The caller's params are copied first so the entries below override them. A "picture"
            // key in params is always replaced by the image.
            parameters.putAll(params);
        }
        parameters.putParcelable(PICTURE_PARAM, image);

        // A null or empty caption adds nothing. Any "caption" already copied from params is then
        // kept.
        if (caption != null && !caption.isEmpty()) {
            parameters.putString(CAPTION_PARAM, caption);
        }

        return new PARequest(accessToken, photoPath, parameters, HttpMethod.POST, callback);
    }

    /**
     * Creates a new Request configured to upload a photo to the specified paPath.
     * <p/>
     * The photo will be read from the specified File.
     *
     * @param accessToken the AccessToken to use, or null
     * @param paPath    the paPath to use to upload the photo. This may be null, in which case
     *                  an empty path is used
     * @param file      the file containing the photo to upload.
     * @param caption   the user generated caption for the photo, can be null
     * @param params    additional parameters to use for the upload
     * @param callback  a callback that will be called when the request is completed to
     *                  handle success or error conditions
     * @return a Request that is ready to execute
     * @throws FileNotFoundException the file passed in cannot be accessed
     */
    public static PARequest newUploadPhotoRequest(
            AccessToken accessToken,
            String paPath,
            File file,
            String caption,
            Bundle params,
            PARequest.Callback callback) throws FileNotFoundException {
        String photoPath = getDefaultPhotoPathIfNull(paPath);
        // The file is opened now, when the request is built, not when it runs. An unreadable file
        // throws FileNotFoundException before any Bundle is built. The descriptor is read-only and
        // is handed to the request inside the Bundle.
        ParcelFileDescriptor descriptor =
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

        Bundle parameters = new Bundle();
        if (params != null) {
            parameters.putAll(params);
        }
        // Put after putAll, so it overrides any "picture" entry in params.
        parameters.putParcelable(PICTURE_PARAM, descriptor);

        if (caption != null && !caption.isEmpty()) {
            parameters.putString(CAPTION_PARAM, caption);
        }

        return new PARequest(accessToken, photoPath, parameters, HttpMethod.POST, callback);
    }

    /**
     * Creates a new Request configured to upload a photo to the specified paPath.
     * <p/>
     * The photo will be read from the specified Uri.
     *
     * @param accessToken the AccessToken to use, or null
     * @param paPath    the paPath to use to upload the photo. This may be null, in which case
     *                  an empty path is used
     * @param photoUri  the file:// or content:// Uri to the photo on device.
     * @param caption   the user generated caption for the photo, can be null
     * @param params    additional parameters to use for the upload
     * @param callback  a callback that will be called when the request is completed to
     *                  handle success or error conditions
     * @return a Request that is ready to execute
     * @throws FileNotFoundException the file passed in cannot be accessed
     */
    public static PARequest newUploadPhotoRequest(
            AccessToken accessToken,
            String paPath,
            Uri photoUri,
            String caption,
            Bundle params,
            PARequest.Callback callback) throws FileNotFoundException {
        PARequest request;
        String photoPath = getDefaultPhotoPathIfNull(paPath);
        if (Utility.isFileUri(photoUri)) {
            request = newUploadPhotoRequest(
                    accessToken,
                    photoPath,
                    new File(photoUri.getPath()),
                    caption,
                    params,
                    callback);
        } else if (Utility.isContentUri(photoUri)) {
            Bundle parameters = new Bundle();
            if (params != null) {
                parameters.putAll(params);
            }
            // Put after putAll, so it overrides any "picture" entry in params.
            parameters.putParcelable(PICTURE_PARAM, photoUri);

            if (caption != null && !caption.isEmpty()) {
                parameters.putString(CAPTION_PARAM, caption);
            }

            request = new PARequest(accessToken, photoPath, parameters, HttpMethod.POST, callback);
        } else {
            // Any other scheme is rejected. This method declares only FileNotFoundException, so
            // KeplerException must be unchecked and callers are not forced to handle it.
            throw new KeplerException("The photo Uri must be either a file:// or content:// Uri");
        }
        return request;
    }
}
