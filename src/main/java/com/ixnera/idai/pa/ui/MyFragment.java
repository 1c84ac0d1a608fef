/*
 * Drives the account tab: it inflates the layout, points every menu row at one click handler, and
 * on each resume redraws the header from the stored "isLogin" flag and "Login_mobile" value.
 * onClick sends each row to another screen. The data and feedback rows go to the login screen
 * while the flag is false. Cache clearing and logoff share one confirmation dialog, chosen by an
 * int. A data screen opened with request code 1021 reports back through onActivityResult, which
 * can start the host activity's locationAndContactsTask.
 */
package com.ixnera.idai.pa.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnera.idai.pa.R;
import com.ixnera.idai.pa.db.UserInfo;
import com.ixnera.idai.pa.ui.my.AboutActivity;
import com.ixnera.idai.pa.ui.my.DataActivity;
import com.ixnera.idai.pa.ui.my.FeedbackActivity;
import com.ixnera.idai.pa.ui.my.ShapeActivity;
import com.ixnera.idai.pa.utils.SPUtil;
import com.bumptech.glide.Glide;

public class MyFragment extends Fragment implements View.OnClickListener {

    /**
     * Shared by every branch of onClick and overwritten on each tap, so it only ever holds the
     * last intent launched.
     */
    private Intent intent;
    private LinearLayout lyData, lyData2, lyHelp, lyWeChat, lyEvaluate, lyFeedback, lyAbout, lyClean;
    private FrameLayout flLogoff;
    private ImageView ivIcon;
    private TextView tvMobile;

    /**
     * Glide requires disk cache clearing off the main thread, so showClean starts this on a new
     * Thread instead of calling it directly.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            Glide.get(getActivity()).clearDiskCache();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        lyData = (LinearLayout) view.findViewById(R.id.lyMy_data);
        lyData2 = (LinearLayout) view.findViewById(R.id.lyMy_data2);
        lyHelp = (LinearLayout) view.findViewById(R.id.lyMy_help);
        lyWeChat = (LinearLayout) view.findViewById(R.id.lyMy_wechat);
        lyEvaluate = (LinearLayout) view.findViewById(R.id.lyMy_evaluate);
        lyFeedback = (LinearLayout) view.findViewById(R.id.lyMy_feedback);
        lyAbout = (LinearLayout) view.findViewById(R.id.lyMy_us);
        lyClean = (LinearLayout) view.findViewById(R.id.lyMy_clean);
        tvMobile = (TextView) view.findViewById(R.id.tvMy_mobile);
        flLogoff = (FrameLayout) view.findViewById(R.id.flMy_logoff);
        ivIcon = (ImageView) view.findViewById(R.id.ivMy_icon);

        // All nine clickable views share this fragment's onClick, which tells them apart by view
        // id; ivIcon and tvMobile get no listener.
        lyData.setOnClickListener(this);
        lyData2.setOnClickListener(this);
        lyHelp.setOnClickListener(this);
        lyWeChat.setOnClickListener(this);
        lyEvaluate.setOnClickListener(this);
        lyFeedback.setOnClickListener(this);
        lyAbout.setOnClickListener(this);
        lyClean.setOnClickListener(this);
        flLogoff.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done in onResume rather than onCreateView so the header picks up a login made in
        // LoginActivity as soon as the user comes back to this tab.
        boolean isLogin = SPUtil.get(getActivity(), "isLogin", false);
        if (isLogin) {
            flLogoff.setVisibility(View.VISIBLE);
            ivIcon.setImageResource(R.mipmap.my_pic_02);
            tvMobile.setText(SPUtil.get(getActivity(), "Login_mobile", ""));
        } else {
            flLogoff.setVisibility(View.GONE);
            ivIcon.setImageResource(R.mipmap.my_pic_01);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both data rows fall through to one branch.
            case R.id.lyMy_data:
            case R.id.lyMy_data2:
                boolean isLogin = SPUtil.get(getActivity(), "isLogin", false);
                if (isLogin) {
                    intent = new Intent(getActivity(), DataActivity.class);
                    // The code 1021 is what onActivityResult matches; the login path uses plain
                    // startActivity, so it never reports back here.
                    startActivityForResult(intent, 1021);
                } else {
                    intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.lyMy_help:
                intent = new Intent(getActivity(), WebActivity.class);
                // The help page is loaded from the app's assets folder and handed over in the
                // "url" extra.
                intent.putExtra("url", "file:///android_asset/help.html");
                startActivity(intent);
                break;
            case R.id.lyMy_wechat:
                intent = new Intent(getActivity(), ShapeActivity.class);
                startActivity(intent);
                break;
            case R.id.lyMy_evaluate:
                try {
                    // 判断是否存在可以启动的应用市场
                    Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    // With no store app installed, startActivity throws ActivityNotFoundException,
                    // which the catch below turns into a toast instead of a crash.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "无法启动应用市场 !", Toast.LENGTH_SHORT).show();
                 }
                break;
            case R.id.lyMy_feedback:
                // Same login gate as the data rows, but the target is picked first and launched by
                // a single startActivity.
                boolean isLogin2 = SPUtil.get(getActivity(), "isLogin", false);
                if (isLogin2) {
                    intent = new Intent(getActivity(), FeedbackActivity.class);
                } else {
                    intent = new Intent(getActivity(), LoginActivity.class);
                }
                startActivity(intent);
                break;
            case R.id.lyMy_us:
                intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.lyMy_clean:
                // showClean only tests for 0, so 0 means clear cache and any other value, here 1,
                // means logoff.
                showClean(0);
                break;
            case R.id.flMy_logoff:
                showClean(1);
                break;
        }
    }

    /**
     * Builds a confirmation dialog whose title, message and confirm action all depend on type; the
     * cancel button has a null listener, so it only dismisses.
     */
    private void showClean(final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(type == 0 ? "清除缓存" : "注销");
        builder.setMessage(type == 0 ? "确认清除缓存 ? " : "确认退出登录 ?");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (type == 0) {
                    // The disk clear runs asynchronously on its own thread, while clearMemory
                    // stays here on the main thread, where Glide requires it.
                    new Thread(mRunnable).start();
                    Glide.get(getActivity()).clearMemory();
                } else {
                    // Logoff resets the two keys that onResume and onClick read, then drops the
                    // local UserInfo table only if it holds data.
                    SPUtil.put(getActivity(), "isLogin", false);
                    SPUtil.put(getActivity(), "Login_mobile", "");

                    UserInfo userInfo = new UserInfo(getActivity());
                    if(userInfo.hasData()){
                        userInfo.deleteTable();
                    }

                    // The header is updated by hand because the fragment stays resumed under the
                    // dialog, so onResume will not run again to redraw it.
                    flLogoff.setVisibility(View.GONE);
                    ivIcon.setImageResource(R.mipmap.my_pic_01);
                    tvMobile.setText("未登录");
                }
            }
        });
        builder.setNegativeButton("取消", null);
        // Back presses and taps outside cannot dismiss the dialog; only its two buttons close it.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on an OK result for request 1021 whose "Perfect" extra equals "successful";
        // other results are ignored.
        if (requestCode == 1021 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if ((data.getStringExtra("Perfect")).equals("successful")) {
                    ((MainActivity) getActivity()).locationAndContactsTask();
                }
            }
        }
    }
}
