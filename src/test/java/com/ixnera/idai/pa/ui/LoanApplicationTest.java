/*
 * Takes the loan application started by the home screen's apply button through each way the lender
 * can answer, against the test server. apply logs a user in, taps apply and grants the permission
 * request by hand; each test then checks the outcome in the applications the server holds for that
 * mobile, in the dialog or toast shown, in the stored user, or in the server's logs.
 */
package com.ixnera.idai.pa.ui;

import static com.ixnera.idai.pa.AppTestSupport.assertOpens;
import static com.ixnera.idai.pa.AppTestSupport.await;
import static com.ixnera.idai.pa.AppTestSupport.latestDialog;
import static com.ixnera.idai.pa.AppTestSupport.login;
import static com.ixnera.idai.pa.AppTestSupport.server;
import static com.ixnera.idai.pa.AppTestSupport.visibleTexts;
import static com.ixnera.idai.pa.AppTestSupport.withBackendFailing;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixnera.idai.pa.R;
import com.ixnera.idai.pa.db.UserInfo;
import com.ixnera.idai.pa.utils.SPUtil;
import com.quanora.kepler.network.PAS;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoanApplicationTest {
    private MainActivity main;

    @Before
    public void setUp() {
        server();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Robolectric only records the permission request, so after granting it the test delivers the
     * result to the activity itself.
     */
    private void apply(String mobile, String name, String card) {
        login(main, mobile, name, card);
        main.findViewById(R.id.flMain_apply).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The activity asks with request code 124, and the same code is passed back.
        assertEquals(124, request.requestCode);
        shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    /**
     * Queries the server's iloan endpoint for one mobile synchronously and returns its "data"
     * array, or null when that field is absent.
     */
    private static JSONArray applicationsOf(String mobile) {
        Bundle query = new Bundle();
        query.putString("mobile", mobile);
        return PAS.newGetRequestForJSONArrayRequest(null, "iloan", query, null).executeAndWait()
                .getJSONObject().optJSONArray("data");
    }

    /**
     * The GetUrl dialog that offers another product: its message, then its button opens the url.
     */
    private void assertRecommends(String prefix) {
        await(() -> latestDialog() != null);
        JsonObject recommend = server().data().getAsJsonObject("recommend");
        TextView message = latestDialog().findViewById(android.R.id.message);
        // The message is the prefix, a space, then the server's recommend msg, so an empty prefix
        // leaves a leading space: "" and "abc" give " abc".
        assertEquals(prefix + " " + recommend.get("msg").getAsString(), message.getText().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertOpens(main, WebActivity.class, recommend.get("url").getAsString());
    }

    @Test
    public void sendsTheUserAndStoredAddressOncePermitted() throws Exception {
        // The address is read from these stored keys; the sent address is SubLocality followed by
        // Thoroughfare with no separator, "西湖区" + "文三路".
        SPUtil.put(main, "Address_Locality", "杭州市");
        SPUtil.put(main, "Address_SubLocality", "西湖区");
        SPUtil.put(main, "Address_Thoroughfare", "文三路");
        SPUtil.put(main, "Address_latitude", "30.27");
        SPUtil.put(main, "Address_longitude", "120.15");
        apply("13900000030", "钱七", "330106199201011238");
        await(() -> applicationsOf("13900000030").length() == 1);
        JSONObject sent = applicationsOf("13900000030").getJSONObject(0);
        // Beyond the user and the address, each application carries the fixed proName and
        // channelUid values checked last.
        String[][] expected = {{"name", "钱七"}, {"id", "330106199201011238"}, {"mobile", "13900000030"},
                {"city", "杭州市"}, {"address", "西湖区文三路"}, {"lat", "30.27"}, {"lng", "120.15"},
                {"proName", "i贷"}, {"channelUid", "official"}};
        for (String[] field : expected) {
            assertEquals(field[1], sent.getString(field[0]));
        }
    }

    @Test
    public void badFieldShowsTheLendersMessage() {
        apply("13900000031", "孙八", "12345");
        // An invalid id number makes the lender's own message appear on screen, and the stored
        // name is cleared to "".
        await(() -> visibleTexts(main.getWindow().getDecorView()).contains("身份证号格式错误"));
        assertEquals("", new UserInfo(main).getUser().getName());
    }

    @Test
    public void refusalClearsTheNameAndRecommendsAnotherProduct() {
        apply("13900000032", "周九", "110101195001011234");
        // A refusal shows the lender's reason as the dialog prefix and also clears the stored
        // name.
        assertRecommends("年龄不符合申请条件");
        assertEquals("", new UserInfo(main).getUser().getName());
    }

    @Test
    public void refusalWithTheBackendFailingSaysBusy() throws Exception {
        withBackendFailing(() -> {
            apply("13900000036", "冯三", "110101195101011236");
            // When the backend fails during a refusal, the busy toast is shown instead of the
            // recommend dialog.
            await(() -> "系统繁忙, 请稍后再试 ! ".equals(ShadowToast.getTextOfLatestToast()));
        });
    }

    @Test
    public void cityNotServedRecommendsAnotherProduct() {
        // A city the lender does not serve gets the recommend dialog with an empty prefix.
        SPUtil.put(main, "Address_Locality", "拉萨市");
        apply("13900000033", "吴十", "110101199001011313");
        assertRecommends("");
    }

    @Test
    public void anotherExitNodeIsLogged() {
        apply("13900000034", "郑一", "110101199001011415");
        // Waits for the first application to be stored so that the second tap meets an application
        // already under review.
        await(() -> applicationsOf("13900000034").length() == 1);
        main.findViewById(R.id.flMain_apply).performClick();
        await(() -> {
            // Only the first log entry for this mobile is examined; it must be the apply_status
            // node with a time, the under-review message and flag "1".
            for (Map<String, String> log : server().logs()) {
                if ("13900000034".equals(log.get("mobile"))) {
                    return "apply_status".equals(log.get("node_name")) && !log.get("time").isEmpty()
                            && "您已有一笔申请正在审核中".equals(log.get("msg")) && "1".equals(log.get("flag"));
                }
            }
            return false;
        });
    }

    @Test
    public void unreachableLenderRecommendsAnotherProduct() {
        String url = System.getProperty("kepler.url");
        // The dialog is awaited inside the try so that the request is made while the lender
        // address points at a refused port, and the address is restored before the dialog is
        // checked.
        System.setProperty("kepler.url", "http://127.0.0.1:1/");
        try {
            apply("13900000035", "王二", "110101199001011517");
            await(() -> latestDialog() != null);
        } finally {
            System.setProperty("kepler.url", url);
        }
        assertRecommends("服务暂不可用，请稍后再试");
    }
}
