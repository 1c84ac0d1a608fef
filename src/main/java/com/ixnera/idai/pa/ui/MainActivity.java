/*
 * Hosts a four-tab bottom bar over one fragment container and launches the KeplerAgent loan flow.
 * Tab clicks swap fragments by hiding the previous one and adding or showing the chosen one, then
 * reset every tab's icon and label before highlighting the chosen tab. MainFragment calls
 * locationAndContactsTask once the user is logged in and has a name and ID card on record. When
 * all permissions are held, that call builds a JSON request from the stored user and saved
 * location and starts the flow. Flow failures and exits lead to signed requests through
 * HttpService with iLoanApp, and a reply may open a dialog that sends the user to WebActivity with
 * a returned URL.
 */
package com.ixnera.idai.pa.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnera.idai.pa.R;
import com.ixnera.idai.pa.db.UserInfo;
import com.ixnera.idai.pa.http.HttpRetrofit;
import com.ixnera.idai.pa.http.HttpService;
import com.ixnera.idai.pa.model.ILoan;
import com.ixnera.idai.pa.model.User;
import com.ixnera.idai.pa.service.LocationService;
import com.ixnera.idai.pa.utils.MD5;
import com.ixnera.idai.pa.utils.SPUtil;
import com.google.gson.Gson;
import com.quanora.kepler.api.KeplerAgent;
import com.quanora.kepler.api.KeplerCallback;
import com.umeng.analytics.AnalyticsConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout lyMain;
    private LinearLayout lyLoan;
    private LinearLayout lyCard;
    private LinearLayout lyMy;
    private ImageView ivMain;
    private ImageView ivLoan;
    private ImageView ivCard;
    private ImageView ivMy;
    private TextView tvMain;
    private TextView tvLoan;
    private TextView tvCard;
    private TextView tvMy;

    /**
     * Index into fragments of the tab now shown; it starts at 0 because onCreate puts
     * mainFragment, which is fragments[0], into the container.
     */
    private int lastSelectedPosition = 0;

    private String mobile;
    private String custName;
    private String id;

    private MainFragment mainFragment;
    /**
     * Tab order 0 to 3 matches the indices onClick passes to changeView: main, loan, card, my.
     */
    private Fragment[] fragments;
    private MyFragment myFragment;
    private String titleBarColor;
    private String proName;
    private String buttonColor;
    private String lng;
    private String lat;
    private String city;
    private String address;
    private String newChannelId;

    /**
     * Both environment values are copied unchanged into every ILoan built by initData.
     */
    private String ssENV = "prd";
    private String pafENV = "prd";

    /**
     * Gson form of the ILoan built by initData; enterKepler hands it to KeplerAgent, so initData
     * must run before enterKepler.
     */
    private String jsonILoan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        // LocationService is started on every onCreate, including recreation after a configuration
        // change.
        startService(new Intent(this, LocationService.class));
        // A fresh start adds mainFragment; after recreation replace is used, because the restored
        // manager may already hold fragments in flMain and replace removes them before putting the
        // new mainFragment in.
        if (savedInstanceState == null) {
            onDefault();
        } else {
            onReplace();
        }
    }

    private void initView() {
        lyMain = (LinearLayout) findViewById(R.id.lyMain);
        lyLoan = (LinearLayout) findViewById(R.id.lyMain_loan);
        lyCard = (LinearLayout) findViewById(R.id.lyMain_card);
        lyMy = (LinearLayout) findViewById(R.id.lyMain_my);
        ivMain = (ImageView) findViewById(R.id.ivMain);
        ivLoan = (ImageView) findViewById(R.id.ivMain_loan);
        ivCard = (ImageView) findViewById(R.id.ivMain_card);
        ivMy = (ImageView) findViewById(R.id.ivMain_my);
        tvMain = (TextView) findViewById(R.id.tvMain);
        tvLoan = (TextView) findViewById(R.id.tvMain_loan);
        tvCard = (TextView) findViewById(R.id.tvMain_card);
        tvMy = (TextView) findViewById(R.id.tvMain_my);

        mainFragment = new MainFragment();
        myFragment = new MyFragment();
        // Only mainFragment and myFragment are also kept in fields; the loan and card fragments
        // live only in this array and are added lazily by changeView.
        fragments = new Fragment[]{mainFragment, new LoanFragment(), new CardFragment(), myFragment};

        lyMain.setOnClickListener(this);
        lyLoan.setOnClickListener(this);
        lyCard.setOnClickListener(this);
        lyMy.setOnClickListener(this);
    }

    private void onDefault() {
        getSupportFragmentManager().beginTransaction().add(R.id.flMain, mainFragment).commit();
    }

    private void onReplace() {
        getSupportFragmentManager().beginTransaction().replace(R.id.flMain, mainFragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private UserInfo userInfo;

    /**
     * Each location value prefers the stored user field and falls back to the SPUtil value, whose
     * third argument is the default; an empty string counts as missing only for the user field.
     * For example, an empty user city and no saved Address_Locality give the default city.
     */
    private void initData() {
        userInfo = new UserInfo(this);
        User user = userInfo.getUser();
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
            // The fallback address is the sub-locality joined directly to the thoroughfare, with
            // no separator.
            address = SPUtil.get(this, "Address_SubLocality", "普陀区") + SPUtil.get(this, "Address_Thoroughfare", "中山北路");
        }
        titleBarColor = "#f85103";
        proName = "i贷";
        buttonColor = "#ec4e04";

        ILoan iLoan = new ILoan();
        iLoan.setLat(lat);
        iLoan.setLng(lng);
        iLoan.setCity(city);
        iLoan.setAddress(address);
        iLoan.setProName(proName);
        iLoan.setTitleBarColor(titleBarColor);
        iLoan.setButtonColor(buttonColor);
        iLoan.setChannelId(newChannelId);
        iLoan.setSsEnv(ssENV);
        iLoan.setPafEnv(pafENV);
        // ID card, name and mobile come from the stored user; the channel uid comes from
        // AnalyticsConfig for this app.
        iLoan.setId(user.getUserCard());
        iLoan.setName(user.getName());
        iLoan.setMobile(user.getMobile());
        iLoan.setChannelUid(AnalyticsConfig.getChannel(this));
        Gson gson = new Gson();
        // The request is serialised once here, so later changes to the user are not seen until
        // initData runs again.
        jsonILoan = gson.toJson(iLoan);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1021 is the request code MainFragment uses to open PerfectActivity; a successful return
        // retries the permission check and the flow.
        if (requestCode == 1021 && resultCode == RESULT_OK) {
            locationAndContactsTask();
        }
    }

    private void enterKepler() {
        KeplerAgent.startILoan(this, jsonILoan, new KeplerCallback() {
            @Override
            public void onCompleted(Bundle data) {

            }

            @Override
            public void onFailure(int type, Bundle data) {
                // The stored user name is cleared on any failure, so MainFragment, which requires
                // a non-empty name, sends the user to PerfectActivity on the next tap.
                if (userInfo != null && userInfo.hasData()) {
                    User user = userInfo.getUser();
                    user.setName("");
                    userInfo.saveData(user);
                }

                String msg = data.getString("msg", " ");
                // A bad-field failure only shows its message in a snackbar; every other code looks
                // up a recommended product, using the message as the dialog text prefix.
                if (data.getInt("code") != KeplerAgent.CODE_BAD_FIELD) {
                    toGetUrl(msg);
                } else {
                    Snackbar.make(findViewById(R.id.flMain), msg, Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onExit(Bundle data) {
                toExitCallBack(data);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private static final int RC_LOCATION_CONTACTS_PERM = 124;

    @AfterPermissionGranted(RC_LOCATION_CONTACTS_PERM)
    public void locationAndContactsTask() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS};
        // All seven permissions must be held; if any is missing the system prompt is shown and
        // nothing else happens in this call.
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
        // Forwarding to EasyPermissions is what re-invokes the annotated method after the user
        // grants every permission.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onClick(View v) {
        // Each case switches the fragment first, then clears every tab's highlight before marking
        // the clicked tab, so only the clicked tab stays highlighted.
        switch (v.getId()) {
            case R.id.lyMain:
                changeView(0);
                defaultView();
                ivMain.setImageResource(R.drawable.home_icon_index_select);
                tvMain.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;
            case R.id.lyMain_loan:
                changeView(1);
                defaultView();
                ivLoan.setImageResource(R.drawable.home_icon_rec_select);
                tvLoan.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;
            case R.id.lyMain_card:
                changeView(2);
                defaultView();
                ivCard.setImageResource(R.drawable.home_icon_card_select);
                tvCard.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;
            case R.id.lyMain_my:
                changeView(3);
                defaultView();
                ivMy.setImageResource(R.drawable.home_icon_my_select);
                tvMy.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;
        }
    }

    private void defaultView() {
        ivMain.setImageResource(R.drawable.home_icon_index_normal);
        ivLoan.setImageResource(R.drawable.home_icon_rec_normal);
        ivCard.setImageResource(R.drawable.home_icon_card_normal);
        ivMy.setImageResource(R.drawable.home_icon_my_normal);
        tvMain.setTextColor(getResources().getColor(R.color.text_gray));
        tvLoan.setTextColor(getResources().getColor(R.color.text_gray));
        tvCard.setTextColor(getResources().getColor(R.color.text_gray));
        tvMy.setTextColor(getResources().getColor(R.color.text_gray));
    }

    /**
     * Selecting the current tab runs no transaction. Otherwise the old fragment is hidden, not
     * removed, so it keeps its state; the new one is added on first use and shown after that. For
     * example, going from tab 0 to tab 2 the first time hides mainFragment and adds the card
     * fragment. Each switch is put on the back stack.
     */
    private void changeView(int position) {
        if (lastSelectedPosition != position) {
            FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
            trx.hide(fragments[lastSelectedPosition]);
            if (!fragments[position].isAdded()) {
                trx.add(R.id.flMain, fragments[position]);
            } else {
                trx.show(fragments[position]);
            }
            trx.addToBackStack(null);
            trx.commit();
        }
        // Set even when unchanged, so it always names the tab clicked last.
        lastSelectedPosition = position;
    }

    /**
     * Time in milliseconds of the last back press that showed the exit hint; starting at 0 makes
     * the first press always show it.
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back must be pressed twice within two seconds to leave
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (System.currentTimeMillis() - exitTime > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Returning true in both branches keeps the default back handling, such as popping the
            // tab back stack, from running.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads flag, msg, node_name and time in that order from the JSON string under data. If a key
     * is missing, JSONException stops the parsing, so the fields read before it keep their values
     * and the rest stay empty.
     */
    private void toExitCallBack(Bundle data) {
        String flag = "";
        String msg = "";
        String node_name = "";
        String time = "";
        String mobile = SPUtil.get(this, "Login_mobile", "");
        if (data.getString("data") != null) {
            Log.d("Main", "toExitCallBack: " + data.getString("data"));
            try {
                JSONObject object = new JSONObject(data.getString("data"));
                flag = object.getString("flag");
                msg = object.getString("msg");
                node_name = object.getString("node_name");
                time = object.getString("time");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An empty msg does nothing. The two rejection messages below lead to a recommended
            // product lookup, and any other message is sent to the server with action GetLog.
            if (!msg.equals("")) {
                if (msg.equals("申请被拒绝或暂时不允许申请！") || msg.equals("该客户不在推广城市")) {
                    toGetUrl("");
                } else {
                    // The sign is the MD5 of flag, mobile, msg, node_name and time concatenated in
                    // that order, followed by the salt; mobile is second here even though it is
                    // fourth in params.
                    String sign = MD5.stringToMD5(flag + mobile + msg + node_name + time + "YOUR_SIGN_SALT");

                    // LinkedHashMap keeps the parameters in insertion order.
                    Map<String, String> params = new LinkedHashMap<>();
                    params.put("flag", flag);
                    params.put("msg", msg);
                    params.put("node_name", node_name);
                    params.put("mobile", mobile);
                    params.put("time", time);
                    params.put("action", "GetLog");
                    params.put("sign", sign);

                    Call<String> call = HttpRetrofit.getStringRetrofit().create(HttpService.class).getString("iLoanApp", params);
                    // The response body is ignored; only a transport failure shows the busy toast.
                    call.enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            Toast.makeText(MainActivity.this, "系统繁忙, 请稍后再试 ! ", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } else {
            // When the bundle has no data string at all, the lookup runs straight away with an
            // empty prefix.
            toGetUrl("");
        }
    }

    /**
     * Requests a recommended product URL for the logged-in mobile, signed with the MD5 of the
     * mobile plus the salt. The dialog appears only when ret is 1; other ret values and
     * unparseable bodies show nothing. Its text is the prefix, a space, then the returned msg, so
     * an empty prefix gives a leading space.
     */
    private void toGetUrl(final String prefix) {
        String mobile = SPUtil.get(this, "Login_mobile", "");
        String sign = MD5.stringToMD5(mobile + "YOUR_SIGN_SALT");

        Map<String, String> params = new LinkedHashMap<>();
        params.put("mobile", mobile);
        params.put("action", "GetUrl");
        params.put("sign", sign);

        Call<String> call = HttpRetrofit.getStringRetrofit().create(HttpService.class).getString("iLoanApp", params);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A null body, as Retrofit gives for a non-success response, is routed to
                // onFailure so the user sees the same busy toast.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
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
                Toast.makeText(MainActivity.this, "系统繁忙, 请稍后再试 ! ", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Confirming opens WebActivity at the given url; the dialog has no other button.
     */
    private void showError(String content, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("推荐产品");
        builder.setMessage(content);
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(MainActivity.this, WebActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });
        builder.show();
    }

}
