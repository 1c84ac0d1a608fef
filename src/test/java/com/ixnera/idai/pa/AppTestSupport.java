package com.ixnera.idai.pa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnera.idai.pa.db.UserInfo;
import com.ixnera.idai.pa.http.HttpRetrofit;
import com.ixnera.idai.pa.model.User;
import com.ixnera.idai.pa.utils.SPUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

/**
 * Shared steps of the app's tests: the backend stand-in, waiting for its answers, logging in.
 */
public final class AppTestSupport {

    public static BackendServer server() {
        try {
            return BackendServer.start(0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds: answers arrive from other threads.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Clicks the view that asks for an SMS code and returns the code the backend printed.
     */
    public static String askCode(View codeButton, String mobile) {
        PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        final Pattern pattern = Pattern.compile("SendCode " + mobile + ": (\\d{6})");
        try {
            codeButton.performClick();
            await(() -> pattern.matcher(printed.toString()).find());
        } finally {
            System.setOut(out);
        }
        Matcher m = pattern.matcher(printed.toString());
        m.find();
        return m.group(1);
    }

    /**
     * Stores a logged-in user as LoginActivity does.
     */
    public static void login(Context context, String mobile, String name, String card) {
        SPUtil.put(context, "isLogin", true);
        SPUtil.put(context, "Login_mobile", mobile);
        User user = new User();
        user.setMobile(mobile);
        user.setName(name);
        user.setUserCard(card);
        new UserInfo(context).saveData(user);
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void assertOpens(Activity from, Class<?> type, String url) {
        Intent intent = nextStarted(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * What the user's pull-down does: the spinner shows and the SwipeRefreshLayout's listener runs.
     */
    public static void pull(SwipeRefreshLayout layout) throws Exception {
        layout.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * Points the app's backend at url for the requests made from now on.
     */
    public static void backendAt(String url) throws Exception {
        System.setProperty("idai.act.url", url);
        Field cached = HttpRetrofit.class.getDeclaredField("stringRetrofit");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    /**
     * Runs step with the app's backend answering 404 Not Found to every request.
     */
    public static void withBackendFailing(Runnable step) throws Exception {
        String standIn = System.getProperty("idai.act.url");
        backendAt(standIn + "none/");
        try {
            step.run();
        } finally {
            backendAt(standIn);
        }
    }

    /**
     * Waits until the backend has answered every request made so far and the app has handled it.
     */
    public static void awaitAnswers() {
        OkHttpClient client = (OkHttpClient) HttpRetrofit.getStringRetrofit().callFactory();
        await(() -> client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The texts of the shown TextViews under root, in the order of the view tree.
     */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.isShown() && root instanceof TextView && ((TextView) root).getText().length() > 0) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }
}
