/*
 * Static screen that inflates its layout, sets the header title and closes when the back arrow is
 * tapped. It contains no other logic.
 */
package com.ixnera.idai.pa.ui.my;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.ixnera.idai.pa.R;

/**
 * The WeChat row's screen: how to follow the app's WeChat account.
 */
public class ShapeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shape);
        ((TextView) findViewById(R.id.tvHead_Title)).setText("微信公众号");
        findViewById(R.id.ivHead_Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish returns to whichever screen started this one.
                finish();
            }
        });
    }
}
