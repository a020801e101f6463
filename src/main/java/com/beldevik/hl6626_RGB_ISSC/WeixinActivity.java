/*
 * Shows the weixin layout in a title-less window; its only behaviour is the back button, which
 * finishes this activity.
 */
package com.beldevik.hl6626_RGB_ISSC;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Shows the vendor's WeChat image; back returns to About.
 */
public class WeixinActivity extends Activity {
    public Button btn_back;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.weixin);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // finish removes this activity from the back stack, so whichever screen started it
                // is shown again.
                finish();
            }
        });
    }
}
