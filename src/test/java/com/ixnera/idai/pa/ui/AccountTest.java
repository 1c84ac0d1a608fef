/*
 * Runs the account flows end to end under Robolectric against the backend that setUp starts.
 * Covered are SMS-code login and registration in LoginActivity, filling in name and ID card in
 * PerfectActivity, the profile in DataActivity, feedback, and log-off from MainActivity's "me"
 * tab. Tests click and type into views by id, read toasts through ShadowToast, and follow each
 * started intent with open. Network answers come back on other threads, hence await and
 * awaitAnswers. Screens share state only through SPUtil preferences and UserInfo rows, which
 * AppTestSupport.login writes directly to skip the login UI.
 */
package com.ixnera.idai.pa.ui;

import static com.ixnera.idai.pa.AppTestSupport.askCode;
import static com.ixnera.idai.pa.AppTestSupport.await;
import static com.ixnera.idai.pa.AppTestSupport.awaitAnswers;
import static com.ixnera.idai.pa.AppTestSupport.latestDialog;
import static com.ixnera.idai.pa.AppTestSupport.login;
import static com.ixnera.idai.pa.AppTestSupport.nextStarted;
import static com.ixnera.idai.pa.AppTestSupport.server;
import static com.ixnera.idai.pa.AppTestSupport.withBackendFailing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnera.idai.pa.R;
import com.ixnera.idai.pa.db.UserInfo;
import com.ixnera.idai.pa.model.User;
import com.ixnera.idai.pa.ui.my.DataActivity;
import com.ixnera.idai.pa.ui.my.FeedbackActivity;
import com.ixnera.idai.pa.utils.SPUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        // A fresh backend on a free port for each test, started before any activity sends a
        // request.
        server();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails early if the screen started something other than the expected activity; building
        // from the same intent passes its extras on.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static MainActivity mainOnMeTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.lyMain_my).performClick();
        // Idles the main looper so the tab switch completes before its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void awaitToast(String text) {
        // Toasts that follow a network answer arrive later, so this waits for the text instead of
        // reading it once.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logsInWithTheSmsCode() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nobody is logged in, so applying leads to LoginActivity.
        click(main, R.id.flMain_apply);
        LoginActivity login = open(LoginActivity.class, nextStarted(main));

        type(login, R.id.etMain_mobile, "123");
        click(login, R.id.tvMain_code);
        // A malformed number is rejected before any request, and submitting before a code was
        // asked for is refused.
        assertEquals("请输入正确的电话号码", ShadowToast.getTextOfLatestToast());
        click(login, R.id.button);
        assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast());

        type(login, R.id.etMain_mobile, "13900000001");
        // With the backend failing, asking for a code must leave no "Loading" fragment behind, so
        // the loading view is dismissed on failure as well.
        withBackendFailing(() -> {
            click(login, R.id.tvMain_code);
            awaitAnswers();
        });
        assertNull(login.getSupportFragmentManager().findFragmentByTag("Loading"));
        String code = askCode(login.findViewById(R.id.tvMain_code), "13900000001");
        TextView codeLabel = login.findViewById(R.id.tvMain_code);
        // Once a code is sent the label turns into a seconds countdown and stops taking clicks.
        assertTrue(codeLabel.getText().toString().matches("\\d+秒"));
        assertFalse(codeLabel.isEnabled());

        // Changes only the first digit so the code is always wrong: "123456" becomes "923456", and
        // "912345" becomes "012345".
        type(login, R.id.etMain_code, code.charAt(0) == '9' ? "0" + code.substring(1) : "9" + code.substring(1));
        click(login, R.id.button);
        awaitToast("验证码错误");
        // A rejected code leaves the user logged out.
        assertFalse(SPUtil.get(login, "isLogin", false));

        type(login, R.id.etMain_code, code);
        click(login, R.id.button);
        await(login::isFinishing);
        assertTrue(SPUtil.get(login, "isLogin", false));
        assertEquals("13900000001", SPUtil.get(login, "Login_mobile", ""));
        // No Address_Locality was stored in this test, so the saved user's city is 上海市.
        assertEquals("上海市", new UserInfo(login).getUser().getCity());
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void registersWithTheStoredAddress() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Stored before submitting, since registration copies these location values into the new
        // user.
        SPUtil.put(login, "Address_Locality", "北京市");
        SPUtil.put(login, "Address_SubLocality", "海淀区");
        SPUtil.put(login, "Address_Thoroughfare", "中关村大街");
        SPUtil.put(login, "Address_latitude", "39.98");
        SPUtil.put(login, "Address_longitude", "116.31");
        // Switches the screen to registration, which shows the name field and the lyLogin_pa
        // section.
        click(login, R.id.tvMain_text);
        assertEquals(View.VISIBLE, login.findViewById(R.id.lyMain_name).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.lyLogin_pa).getVisibility());

        type(login, R.id.etMain_mobile, "13900000002");
        type(login, R.id.etMain_code, askCode(login.findViewById(R.id.tvMain_code), "13900000002"));
        type(login, R.id.etMain_name, "zhangsan_");
        click(login, R.id.button);
        // A trailing underscore breaks the username rule checked in RulesTest, and the toast
        // explains the allowed characters.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("取值范围为a-z"));

        type(login, R.id.etMain_name, "zhangsan01");
        click(login, R.id.button);
        await(login::isFinishing);
        User user = new UserInfo(login).getUser();
        assertEquals("zhangsan01", user.getName());
        assertEquals("北京市", user.getCity());
        // The address joins sub-locality and thoroughfare with no separator; latitude and
        // longitude are copied as the stored strings.
        assertEquals("海淀区中关村大街", user.getAddress());
        assertEquals("39.98", user.getLat());
        assertEquals("116.31", user.getLng());
    }

    @Test
    public void completesInfoThroughTheLoanApplication() {
        // Grants the listed permissions before MainActivity starts so its checks for them succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Logged in with empty name and card, so applying leads to PerfectActivity rather than
        // LoginActivity.
        login(main, "13900000003", "", "");
        click(main, R.id.flMain_apply);
        PerfectActivity perfect = open(PerfectActivity.class, nextStarted(main));

        // Seventeen characters fail the ID card check; then a Latin name fails the Chinese-name
        // check.
        type(perfect, R.id.etMain_card, "11010119900101123");
        click(perfect, R.id.flPerfect_apply);
        assertEquals("请输入正确的身份证号", ShadowToast.getTextOfLatestToast());
        type(perfect, R.id.etMain_card, "110101199001011234");
        type(perfect, R.id.etMain_name, "Zhang");
        click(perfect, R.id.flPerfect_apply);
        assertEquals("请输入中文名字", ShadowToast.getTextOfLatestToast());

        type(perfect, R.id.etMain_name, "张三");
        click(perfect, R.id.flPerfect_apply);
        await(perfect::isFinishing);
        User user = new UserInfo(perfect).getUser();
        assertEquals("张三", user.getName());
        assertEquals("110101199001011234", user.getUserCard());
        // The mobile comes from the earlier login, so completing the info updates the stored user
        // instead of replacing it with a blank one.
        assertEquals("13900000003", user.getMobile());
    }

    @Test
    public void profileShowsTheStoredUser() {
        MainActivity main = mainOnMeTab();
        login(main, "13900000004", "", "");
        click(main, R.id.lyMy_data2);
        DataActivity data = open(DataActivity.class, nextStarted(main));
        // With no name stored, the profile offers the button that leads to PerfectActivity.
        assertEquals(View.VISIBLE, data.findViewById(R.id.flData_prefect).getVisibility());
        click(data, R.id.flData_prefect);
        assertEquals(PerfectActivity.class.getName(), nextStarted(data).getComponent().getClassName());

        // Storing a new user row while the main screen is open is enough, because DataActivity
        // reads the last row when it opens.
        login(main, "13900000004", "李四", "110101198001011111");
        click(main, R.id.lyMy_data);
        data = open(DataActivity.class, nextStarted(main));
        assertEquals("李四", ((TextView) data.findViewById(R.id.tvData_name)).getText().toString());
        assertEquals("110101198001011111", ((TextView) data.findViewById(R.id.tvData_card)).getText().toString());
        assertEquals("13900000004", ((TextView) data.findViewById(R.id.tvData_mobile)).getText().toString());
        // Once name and card are present the button is hidden.
        assertEquals(View.GONE, data.findViewById(R.id.flData_prefect).getVisibility());
    }

    @Test
    public void sendsFeedbackOfFiveCharactersOrMore() {
        MainActivity main = mainOnMeTab();
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        login(main, "13900000005", "王五", "");
        click(main, R.id.lyMy_feedback);
        FeedbackActivity feedback = open(FeedbackActivity.class, nextStarted(main));
        View send = feedback.findViewById(R.id.tvHead_Right);
        type(feedback, R.id.etFeedback, "太慢了吧");
        // Four characters keep sending disabled and five enable it, which is the minimum length.
        assertFalse(send.isEnabled());
        type(feedback, R.id.etFeedback, "审核太慢了");
        assertTrue(send.isEnabled());
        String url = System.getProperty("idai.feedback.url");
        // Appending "none/" makes the feedback request fail, as withBackendFailing does for the
        // main backend. The finally block restores the URL so the second send can succeed.
        System.setProperty("idai.feedback.url", url + "none/");
        try {
            send.performClick();
            awaitToast("系统繁忙, 请稍后再试 ! ");
        } finally {
            System.setProperty("idai.feedback.url", url);
        }
        // A failed send shows the busy toast and keeps the screen open for a retry.
        assertFalse(feedback.isFinishing());
        send.performClick();
        await(feedback::isFinishing);
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOffClearsTheUser() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        login(main, "13900000006", "赵六", "");
        main.findViewById(R.id.lyMain_my).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13900000006", ((TextView) main.findViewById(R.id.tvMy_mobile)).getText().toString());
        click(main, R.id.flMy_logoff);
        // Log-off takes effect only after the dialog's positive button is confirmed.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The defaults are chosen to differ from the expected values: true and "x" would come back
        // if the keys were removed, so the keys must hold false and "".
        assertFalse(SPUtil.get(main, "isLogin", true));
        assertEquals("", SPUtil.get(main, "Login_mobile", "x"));
        assertFalse(new UserInfo(main).hasData());
        // The "me" tab switches to its logged-out text and hides the log-off button.
        assertEquals("未登录", ((TextView) main.findViewById(R.id.tvMy_mobile)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.flMy_logoff).getVisibility());
    }
}
