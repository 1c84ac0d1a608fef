/*
 * Shows the signed-in user's profile, with name and card number read from the local store through
 * UserInfo and the mobile number from SPUtil under "Login_mobile". A tappable area opens
 * PerfectActivity with request code 1031. onResume re-reads the store and hides that area once a
 * name exists. A successful result from PerfectActivity is passed back to this activity's caller,
 * and then this screen closes.
 */
package com.ixnera.idai.pa.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnera.idai.pa.R;
import com.ixnera.idai.pa.db.UserInfo;
import com.ixnera.idai.pa.model.User;
import com.ixnera.idai.pa.ui.PerfectActivity;
import com.ixnera.idai.pa.utils.SPUtil;

public class DataActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView ivBack;
    private TextView tvTitle, tvName, tvMobile, tvCard;
    private FrameLayout flPerfect;

    private UserInfo userInfo;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);
        init();
    }


    private void init() {
        ivBack = (ImageView) findViewById(R.id.ivHead_Back);
        tvTitle = (TextView) findViewById(R.id.tvHead_Title);
        tvName = (TextView) findViewById(R.id.tvData_name);
        tvMobile = (TextView) findViewById(R.id.tvData_mobile);
        tvCard = (TextView) findViewById(R.id.tvData_card);
        flPerfect = (FrameLayout) findViewById(R.id.flData_prefect);
        tvTitle.setText("个人资料");

        //本地数据库中保存的个人信息（如果有的话）
        userInfo = new UserInfo(DataActivity.this);
        user = userInfo.getUser();
        // A null or empty name keeps the layout's default text and color; only a present value
        // replaces both, and the same rule applies to the card number below.
        if (user.getName() != null && !user.getName().equals("")) {
            tvName.setText(user.getName());
            tvName.setTextColor(getResources().getColor(R.color.text_black));
        }
        if (user.getUserCard() != null && !user.getUserCard().equals("")) {
            tvCard.setText(user.getUserCard());
            tvCard.setTextColor(getResources().getColor(R.color.text_black));
        }
        // An empty string is the fallback when no mobile number was saved.
        tvMobile.setText(SPUtil.get(DataActivity.this, "Login_mobile", ""));

        ivBack.setOnClickListener(this);
        flPerfect.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivHead_Back:
                finish();
                break;
            case R.id.flData_prefect:
                startActivityForResult(new Intent(DataActivity.this, PerfectActivity.class), 1031);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //本地数据库中保存的个人信息（如果有的话）
        userInfo = new UserInfo(DataActivity.this);
        user = userInfo.getUser();
        // For example, a name of "" shows the area and "Li" hides it with GONE, so it takes no
        // layout space.
        if (user.getName() == null || user.getName().equals("")) {
            flPerfect.setVisibility(View.VISIBLE);
        } else {
            flPerfect.setVisibility(View.GONE);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1031 with RESULT_OK and a "Perfect" extra equal to "successful" counts; the
        // same Intent is then forwarded as this activity's result before it finishes.
        if (requestCode == 1031 && resultCode == RESULT_OK) {
            if (data != null && data.getStringExtra("Perfect").equals("successful")) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }


}
