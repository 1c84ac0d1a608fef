/*
 * Shows the home tab with an apply button and, each time its view is created, fetches whether a
 * promotion is active and caches the answer in SPUtil. A tap on apply walks a chain of checks: a
 * user who is not logged in goes to LoginActivity; an active promotion shows a dialog leading to
 * WebActivity; a missing name or ID card opens PerfectActivity; otherwise MainActivity's
 * permission check and loan flow run. A successful PerfectActivity result continues into the same
 * MainActivity call, so this fragment must be hosted by MainActivity.
 */
package com.ixnera.idai.pa.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixnera.idai.pa.R;
import com.ixnera.idai.pa.db.UserInfo;
import com.ixnera.idai.pa.http.HttpRetrofit;
import com.ixnera.idai.pa.http.HttpService;
import com.ixnera.idai.pa.utils.MD5;
import com.ixnera.idai.pa.utils.SPUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class MainFragment extends Fragment {

    private FrameLayout flApply;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        flApply = (FrameLayout) view.findViewById(R.id.flMain_apply);
        // getState refreshes Act_state asynchronously, so a tap before the reply arrives uses the
        // last cached value, which defaults to false.
        getState();
        flApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfo userInfo = new UserInfo(getActivity());
                boolean isLogin = SPUtil.get(getActivity(), "isLogin", false);
                if (isLogin) {
                    boolean state = SPUtil.get(getActivity(), "Act_state", false);
                    if (state) {
                        showJieText(SPUtil.get(getActivity(), "Act_title", "很抱歉，i贷系统正在维护，现为您推荐其他金融产品，点击前往"));
                    } else {
                        // Name and ID card must both be non-null and non-empty; MainActivity
                        // clears the stored name after a failed flow, which routes the next tap
                        // here.
                        if (userInfo.getUser().getName() == null || userInfo.getUser().getName().equals("") || userInfo.getUser().getUserCard() == null || userInfo.getUser().getUserCard().equals("")) {
                            // The same 1021 request code is checked in onActivityResult below.
                            startActivityForResult(new Intent(getActivity(), PerfectActivity.class), 1021);
                        } else {
                            ((MainActivity) getActivity()).locationAndContactsTask();
                        }
                    }
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1021 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The flow continues only when PerfectActivity returns the Perfect extra set to
                // successful.
                if (data.getStringExtra("Perfect").equals("successful")) {
                    ((MainActivity) getActivity()).locationAndContactsTask();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Signed with the MD5 of the salt alone, since no user data is sent. When ret and state are
     * both 1, the promotion flag, URL and title are stored; any other ret or state clears the flag
     * but leaves the old URL and title. A failed call or an unparseable body leaves all three
     * unchanged.
     */
    private void getState() {

        String sign = MD5.stringToMD5("YOUR_SIGN_SALT");

        Map<String, String> params = new LinkedHashMap<>();
        params.put("sign", sign);
        params.put("action", "GetActUrl");

        Call<String> call = HttpRetrofit.getStringRetrofit().create(HttpService.class).getString("iLoanApp", params);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String re = response.body();
                if (re == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    JSONObject object = new JSONObject(re);
                    if (object.getString("ret").equals("1")) {
                        if (object.getString("state").equals("1")) {
                            SPUtil.put(getActivity(), "Act_state", true);
                            SPUtil.put(getActivity(), "Act_url", object.getString("urlStr"));
                            SPUtil.put(getActivity(), "Act_title", object.getString("title"));
                        } else {
                            SPUtil.put(getActivity(), "Act_state", false);
                        }
                    } else {
                        SPUtil.put(getActivity(), "Act_state", false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

    private void showJieText(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示");
        builder.setMessage(message);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), WebActivity.class);
                // Falls back to a fixed page when no promotion URL has been stored yet.
                intent.putExtra("url", SPUtil.get(getActivity(), "Act_url", "http://app.example/m/Index.aspx?src=99"));
                startActivity(intent);
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

}
