/*
 * Exercises the PAS request builders against the test server's iloan and photo endpoints: JSON and
 * form posts, gets for an object or an array, deletes and photo uploads from a Bitmap, a file URI
 * or a content URI. run executes a request asynchronously and polls until its callback has stored
 * a non-null result, while other calls use executeAndWait. The last test checks that a typed
 * callback gets null when the answer is not of its kind, while the raw response still arrives.
 */
package com.quanora.kepler.network;

import static com.ixnera.idai.pa.AppTestSupport.await;
import static com.ixnera.idai.pa.AppTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.quanora.kepler.KeplerSdk;
import com.quanora.kepler.exception.KeplerException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PASTest {

    @Before
    public void setUp() {
        server();
        // The SDK is initialized with the application before any PAS request is built.
        KeplerSdk.sdkInitialize(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the request built around the callback and returns what the callback got.
     */
    private static <T> T run(Function<AtomicReference<T>, PARequest> build) {
        AtomicReference<T> got = new AtomicReference<>();
        build.apply(got).executeAsync();
        // A callback that stores null is not counted as delivered, so await keeps polling.
        await(() -> got.get() != null);
        return got.get();
    }


    @Test
    public void requestsOfEachMethodReachTheLender() throws Exception {
        JSONObject application = new JSONObject().put("name", "冯二").put("id", "110101199001011610")
                .put("mobile", "13900000040").put("city", "上海市");
        // A JSON application is accepted with status "completed" and an applyId that the later get
        // and delete calls use in their path.
        JSONObject accepted = run(got -> PAS.newPostForJSONObjectRequest(null, "iloan", application,
                (object, response) -> got.set(object)));
        assertEquals("completed", accepted.getString("status"));
        String applyId = accepted.getString("applyId");

        Bundle query = new Bundle();
        query.putString("mobile", "13900000040");
        // Querying by mobile returns just the one application posted above.
        assertEquals(1, PASTest.<org.json.JSONArray>run(got -> PAS.newGetRequestForJSONArrayRequest(null, "iloan",
                query, (array, response) -> got.set(array))).length());
        assertEquals("冯二", PASTest.<JSONObject>run(got -> PAS.newGetForJSONObjectRequest(null,
                "iloan/" + applyId, null, (object, response) -> got.set(object))).getString("name"));

        Bundle form = new Bundle();
        form.putString("name", "冯二");
        form.putString("mobile", "13900000040");
        // A form post without an id number is refused, and the refusal code is read from the
        // response's data.
        PAResponse refused = run(got -> PAS.newPostRequest(null, "iloan", form, got::set));
        assertEquals(1001, refused.getJSONObject().getJSONObject("data").getInt("code"));

        PAResponse deleted = run(got -> PAS.newDeleteObjectRequest(null, "iloan/" + applyId, got::set));
        assertTrue(deleted.getJSONObject().getJSONObject("data").getBoolean("deleted"));
        // Deleting the same application a second time returns an error instead of data.
        PAResponse again = run(got -> PAS.newDeleteObjectRequest(null, "iloan/" + applyId, got::set));
        assertNotNull(again.getError());
    }

    @Test
    public void uploadsPhotosFromBitmapFileAndContentUri() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        JSONObject fromBitmap = run(got -> PAS.newUploadPhotoRequest(null, "photo", bitmap, "正面", null,
                response -> got.set(response.getJSONObject().optJSONObject("data"))));
        // A 4 by 4 bitmap is uploaded with its caption, which the server echoes back with a
        // non-zero size.
        assertTrue(fromBitmap.getInt("size") > 0);
        assertEquals("正面", fromBitmap.getString("caption"));

        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds six bytes, so the server reports a size of 6.
            out.write("sixbyt".getBytes("UTF-8"));
        }
        Uri fileUri = Uri.fromFile(file);
        PARequest fromFile = PAS.newUploadPhotoRequest(null, "photo", fileUri, null, null, null);
        assertEquals(6, fromFile.executeAndWait().getJSONObject().getJSONObject("data").getInt("size"));

        Uri content = Uri.parse("content://com.ixnera.idai.pa.photos/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(content, new ByteArrayInputStream(new byte[10]));
        PARequest fromContent = PAS.newUploadPhotoRequest(null, "photo", content, null, null, null);
        assertEquals(10, fromContent.executeAndWait().getJSONObject().getJSONObject("data").getInt("size"));

        try {
            // A missing file is refused with FileNotFoundException while the request is being
            // built, before anything is sent.
            PAS.newUploadPhotoRequest(null, "photo", new File(file.getParent(), "missing.jpg"), null, null, null);
            fail("a missing file is refused when the request is built");
        } catch (FileNotFoundException expected) {
            // as PAS declares
        }
        try {
            // A URI with any scheme other than file or content is refused with a KeplerException.
            PAS.newUploadPhotoRequest(null, "photo", Uri.parse("http://example.invalid/a.jpg"), null, null, null);
            fail("only file:// and content:// photos are taken");
        } catch (KeplerException expected) {
            // unchecked, as PAS needs
        }
    }

    @Test
    public void typedCallbacksGetOnlyDataOfTheirKind() {
        Bundle query = new Bundle();
        query.putString("mobile", "13900000041");
        AtomicReference<PAResponse> seen = new AtomicReference<>();
        // The iloan query answers with an array, so the object callback gets null while the
        // response still carries the array under "data".
        PAS.newGetForJSONObjectRequest(null, "iloan", query, (object, response) -> {
            assertNull(object);
            seen.set(response);
        }).executeAsync();
        await(() -> seen.get() != null);
        assertNotNull(seen.get().getJSONObject().optJSONArray("data"));

        seen.set(null);
        // An unknown path gives the array callback null and a response that carries an error.
        PAS.newGetRequestForJSONArrayRequest(null, "nothing-here", null, (array, response) -> {
            assertNull(array);
            seen.set(response);
        }).executeAsync();
        await(() -> seen.get() != null);
        assertNotNull(seen.get().getError());
    }
}
