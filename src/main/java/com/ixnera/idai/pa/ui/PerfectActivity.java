/*
 * Collects a name and ID card number, checks them, and once every required runtime permission is
 * granted, launches the KeplerAgent loan flow. That flow gets a JSON configuration built from the
 * stored user record and stored address values. Its callbacks report back to the "iLoanApp"
 * endpoint. Completion posts the user info (UserAddInfo), then fetches it back (GetUserInfo) to
 * save locally and finish. Failure blanks the saved name and asks for a recommendation URL
 * (GetUrl); exit either logs the flow step (GetLog) or asks for that URL. Each request carries an
 * MD5 sign over its values joined with a fixed suffix.
 */
package com.ixnera.idai.pa.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnera.idai.pa.R;
import com.ixnera.idai.pa.db.UserInfo;
import com.ixnera.idai.pa.http.HttpRetrofit;
import com.ixnera.idai.pa.http.HttpService;
import com.ixnera.idai.pa.model.ILoan;
import com.ixnera.idai.pa.model.User;
import com.ixnera.idai.pa.utils.MD5;
import com.ixnera.idai.pa.utils.RegularUtils;
import com.ixnera.idai.pa.utils.SPUtil;
import com.google.gson.Gson;
import com.quanora.kepler.api.KeplerAgent;
import com.quanora.kepler.api.KeplerCallback;
import com.umeng.analytics.AnalyticsConfig;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PerfectActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int RC_LOCATION_CONTACTS_PERM = 124;
    private EditText etName, etCard;
    /**
     * Makes onCompleted post the user info at most once per activity instance, even if the flow
     * reports completion more than once.
     */
    private boolean saveOnCompletion = true;
    /**
     * lat, lng, city, address, titleBarColor, proName, buttonColor and newChannelId are filled by
     * initData and read by enterKepler, so initData must run first.
     */
    private String custName, id, lng, lat, city, address, titleBarColor, proName, buttonColor, mobile, newChannelId;

    /**
     * Created lazily; initData, the GetUserInfo response and the failure callback may each create
     * or replace these.
     */
    private UserInfo userInfo;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfect);
        init();
    }

    private void init() {
        ImageView ivBack = (ImageView) findViewById(R.id.ivHead_Back);
        TextView tvTitle = (TextView) findViewById(R.id.tvHead_Title);
        etName = (EditText) findViewById(R.id.etMain_name);
        etCard = (EditText) findViewById(R.id.etMain_card);
        FrameLayout btnApply = (FrameLayout) findViewById(R.id.flPerfect_apply);

        tvTitle.setText("完善信息");

        ivBack.setOnClickListener(this);
        btnApply.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.flPerfect_apply:
                String card = etCard.getText().toString();
                // The card passes if it matches either the 18- or the 15-character format; the
                // name is checked only after that, so one tap shows at most one toast.
                if (!RegularUtils.isIDCard18(card) && !RegularUtils.isIDCard15(card)) {
                    Toast.makeText(this, "请输入正确的身份证号", Toast.LENGTH_SHORT).show();
                } else {
                    // The name must pass isChz and be 2 to 20 characters long. A two-character
                    // name passes the length test, while a single character or 21 characters fail.
                    if (RegularUtils.isChz(etName.getText().toString()) && etName.getText().length() >= 2
                            && etName.getText().length() <= 20) {
                        locationAndContactsTask();
                    } else {
                        Toast.makeText(this, "请输入中文名字", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.ivHead_Back:
                finish();
                break;
        }
    }

    /**
     * index 1 posts the entered and stored data (UserAddInfo), and index 2 fetches the saved
     * record (GetUserInfo). Any other index sends an empty parameter map. LinkedHashMap keeps the
     * parameters in insertion order.
     */
    public void getData(final int index) {
        String mobile = SPUtil.get(this, "Login_mobile", "");
        String card = etCard.getText().toString();
        String name = etName.getText().toString();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        switch (index) {
            case 1:
                String city = SPUtil.get(this, "Address_Locality", "");
                String lat = SPUtil.get(this, "Address_latitude", "");
                String lng = SPUtil.get(this, "Address_longitude", "");
                String address = SPUtil.get(this, "Address_SubLocality", "");
                // Sublocality and thoroughfare are joined with no separator, the same form
                // initData builds.
                address += SPUtil.get(this, "Address_Thoroughfare", "");
                // The sign covers address, city, lat, lng, mobile, name and card in that order
                // plus the suffix, which differs from the order the params are put in.
                String sign = MD5.stringToMD5(address + city + lat + lng + mobile + name + card + "YOUR_SIGN_SALT");
                params.put("address", address);
                params.put("city", city);
                params.put("lat", lat);
                params.put("lng", lng);
                params.put("mobile", mobile);
                params.put("name", name);
                params.put("userCard", card);
                params.put("sign", sign);
                params.put("action", "UserAddInfo");
                break;
            case 2:
                // sign is the variable declared in case 1; a switch shares one scope, so it is
                // visible here, and it is assigned before use.
                sign = MD5.stringToMD5(mobile + "YOUR_SIGN_SALT");
                params.put("mobile", mobile);
                params.put("sign", sign);
                params.put("action", "GetUserInfo");
                break;
        }

        // Every request in this class goes through getString with "iLoanApp"; only the parameter
        // map differs.
        Call<String> call = HttpRetrofit.getStringRetrofit().create(HttpService.class).getString("iLoanApp", params);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                if (response.body() != null) {
                    try {
                        JSONObject object = new JSONObject(response.body());
                        Log.i("Perfect", "onResponse:" + object.toString());
                        // Any ret other than "0" takes the success path, and "0" shows the
                        // server's msg. A successful UserAddInfo chains into GetUserInfo, whose
                        // success saves the parsed User and finishes the activity.
                        if (!object.getString("ret").equals("0")) {
                            Gson gson = new Gson();
                            switch (index) {
                                case 1:
                                    getData(2);
                                    break;
                                case 2:
                                    user = gson.fromJson(object.optString("userInfo"), User.class);
                                    if (userInfo == null) {
                                        userInfo = new UserInfo(PerfectActivity.this);
                                    }
                                    userInfo.saveData(user);

                                    finish();
                                    break;
                            }
                        } else {
                            Toast.makeText(PerfectActivity.this, object.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // Unparseable bodies are only logged, so the user sees no message.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(PerfectActivity.this, "系统繁忙, 请稍后再试 ! ", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each location field prefers the stored user record, then the stored address keys, then a
     * fixed default. For example, with the record's lat "" and no "Address_latitude" stored, lat
     * becomes "31.23788".
     */
    private void initData() {
        userInfo = new UserInfo(this);
        user = userInfo.getUser();

        newChannelId = "YOUR_CHANNEL_ID";

        if (user.getLat() != null && !user.getLat().equals("")) {
            lat = user.getLat();
        } else {
            lat = SPUtil.get(this, "Address_latitude", "31.23788");
        }

        if (user.getLng() != null && !user.getLng().equals("")) {
            lng = user.getLng();
        } else {
            lng = SPUtil.get(this, "Address_longitude", "121.409117");
        }

        if (user.getCity() != null && !user.getCity().equals("")) {
            city = user.getCity();
        } else {
            city = SPUtil.get(this, "Address_Locality", "上海市");
        }

        if (user.getAddress() != null && !user.getAddress().equals("")) {
            address = user.getAddress();
        } else {
            address = SPUtil.get(this, "Address_SubLocality", "普陀区");
            // If neither key is stored, the two defaults are joined into "普陀区中山北路".
            address += SPUtil.get(this, "Address_Thoroughfare", "中山北路");
        }

        titleBarColor = "#dc812418";
        proName = "i贷";
        buttonColor = "#f05b49";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result for request 1021 reruns the permission check and, through it, initData and
        // enterKepler.
        if (requestCode == 1021 && resultCode == RESULT_OK) {
            locationAndContactsTask();
        }
    }

    /**
     * Builds ILoan from the fields set by initData plus the current text inputs, serializes it
     * with Gson, and hands it to KeplerAgent.startILoan. Its callback has three outcomes:
     * completed, failed and exited.
     */
    private void enterKepler() {
        ILoan iLoan = new ILoan();
        iLoan.setLat(lat);
        iLoan.setLng(lng);
        iLoan.setCity(city);
        iLoan.setAddress(address);
        iLoan.setProName(proName);
        iLoan.setTitleBarColor(titleBarColor);
        iLoan.setButtonColor(buttonColor);
        iLoan.setChannelId(newChannelId);
        // Card number and name come from the text boxes at launch time, while mobile comes from
        // the stored user record.
        iLoan.setId(etCard.getText().toString());
        iLoan.setName(etName.getText().toString());
        iLoan.setMobile(user.getMobile());
        // The channel uid is read from the Umeng analytics configuration, separate from the fixed
        // channel id set in initData.
        iLoan.setChannelUid(AnalyticsConfig.getChannel(this));

        iLoan.setSsEnv("prd");
        iLoan.setPafEnv("prd");
        Gson gson = new Gson();
        String jsonILoan = gson.toJson(iLoan);
        if (jsonILoan != null) {
            KeplerAgent.startILoan(this, jsonILoan, new KeplerCallback() {
                @Override
                public void onCompleted(Bundle result) {
                    // The first completion sends UserAddInfo, and the flag blocks any repeat.
                    if (saveOnCompletion) {
                        getData(1);
                        saveOnCompletion = false;
                    }
                }

                @Override
                public void onFailure(int retCode, Bundle flowData) {

                    // Ensures a UserInfo exists, then blanks the stored name if a record is
                    // present and saves it back.
                    if (userInfo == null) {
                        userInfo = new UserInfo(PerfectActivity.this);
                        user = userInfo.getUser();
                    }

                    if (userInfo != null) {
                        if (userInfo.hasData()) {
                            // This local user shadows the field of the same name.
                            User user = userInfo.getUser();
                            user.setName("");
                            userInfo.saveData(user);
                        }
                    }

                    // For CODE_BAD_FIELD the message is shown as a snackbar on the apply button.
                    // Any other code passes the message as the prefix of the GetUrl dialog text.
                    String msg = flowData.getString("msg", "");
                    if (flowData.getInt("code") != KeplerAgent.CODE_BAD_FIELD) {
                        toGetUrl(msg);
                    } else {
                        Snackbar.make(findViewById(R.id.flPerfect_apply), msg, Snackbar.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onExit(Bundle result) {
                    toExitCallBack(result);
                }
            });
        }
    }

    /**
     * Serves both as the first entry from the apply button and as the re-entry EasyPermissions
     * triggers after a grant.
     */
    @AfterPermissionGranted(RC_LOCATION_CONTACTS_PERM)
    public void locationAndContactsTask() {

        String[] perms = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS};

        // All seven permissions must be held; if any is missing, all of them are requested again
        // with the rationale text.
        if (EasyPermissions.hasPermissions(this, perms)) {
            initData();
            enterKepler();
        } else {
            EasyPermissions.requestPermissions(this, "需要一些权限", RC_LOCATION_CONTACTS_PERM, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding here lets EasyPermissions match RC_LOCATION_CONTACTS_PERM and call the
        // annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Reads the "data" JSON from the exit bundle; without it, only the URL dialog is requested.
     * getString throws on the first missing key, so every field after it stays "".
     */
    private void toExitCallBack(Bundle bundle) {
        String flag = "", msg = "", node_name = "", time = "";
        String mobile = SPUtil.get(this, "Login_mobile", "");
        if (bundle.getString("data") != null) {
            try {
                JSONObject object = new JSONObject(bundle.getString("data"));
                flag = object.getString("flag");
                msg = object.getString("msg");
                node_name = object.getString("node_name");
                time = object.getString("time");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An empty msg does nothing. The two listed rejection messages lead to the URL dialog
            // instead of a log post.
            if (!msg.equals("")) {
                if (!msg.equals("申请被拒绝或暂时不允许申请！") && !msg.equals("该客户不在推广城市")) {
                    // The sign order is flag, mobile, msg, node_name, time plus the suffix, unlike
                    // the order the params are put in.
                    String sign = MD5.stringToMD5(flag + mobile + msg + node_name + time + "YOUR_SIGN_SALT");
                    LinkedHashMap<String, String> params = new LinkedHashMap<>();
                    params.put("flag", flag);
                    params.put("msg", msg);
                    params.put("node_name", node_name);
                    params.put("mobile", mobile);
                    params.put("time", time);
                    params.put("action", "GetLog");
                    params.put("sign", sign);
                    Call<String> call = HttpRetrofit.getStringRetrofit().create(HttpService.class).getString("iLoanApp", params);
                    call.enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            // The log response is not inspected; only a failed call reaches the
                            // user, as a toast.
                            Log.d("Prefect", "onResponse: ");
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            Toast.makeText(PerfectActivity.this, "系统繁忙, 请稍后再试 ! ", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    toGetUrl("");
                }
            }
        } else {
            toGetUrl("");
        }
    }

    /**
     * Fetches a recommendation URL and message. Only ret "1" opens the dialog, and any other ret
     * is silent. The prefix is joined to the server msg with a space: prefix "X" and msg "Y" give
     * "X Y", and an empty prefix gives " Y".
     */
    private void toGetUrl(final String prefix) {
        String mobile = SPUtil.get(this, "Login_mobile", "");
        String sign = MD5.stringToMD5(mobile + "YOUR_SIGN_SALT");
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("mobile", mobile);
        params.put("action", "GetUrl");
        params.put("sign", sign);
        Call<String> call = HttpRetrofit.getStringRetrofit().create(HttpService.class).getString("iLoanApp", params);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                if (response.body() == null) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject(response.body());
                    if (object.getString("ret").equals("1")) {
                        showError(prefix + " " + object.getString("msg"), object.getString("url"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(PerfectActivity.this, "系统繁忙, 请稍后再试 ! ", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens a dialog whose confirm button shows url in WebActivity. There is no cancel button, but
     * the dialog stays cancelable, so back dismisses it.
     */
    private void showError(String content, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PerfectActivity.this);
        builder.setTitle("推荐产品");
        builder.setMessage(content);
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(PerfectActivity.this, WebActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });
        builder.show();
    }
}
