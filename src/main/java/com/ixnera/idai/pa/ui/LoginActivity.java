/*
 * Runs phone-number login and registration with an SMS code, then returns to MainActivity. Tapping
 * tvMain_code checks the number, calls getData(0) and starts a 60-second countdown that disables
 * the code link. The main button requires a code request first, then calls getData(1) to register
 * or getData(3) to log in, based on isRegister. The tvMain_text link toggles isRegister. When
 * register or login succeeds, it chains into getData(2), which saves the login flag, mobile and
 * User and then calls onFinish. Each call signs its parameters with MD5 and shows a shared
 * LoadDialog that each callback dismisses.
 */
package com.ixnera.idai.pa.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnera.idai.pa.Constants;
import com.ixnera.idai.pa.R;
import com.ixnera.idai.pa.db.UserInfo;
import com.ixnera.idai.pa.http.HttpRetrofit;
import com.ixnera.idai.pa.http.HttpService;
import com.ixnera.idai.pa.model.User;
import com.ixnera.idai.pa.utils.LoadDialog;
import com.ixnera.idai.pa.utils.MD5;
import com.ixnera.idai.pa.utils.RegularUtils;
import com.ixnera.idai.pa.utils.SPUtil;
import com.google.gson.Gson;
import com.umeng.analytics.AnalyticsConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Handles the close icon, code link, agreement link, mode link and main button through one
 * onClick.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private LoadDialog dialog;
    private LinearLayout lyPa, lyName;
    private CheckBox cbPinAn;
    private EditText etCode, etPhone, etName;
    private TextView tvCode, tvPinAn, tvRegister;
    /**
     * Picks register or login for the main button, and whether getData reads the name field.
     */
    private boolean isRegister = false;
    private ImageView ivClose;
    private Button btn;
    /**
     * Rebuilt on each getData call; it holds the map of the most recent request.
     */
    private Map<String, String> params;
    /**
     * Set true by getData(0) as soon as a code request is sent, not when the server confirms it.
     */
    private boolean isCode = false;
    /**
     * The most recent countdown, kept so onDestroy can cancel it.
     */
    private TimeCount timeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // On API 21 and above the layout draws behind a transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        initView();
    }

    private void initView() {
        etCode = findViewById(R.id.etMain_code);
        etPhone = findViewById(R.id.etMain_mobile);
        etName = findViewById(R.id.etMain_name);
        tvCode = findViewById(R.id.tvMain_code);
        tvRegister = findViewById(R.id.tvMain_text);
        lyName = findViewById(R.id.lyMain_name);
        lyPa = findViewById(R.id.lyLogin_pa);
        ivClose = findViewById(R.id.ivMain_close);
        cbPinAn = findViewById(R.id.cbRegister_pa);
        tvPinAn = findViewById(R.id.tvRegister_pa);
        btn = findViewById(R.id.button);
        btn.setOnClickListener(this);
        tvCode.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        tvPinAn.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from touching tvCode after the activity is gone.
        if (timeCount != null) {
            timeCount.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivMain_close:
                onFinish();
                break;
            case R.id.tvMain_code:
                // A code is sent only when RegularUtils accepts the number; otherwise a toast asks
                // for a valid phone number.
                if (RegularUtils.isMobileExact(etPhone.getText().toString())) {
                    // Reset here, then set back to true inside getData(0) before the request goes
                    // out.
                    isCode = false;
                    getData(0);
                    // 60000 ms total with 1000 ms ticks; onTick disables the link, so it cannot be
                    // tapped again until onFinish.
                    timeCount = new TimeCount(60000, 1000);
                    timeCount.start();
                } else {
                    Toast.makeText(this, "请输入正确的电话号码", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tvRegister_pa:
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", "file:///android_asset/pinan.html");
                startActivity(intent);
                break;
            case R.id.button:
                // Order of checks: a code must have been requested. In register mode the name must
                // also pass isUsername. Login mode sends index 3 without checking the name.
                if (isCode) {
                    if (isRegister) {
                        if (RegularUtils.isUsername(etName.getText().toString())) {
                            getData(1);
                        } else {
                            Toast.makeText(this, "取值范围为a-z,A-Z,0-9,\"_\",汉字，" +
                                    "不能以\"_\"结尾,用户名必须是6-20位", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        getData(3);
                    }
                } else {
                    Toast.makeText(this, "请先获取验证码", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tvMain_text:
                // Register mode shows the name row and the agreement row; login mode removes the
                // name row and hides the agreement row while keeping its space.
                if (isRegister) {
                    isRegister = false;
                    tvRegister.setText("注册");
                    btn.setText("立即登录");
                    lyPa.setVisibility(View.INVISIBLE);
                    lyName.setVisibility(View.GONE);
                } else {
                    isRegister = true;
                    tvRegister.setText("登录");
                    btn.setText("立即注册");
                    lyPa.setVisibility(View.VISIBLE);
                    lyName.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        onFinish();
    }

    /**
     * This private onFinish belongs to the activity, not to TimeCount. It opens MainActivity and
     * closes this screen, for both close and back.
     */
    private void onFinish() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 倒计时
     */
    private class TimeCount extends CountDownTimer {
        /**
         * Countdown that drives the code link's text and enabled state.
         */
        TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Re-enables the link so a new code can be requested.
            tvCode.setText("重新获取");
            tvCode.setEnabled(true);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onTick(long millisUntilFinished) {
            tvCode.setEnabled(false);
            // Shows whole seconds remaining, truncated; for example, 45300 ms left shows "45秒".
            tvCode.setText(millisUntilFinished / 1000 + "秒");
        }
    }

    /**
     * index：0 发送验证码，1 注册，2 获取用户信息，3 验证码登录
     */
    public void getData(final int index) {
        // Field values are read when the request is built, so edits made later do not affect a
        // request already sent.
        final String mobile = etPhone.getText().toString();
        String code = etCode.getText().toString();
        String name = "";
        // Name is sent only in register mode; otherwise it stays empty in both the sign and the
        // params.
        if (isRegister) {
            name = etName.getText().toString();
        }
        // Made from the Android ID, the analytics channel and the app name, joined with
        // underscores.
        String userId = Constants.getAndroidId(this) + "_" + AnalyticsConfig.getChannel(this) + "_" + getResources().getString(R.string.app_name);
        String device = "Android";
        String sign;
        params = new LinkedHashMap<>();
        // Created once and reused for every request.
        if (dialog == null) {
            dialog = new LoadDialog();
        }
        String address, city, lat, lng;
        switch (index) {
            case 0:
                isCode = true;
                dialog.show(getSupportFragmentManager(), "Loading");
                sign = MD5.stringToMD5(mobile + userId + "YOUR_SIGN_SALT");
                params.put("mobile", mobile);
                params.put("userId", userId);
                params.put("sign", sign);
                params.put("action", "SendCode");
                break;
            case 1:
                dialog.show(getSupportFragmentManager(), "Loading");
                // Location values come from stored preferences, with fixed defaults when nothing
                // is stored; the address is the sub-locality followed by the thoroughfare.
                city = SPUtil.get(this, "Address_Locality", "上海市");
                lat = SPUtil.get(this, "Address_latitude", "31.23788");
                lng = SPUtil.get(this, "Address_longitude", "121.409117");
                address = SPUtil.get(this, "Address_SubLocality", "普陀区");
                address += SPUtil.get(this, "Address_Thoroughfare", "中山北路");
                // The signed values follow the alphabetical order of the parameter keys, with ""
                // for the empty userCard, then the salt; the server-side check presumably depends
                // on this order matching.
                sign = MD5.stringToMD5(address + city + code + device + lat + lng + mobile + name + "" + userId + "YOUR_SIGN_SALT");
                params.put("address", address);
                params.put("city", city);
                params.put("code", code);
                params.put("device", device);
                params.put("lat", lat);
                params.put("lng", lng);
                params.put("mobile", mobile);
                params.put("name", name);
                params.put("userCard", "");
                params.put("userId", userId);
                params.put("sign", sign);
                params.put("action", "RegUser");
                break;
            case 2:
                // Shows no dialog of its own; it runs after a successful register or login.
                sign = MD5.stringToMD5(mobile + "YOUR_SIGN_SALT");
                params.put("mobile", mobile);
                params.put("sign", sign);
                params.put("action", "GetUserInfo");
                break;
            case 3:
                dialog.show(getSupportFragmentManager(), "Loading");
                sign = MD5.stringToMD5(device + mobile + code + userId + "YOUR_SIGN_SALT");
                params.put("mobile", mobile);
                params.put("device", device);
                params.put("code", code);
                params.put("userId", userId);
                params.put("sign", sign);
                params.put("action", "UserLoginByCode");
                break;
            default:
                break;
        }
        HttpService userBiz = HttpRetrofit.getStringRetrofit().create(HttpService.class);
        Call<String> call = userBiz.getString("iLoanApp", params);
        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    JSONObject object = new JSONObject(response.body());
                    // Here any ret other than "0" counts as success, while "0" shows the server's
                    // msg.
                    if (!object.getString("ret").equals("0")) {
                        Gson gson = new Gson();
                        switch (index) {
                            case 0:
                                Toast.makeText(LoginActivity.this, object.getString("msg"), Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                // A successful registration goes on to fetch the user's details.
                                getData(2);
                                break;
                            case 2:
                                // Marks the user logged in, keeps the mobile, and saves the User
                                // parsed from userInfo before returning to MainActivity.
                                SPUtil.put(LoginActivity.this, "isLogin", true);
                                SPUtil.put(LoginActivity.this, "Login_mobile", mobile);
                                UserInfo userInfo = new UserInfo(LoginActivity.this);
                                User user = gson.fromJson(object.optString("userInfo"), User.class);
                                userInfo.saveData(user);
                                onFinish();
                                break;
                            case 3:
                                // Login by code follows the same path as registration into
                                // getData(2).
                                getData(2);
                                break;
                            default:
                                break;
                        }
                    } else {
                        Toast.makeText(LoginActivity.this, object.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after every parsed response, including JSON errors. For indexes 1 and 3 it
                // runs while the chained getData(2) call is still in flight.
                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Failures only close the dialog, with no message shown.
                dialog.dismiss();
            }
        });
    }
}
