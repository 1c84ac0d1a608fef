/*
 * Checks MainActivity's tab bar, back-to-exit behaviour, the apply button's route and the rows of
 * the "my" tab, driving the activity directly and reading the intents it starts. click idles the
 * main looper after each tap so fragment changes and posted work have run; assertStarted takes the
 * next started intent, so each expected screen must be checked in the order it was opened. Tests
 * that need fresh state after login rebuild the activity.
 */
package com.ixnera.idai.pa.ui;

import static com.ixnera.idai.pa.AppTestSupport.assertOpens;
import static com.ixnera.idai.pa.AppTestSupport.await;
import static com.ixnera.idai.pa.AppTestSupport.latestDialog;
import static com.ixnera.idai.pa.AppTestSupport.login;
import static com.ixnera.idai.pa.AppTestSupport.nextStarted;
import static com.ixnera.idai.pa.AppTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.ixnera.idai.pa.R;
import com.ixnera.idai.pa.ui.my.AboutActivity;
import com.ixnera.idai.pa.ui.my.DataActivity;
import com.ixnera.idai.pa.ui.my.FeedbackActivity;
import com.ixnera.idai.pa.ui.my.ShapeActivity;
import com.ixnera.idai.pa.utils.SPUtil;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The four arrays are indexed in parallel by tab: home, loan, card, my.
     */
    private static final int[] TABS = {R.id.lyMain, R.id.lyMain_loan, R.id.lyMain_card, R.id.lyMain_my};
    private static final int[] LABELS = {R.id.tvMain, R.id.tvMain_loan, R.id.tvMain_card, R.id.tvMain_my};
    private static final int[] ICONS = {R.id.ivMain, R.id.ivMain_loan, R.id.ivMain_card, R.id.ivMain_my};
    private static final int[] SELECTED = {R.drawable.home_icon_index_select, R.drawable.home_icon_rec_select,
            R.drawable.home_icon_card_select, R.drawable.home_icon_my_select};

    private MainActivity main;

    @Before
    public void setUp() {
        server();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStarted(Class<?> type) {
        assertEquals(type.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void startsOnHomeTab() {
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flMain) instanceof MainFragment);
        // The home label starts in the primary color, marking home as the selected tab.
        assertEquals(main.getResources().getColor(R.color.colorPrimary),
                ((TextView) main.findViewById(R.id.tvMain)).getCurrentTextColor());
    }

    @Test
    public void eachTabShowsItsFragmentAndSelectsOnlyItself() {
        Class<?>[] kinds = {MainFragment.class, LoanFragment.class, CardFragment.class, MyFragment.class};
        // Home is visited last so that returning to it after another tab is checked too.
        for (int tab : new int[]{1, 2, 3, 0}) {
            click(TABS[tab]);
            int visible = 0;
            // Exactly one fragment is visible after each click, and it is of the clicked tab's
            // class.
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) {
                    visible++;
                    assertEquals(kinds[tab], f.getClass());
                }
            }
            assertEquals(1, visible);
            for (int i = 0; i < TABS.length; i++) {
                int color = ((TextView) main.findViewById(LABELS[i])).getCurrentTextColor();
                int icon = shadowOf(((ImageView) main.findViewById(ICONS[i])).getDrawable()).getCreatedFromResId();
                // For each tab, the label has the primary color and the icon is its selected
                // drawable exactly when it is the clicked tab.
                assertEquals(i == tab, color == main.getResources().getColor(R.color.colorPrimary));
                assertEquals(i == tab, icon == SELECTED[i]);
            }
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsFinishes() throws InterruptedException {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        // The first back press only shows the exit hint.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // Sleeps real time past two seconds, so the next press counts as a first press again and
        // does not finish; the press right after it does.
        Thread.sleep(2100);
        main.dispatchKeyEvent(back);
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void applyGoesToLoginThenPerfectThenTheActivityPage() {
        click(R.id.flMain_apply);
        // Without login, apply opens LoginActivity.
        assertStarted(LoginActivity.class);

        login(main, "13900000010", "", "");
        click(R.id.flMain_apply);
        // Logged in, apply opens PerfectActivity.
        assertStarted(PerfectActivity.class);

        // The activity stores Act_state once the server's act answer arrives; with the server's
        // state set to "1", a rebuilt activity must store true, and the server's value is reset
        // afterwards.
        await(() -> main.getSharedPreferences("share_data", 0).contains("Act_state"));
        JsonObject act = server().data().getAsJsonObject("act");
        act.addProperty("state", "1");
        try {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            await(() -> SPUtil.get(main, "Act_state", false));
        } finally {
            act.addProperty("state", "0");
        }
        click(R.id.flMain_apply);
        TextView message = latestDialog().findViewById(android.R.id.message);
        // With the act on, apply shows a dialog with the act's title, and its positive button
        // opens the act's urlStr.
        assertEquals(act.get("title").getAsString(), message.getText().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertOpens(main, WebActivity.class, act.get("urlStr").getAsString());
    }

    @Test
    public void meRowsOpenTheirScreens() {
        click(R.id.lyMain_my);
        // Logged out, the header reads the not-logged-in text, and the data and feedback rows send
        // the user to LoginActivity.
        assertEquals("未登录", ((TextView) main.findViewById(R.id.tvMy_mobile)).getText().toString());
        click(R.id.lyMy_data2);
        assertStarted(LoginActivity.class);
        click(R.id.lyMy_feedback);
        assertStarted(LoginActivity.class);
        click(R.id.lyMy_help);
        assertOpens(main, WebActivity.class, "file:///android_asset/help.html");
        click(R.id.lyMy_wechat);
        assertStarted(ShapeActivity.class);
        click(R.id.lyMy_us);
        assertStarted(AboutActivity.class);
        click(R.id.lyMy_evaluate);
        // Rating opens the app's market page.
        assertEquals("market://details?id=com.ixnera.idai.pa", nextStarted(main).getDataString());
        // With checkActivities on, starting an activity that nothing resolves fails, so the same
        // tap must show the market error toast.
        shadowOf(main.getApplication()).checkActivities(true);
        click(R.id.lyMy_evaluate);
        assertEquals("无法启动应用市场 !", ShadowToast.getTextOfLatestToast());

        login(main, "13900000011", "", "");
        // Rebuilt after login, the tab shows the mobile, the logged-in avatar and the logoff row,
        // and the data and feedback rows open their own screens.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(R.id.lyMain_my);
        assertEquals("13900000011", ((TextView) main.findViewById(R.id.tvMy_mobile)).getText().toString());
        assertEquals(R.mipmap.my_pic_02,
                shadowOf(((ImageView) main.findViewById(R.id.ivMy_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.flMy_logoff).getVisibility());
        click(R.id.lyMy_data);
        assertStarted(DataActivity.class);
        click(R.id.lyMy_feedback);
        assertStarted(FeedbackActivity.class);
    }

    @Test
    public void clearCacheEmptiesGlidesCaches() throws Exception {
        // Glide's private static tearDown is invoked by reflection so Glide starts fresh for this
        // test.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        // A file placed in Glide's photo cache directory must be deleted once the clean dialog is
        // confirmed.
        File cached = new File(Glide.getPhotoCacheDir(main), "picture.0");
        assertTrue(cached.createNewFile());
        click(R.id.lyMain_my);
        click(R.id.lyMy_clean);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !cached.exists());
    }
}
