package com.soltefen.examples;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

/** The example's promotion screen, opened by a deep link such as myapp://promo/42?utm=mail: shows "PROMO 42". */
public class PromoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri link = getIntent().getData();
        TextView banner = new TextView(this);
        banner.setText("PROMO " + (link != null ? link.getLastPathSegment() : ""));
        setContentView(banner);
    }
}
