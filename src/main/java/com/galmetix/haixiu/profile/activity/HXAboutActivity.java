/*
 * Shows the app version name from HXUtils.getVersionName and closes when the back button is
 * tapped.
 */
package com.galmetix.haixiu.profile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseAct;
import com.galmetix.sdk.util.HXUtils;

public class HXAboutActivity extends HXBaseAct {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_ly);
        TextView text = (TextView) findViewById(R.id.version_text);
        // The text is always the letter V followed directly by the version name, with no space
        // between them.
        text.setText("V" + HXUtils.getVersionName(getApplication()));

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
