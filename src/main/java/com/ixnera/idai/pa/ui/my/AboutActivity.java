/*
 * Sets the header title and back button, then reads versionName from the package manager and shows
 * it after the app name, prefixed with V.
 */
package com.ixnera.idai.pa.ui.my;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.ixnera.idai.pa.R;

/**
 * About screen: the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.tvHead_Title)).setText("关于我们");
        findViewById(R.id.ivHead_Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Starts empty, so a failed lookup still shows the app name followed by a bare V.
        String version = "";
        try {
            // Flag 0 asks for no extra package details, since only versionName is needed.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.tvAbout_version)).setText(getString(R.string.app_name) + " V" + version);
    }
}
