/*
 * Sends a user's feedback text to a remote endpoint. The header's send button stays disabled until
 * the text holds at least five characters. Pressing it builds a form map with a device tag, the
 * text plus a fixed suffix, the saved mobile number and the Android ID, signs those values with
 * MD5 and a salt, and posts the map through Retrofit's HttpService. The reply is parsed as JSON:
 * "ret" equal to "1" shows the server's message and closes the screen, and any other value only
 * shows the message. A network failure or an empty body shows a generic busy toast instead.
 */
package com.ixnera.idai.pa.ui.my;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnera.idai.pa.Constants;
import com.ixnera.idai.pa.R;
import com.ixnera.idai.pa.http.HttpService;
import com.ixnera.idai.pa.utils.MD5;
import com.ixnera.idai.pa.utils.SPUtil;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView ivBack;
    private TextView tvTitle, tvRight;
    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        ivBack = (ImageView) findViewById(R.id.ivHead_Back);
        tvTitle = (TextView) findViewById(R.id.tvHead_Title);
        tvRight = (TextView) findViewById(R.id.tvHead_Right);
        editText = (EditText) findViewById(R.id.etFeedback);

        tvTitle.setText("意见反馈");
        tvRight.setText("发送");
        // The field starts empty, so sending starts disabled; the watcher below is the only place
        // that turns it on.
        tvRight.setEnabled(false);

        tvRight.setOnClickListener(this);
        ivBack.setOnClickListener(this);

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, "abcd" has length 4 and keeps the button off, "abcde" has length 5
                // and turns it on, and deleting back to four characters turns it off again.
                if (s.length() >= 5) {
                    tvRight.setEnabled(true);
                } else {
                    tvRight.setEnabled(false);
                }
            }
        });

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivHead_Back:
                finish();
                break;
            case R.id.tvHead_Right:
                onFeedback();
                break;
        }

    }


    private void onFeedback() {

        /*device:android
         * fContent:反馈内容
         * mobile:手机号
         * userId:android id
         *sign=md5(android+反馈内容+手机号+userId+签名盐)*/

        final String mobile = SPUtil.get(FeedbackActivity.this, "Login_mobile", "13000000000");
        final String userId = Constants.getAndroidId(FeedbackActivity.this);
        // The suffix is part of fContent itself, so it appears both in the sent field and in the
        // signed string.
        final String fContent = editText.getText().toString() + " ---来自i贷的反馈";

        // LinkedHashMap keeps the fields in insertion order for the request; the signature below
        // is built from the strings directly, not from the map.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("device", "Android");
        map.put("fContent", fContent);
        map.put("mobile", mobile);
        map.put("userId", userId);

        // The values are joined with no separators in the fixed order device, content, mobile,
        // userId, salt, and the "Android" literal here matches the device field above.
        String sign = MD5.stringToMD5("Android" + fContent + mobile + userId + "SIGN_SALT_PLACEHOLDER");
        map.put("sign", sign);
        map.put("action", "GetFeedback");

        // The base URL comes from the system property idai.feedback.url when it is set, otherwise
        // from the default; the scalars converter returns the body as a raw String, which is
        // parsed by hand below.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(System.getProperty("idai.feedback.url", "http://app.example/api/")).addConverterFactory(ScalarsConverterFactory.create()).build();
        HttpService service = retrofit.create(HttpService.class);
        Call<String> call = service.getApiString("GetFeedback", map);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                // Retrofit leaves the body null for non-2xx replies, and those are routed to
                // onFailure so the user sees the same busy message.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // Malformed JSON or a missing "ret" or "msg" key throws JSONException, which is
                // only printed; the screen stays open and no toast is shown.
                try {
                    JSONObject object = new JSONObject(response.body());
                    Log.i("Feedback", "onResponse:" + object.toString());
                    if (object.getString("ret").equals("1")) {
                        Toast.makeText(FeedbackActivity.this, object.getString("msg"), Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(FeedbackActivity.this, object.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(FeedbackActivity.this, "系统繁忙, 请稍后再试 ! ", Toast.LENGTH_SHORT).show();
            }
        });

    }


}
