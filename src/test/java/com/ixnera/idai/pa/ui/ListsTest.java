/*
 * Drives the loans and cards tabs of MainActivity, the web page activity and the bank card lists
 * against the test server from AppTestSupport, checking what each list shows and which screen each
 * tap opens. A test clicks a tab, idles the main looper so the tab's fragment attaches, then polls
 * with await until the server's answers are on screen. Where a test edits server().data() or the
 * backend address, it restores the old value in a finally block, so a failed assertion cannot
 * leave the edit in place for what runs next.
 */
package com.ixnera.idai.pa.ui;

import static com.ixnera.idai.pa.AppTestSupport.assertOpens;
import static com.ixnera.idai.pa.AppTestSupport.await;
import static com.ixnera.idai.pa.AppTestSupport.awaitAnswers;
import static com.ixnera.idai.pa.AppTestSupport.backendAt;
import static com.ixnera.idai.pa.AppTestSupport.login;
import static com.ixnera.idai.pa.AppTestSupport.nextStarted;
import static com.ixnera.idai.pa.AppTestSupport.pull;
import static com.ixnera.idai.pa.AppTestSupport.server;
import static com.ixnera.idai.pa.AppTestSupport.withBackendFailing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ixnera.idai.pa.R;
import com.ixnera.idai.pa.adapter.CardBankAdapter;
import com.ixnera.idai.pa.adapter.MainCardAdapter;
import com.ixnera.idai.pa.model.Bank;
import com.ixnera.idai.pa.model.BankClassify;
import com.ixnera.idai.pa.ui.my.BankClassifyActivity;
import com.ixnera.idai.pa.weight.banner.ConvenientBanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // Called before the activity is built so that the requests made while setup() takes the
        // activity through its lifecycle have the test server to answer them.
        server();
        // The controller is kept, not just the activity, so the cards test can pause and resume
        // the activity later.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /**
     * Reads the "urlStr" field of element i; a missing index or field makes it throw rather than
     * return null.
     */
    private static String url(JsonArray list, int i) {
        return list.get(i).getAsJsonObject().get("urlStr").getAsString();
    }

    /**
     * Builds a holder under a throwaway FrameLayout and binds the given position, so a row can be
     * clicked without a RecyclerView laying it out; every row is created as view type 0, and raw
     * types let one helper take adapters with different holder types.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private View row(RecyclerView.Adapter adapter, int position) {
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(main), 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void loansTabListsRecommendationsAndTheNotice() throws Exception {
        main.findViewById(R.id.lyMain_loan).performClick();
        // Idling runs the fragment transaction and posted work that the click queued, so the tab's
        // views exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = main.findViewById(R.id.rvLoan);
        TextView notice = main.findViewById(R.id.tvLoan_text);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swLoan);
        // The answers arrive asynchronously, so this polls until three rows are laid out, the
        // notice shows and the spinner has stopped.
        await(() -> rows.getChildCount() == 3 && notice.isShown() && !swipe.isRefreshing());
        assertEquals(server().data().get("notice").getAsString(), notice.getText().toString());
        DisplayMetrics metrics = new DisplayMetrics();
        main.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The first row's height is 0.32 of the screen width, truncated by the cast: a
        // 480-pixel-wide screen gives 153.6, so 153.
        assertEquals((int) (metrics.widthPixels * 0.32), rows.getChildAt(0).getLayoutParams().height);
        rows.getChildAt(1).performClick();
        // Tapping row 1 must open the url of list element 1, so rows follow the order of the
        // server's list.
        assertOpens(main, WebActivity.class, url(server().data().getAsJsonArray("GetRecommendList"), 1));

        JsonObject data = server().data();
        String old = data.get("notice").getAsString();
        // The notice is changed on the server, and a pull to refresh must bring the new text onto
        // the screen.
        data.addProperty("notice", "本周新产品上线");
        try {
            pull(swipe);
            await(() -> notice.getText().toString().equals("本周新产品上线") && !swipe.isRefreshing());
        } finally {
            data.addProperty("notice", old);
        }

        String standIn = System.getProperty("idai.act.url");
        // Port 1 on the loopback address refuses the connection, so this refresh fails, and the
        // notice must then be hidden and the spinner stopped.
        backendAt("http://127.0.0.1:1/");
        try {
            pull(swipe);
            await(() -> notice.getVisibility() == View.GONE && !swipe.isRefreshing());
        } finally {
            backendAt(standIn);
        }
    }

    @Test
    public void cardsTabTurnsTheBannerAndListsCards() throws Exception {
        main.findViewById(R.id.lyMain_card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ConvenientBanner banner = main.findViewById(R.id.cbCard);
        // The banner's first child is the ViewPager that holds its pages.
        ViewPager pager = (ViewPager) banner.getChildAt(0);
        RecyclerView cards = main.findViewById(R.id.rvCard);
        // Four banner pages and two card rows come from the server's data.
        await(() -> pager.getAdapter().getCount() == 4 && cards.getChildCount() == 2);
        JsonArray banners = server().data().getAsJsonArray("GetBannerList");
        pager.getChildAt(1).performClick();
        assertOpens(main, WebActivity.class, url(banners, 1));

        // The banner turns by itself: on page 0 at first, on page 1 after five seconds of looper
        // time, and held on page 1 through fifteen seconds while the activity is paused.
        assertEquals(0, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, pager.getCurrentItem());
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(1, pager.getCurrentItem());
        controller.resume();

        // Appending a copy of the first banner gives five pages after a refresh; remove(4) then
        // drops exactly that copy.
        banners.add(banners.get(0));
        try {
            pull((SwipeRefreshLayout) main.findViewById(R.id.swCard));
            await(() -> pager.getAdapter().getCount() == 5);
        } finally {
            banners.remove(4);
        }

        // With the banner list removed from the server's data, a refresh must leave zero pages
        // rather than keep the old ones.
        server().data().remove("GetBannerList");
        try {
            pull((SwipeRefreshLayout) main.findViewById(R.id.swCard));
            await(() -> pager.getAdapter().getCount() == 0);
        } finally {
            server().data().add("GetBannerList", banners);
        }
    }

    @Test
    public void tabsEndTheirRequestsWhenTheBackendAnswersAnError() throws Exception {
        // The activity is built inside the failing block so that its own requests fail; after both
        // tabs are opened and the answers are in, neither spinner may still be turning.
        withBackendFailing(() -> {
            MainActivity failing = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (int tab : new int[]{R.id.lyMain_loan, R.id.lyMain_card}) {
                failing.findViewById(tab).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            awaitAnswers();
            assertFalse(((SwipeRefreshLayout) failing.findViewById(R.id.swLoan)).isRefreshing());
            assertFalse(((SwipeRefreshLayout) failing.findViewById(R.id.swCard)).isRefreshing());
        });
    }

    @Test
    public void webPageLoadsItsUrlAndBackCloses() {
        // WebActivity loads the "url" extra; the WebView shadow records the last loaded URL, and
        // the back icon must finish the activity.
        Intent intent = new Intent(main, WebActivity.class).putExtra("url", "file:///android_asset/pinan.html");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/pinan.html",
                shadowOf((WebView) web.findViewById(R.id.wvWeb)).getLastLoadedUrl());
        web.findViewById(R.id.ivHead_Back).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void bankListsOpenTheCardPageOnceLoggedIn() throws Exception {
        Bank bank = new Bank();
        bank.setId("1");
        bank.setBankName("招商银行");
        // A one-bank list whose row click must start an activity carrying the bank's id as "bank"
        // and its name as "name".
        CardBankAdapter banks = new CardBankAdapter(main, new ArrayList<>(Collections.singletonList(bank)));
        row(banks, 0).performClick();
        Intent intent = nextStarted(main);
        assertEquals("1", intent.getStringExtra("bank"));
        assertEquals("招商银行", intent.getStringExtra("name"));

        withBackendFailing(() -> {
            // The same intent with the backend failing must end with the busy toast.
            Robolectric.buildActivity(BankClassifyActivity.class, intent).setup();
            await(() -> "系统繁忙, 请稍后再试 ! ".equals(ShadowToast.getTextOfLatestToast()));
        });
        BankClassifyActivity bankCards = Robolectric.buildActivity(BankClassifyActivity.class, intent).setup().get();
        RecyclerView list = bankCards.findViewById(R.id.rvBankClassify);
        // Three cards come back for this bank, shown in the order of levels.
        await(() -> list.getChildCount() == 3);
        String[] levels = {"金卡", "白金卡", "普卡"};
        for (int i = 0; i < 3; i++) {
            assertEquals(levels[i], ((TextView) list.getChildAt(i).findViewById(R.id.tvSimple_type)).getText());
        }
        list.getChildAt(0).findViewById(R.id.btnSimple_apply).performClick();
        // Applying before login opens LoginActivity instead of the card's page.
        assertEquals(LoginActivity.class.getName(), nextStarted(bankCards).getComponent().getClassName());

        JsonArray data = server().data().getAsJsonArray("bankCards");
        // The server's bankCards array is parsed with Gson into the list MainCardAdapter expects;
        // row 3 is bound once and its view is reused after login.
        ArrayList<BankClassify> all = new Gson().fromJson(data, new TypeToken<ArrayList<BankClassify>>() {
        }.getType());
        MainCardAdapter mainCards = new MainCardAdapter(main, all);
        View card = row(mainCards, 3);
        card.performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        // After login, the same views now open WebActivity: the icon of row 1 with url 1 and the
        // card bound earlier with url 3, so the adapters check login at click time, not when they
        // bind.
        login(main, "13900000020", "", "");
        list.getChildAt(1).findViewById(R.id.ivSimple_icon).performClick();
        assertOpens(bankCards, WebActivity.class, url(data, 1));
        card.performClick();
        assertOpens(main, WebActivity.class, url(data, 3));
        // Exactly two entries are logged under this tag, and the first mentions "Card".
        assertEquals(2, ShadowLog.getLogsForTag("MobclickAgent").size());
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").get(0).msg.contains("Card"));
    }
}
