/*
 * Builds and sends one HTTP call with HttpURLConnection. The constructor copies the parameters and
 * defaults the method to GET, and setPAObject optionally supplies a JSON body. executeAndWait does
 * the blocking work: it builds the URL and query, sets headers, writes any body through writeBody,
 * reads the reply and turns IO errors into a response carrying a KeplerException. executeAsync
 * runs it on a new thread and posts the result to the main looper.
 */
package com.quanora.kepler.network;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.quanora.kepler.KeplerSdk;
import com.quanora.kepler.exception.KeplerException;
import com.quanora.kepler.token.AccessToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One call to the lender's service at the system property kepler.url (its default below) plus
 * paPath. GET and DELETE send the parameters as the query; POST sends the JSON object when one is
 * set, a multipart body when a parameter is a Bitmap, ParcelFileDescriptor or Uri, and a form
 * otherwise.
 */
public class PARequest {
    private static final String DEFAULT_URL = "https://kepler.lender.example/";

    public interface Callback {
        void onCompleted(PAResponse response);
    }

    public interface PAJSONObjectCallback {
        void onCompleted(JSONObject object, PAResponse response);
    }

    public interface PAJSONArrayCallback {
        void onCompleted(JSONArray objects, PAResponse response);
    }

    /**
     * May be null. A token adds a Bearer Authorization header.
     */
    private final AccessToken accessToken;
    private final String paPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;
    /**
     * Settable after construction. When set, a POST sends only this object, and the parameters are
     * not sent.
     */
    private JSONObject paObject;

    public PARequest(AccessToken accessToken, String paPath, Bundle parameters, HttpMethod httpMethod,
                     Callback callback) {
        this.accessToken = accessToken;
        this.paPath = paPath;
        // Copies the bundle so later changes by the caller do not alter this request. A null
        // bundle becomes an empty one.
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        // A null method means GET, so the parameters go into the query.
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public void setPAObject(JSONObject paObject) {
        this.paObject = paObject;
    }

    /**
     * Runs the request on a background thread and hands the response to the callback on the main
     * thread.
     */
    public void executeAsync() {
        // The handler is bound to the main looper, so the callback runs on the main thread
        // whichever thread called executeAsync.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs blocking on the new thread, because network calls on the main thread throw
                // NetworkOnMainThreadException.
                final PAResponse response = executeAndWait();
                // Without a callback the request still runs, and the response is dropped.
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCompleted(response);
                        }
                    });
                }
            }
        }).start();
    }

    public PAResponse executeAndWait() {
        HttpURLConnection connection = null;
        try {
            // The kepler.url system property can replace the base URL. paPath is appended with no
            // separator, so base b/ and path iloan give b/iloan.
            String url = System.getProperty("kepler.url", DEFAULT_URL) + paPath;
            // For GET and DELETE, a non-empty bundle becomes the query. For example, a=1 and b="x
            // y" give ?a=1&b=x+y. POST keeps the parameters for the body.
            if (httpMethod != HttpMethod.POST && !parameters.isEmpty()) {
                url += "?" + formOf(parameters);
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(httpMethod.name());
            // 10 seconds to connect and 30 seconds to read. A timeout is an IOException and ends
            // in the error response below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (accessToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken.getToken());
            }
            // Only POST writes a body, and it must be written before getResponseCode sends the
            // request.
            if (httpMethod == HttpMethod.POST) {
                writeBody(connection);
            }
            int status = connection.getResponseCode();
            // From status 400 upward the body comes from the error stream. That stream may be
            // null, in which case the body is read as empty.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return PAResponse.fromBody(status, in == null ? "" : new String(readAll(in), "UTF-8"));
        } catch (IOException e) {
            // Network and stream failures are returned, not thrown, as a response built from null
            // and a KeplerException that keeps the cause.
            return new PAResponse(null, new KeplerException("Cannot reach the service: " + e.getMessage(), e));
        } finally {
            if (connection != null) {
                // Runs in every outcome, so the connection is released whether the call succeeds
                // or throws.
                connection.disconnect();
            }
        }
    }

    private void writeBody(HttpURLConnection connection) throws IOException {
        // setDoOutput must come before getOutputStream, otherwise the connection refuses to write.
        connection.setDoOutput(true);
        byte[] body;
        // The body is chosen in this order: the JSON object, then multipart if any parameter is an
        // attachment, then a URL-encoded form.
        if (paObject != null) {
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            body = paObject.toString().getBytes("UTF-8");
        } else if (hasAttachment()) {
            // A random UUID boundary is very unlikely to occur inside the parts it separates.
            String boundary = UUID.randomUUID().toString();
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            body = multipartOf(boundary);
        } else {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            body = formOf(parameters).getBytes("UTF-8");
        }
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
    }

    private boolean hasAttachment() {
        for (String key : parameters.keySet()) {
            if (isAttachment(parameters.get(key))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bitmap, file descriptor and Uri values are sent as file parts. Every other value is sent as
     * text.
     */
    private static boolean isAttachment(Object value) {
        return value instanceof Bitmap || value instanceof ParcelFileDescriptor || value instanceof Uri;
    }

    private static String formOf(Bundle bundle) throws IOException {
        StringBuilder form = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // Each key and the String.valueOf of its value are URL-encoded as UTF-8, so a null
            // value becomes the text null.
            form.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(bundle.get(key)), "UTF-8"));
        }
        return form.toString();
    }

    private byte[] multipartOf(String boundary) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            // Each part opens with the boundary line and a form-data header naming the key.
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"").getBytes("UTF-8"));
            if (isAttachment(value)) {
                // Attachments use the key as their filename and a generic binary content type.
                body.write(("; filename=\"" + key + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                body.write(attachmentBytes(value));
            } else {
                // A text part ends its header with a blank line, followed by the value's text.
                body.write(("\r\n\r\n" + value).getBytes("UTF-8"));
            }
            body.write("\r\n".getBytes("UTF-8"));
        }
        // The closing boundary carries two trailing dashes, which ends the multipart body.
        body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return body.toByteArray();
    }

    private static byte[] attachmentBytes(Object value) throws IOException {
        if (value instanceof Bitmap) {
            // Bitmaps are encoded as PNG. The quality of 100 has no effect, because PNG is
            // lossless.
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ((Bitmap) value).compress(Bitmap.CompressFormat.PNG, 100, png);
            return png.toByteArray();
        }
        // A descriptor is wrapped so that closing the stream also closes the descriptor. A Uri is
        // opened through the content resolver, which needs the SDK initialized.
        InputStream in = value instanceof ParcelFileDescriptor
                ? new ParcelFileDescriptor.AutoCloseInputStream((ParcelFileDescriptor) value)
                : KeplerSdk.getApplicationContext().getContentResolver().openInputStream((Uri) value);
        return readAll(in);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reads in 8 KB chunks until read returns -1 at the end of the stream, then closes the
        // stream.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
