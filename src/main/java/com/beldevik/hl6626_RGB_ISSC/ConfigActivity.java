/*
 * Lets the user choose between control by the app alone or by the app and the switch, stored as
 * one boolean preference under key_light_control. Save writes rb_app's checked state. onResume
 * reads the preference back into the radio buttons, so a choice left unsaved is undone when the
 * screen resumes.
 */
package com.beldevik.hl6626_RGB_ISSC;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

import com.beldevik.common.Preferences;

public class ConfigActivity extends Activity {
    public Button btn_back, btn_save_config;
    public RadioButton rb_app, rb_app_and_switch;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.config);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        btn_save_config = (Button) findViewById(R.id.btn_save_config);
        // rb_app is assigned further down, but this handler only reads it on a click, which can
        // only come after onCreate has finished.
        btn_save_config.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Preferences.setPreferences(ConfigActivity.this, "key_light_control", Boolean.valueOf(rb_app.isChecked()));
            }
        });

        rb_app = (RadioButton) findViewById(R.id.radio_app);
        rb_app_and_switch = (RadioButton) findViewById(R.id.radio_all);
        // Both click handlers set the two buttons explicitly so that exactly one stays checked.
        rb_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rb_app.setChecked(true);
                rb_app_and_switch.setChecked(false);
            }
        });
        rb_app_and_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rb_app.setChecked(false);
                rb_app_and_switch.setChecked(true);
            }
        });
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        // The value is parsed through toString, so a stored Boolean true or the string "true" both
        // mean app only. Null or any other value means app and switch.
        Object config = Preferences.getPreferences(this, "key_light_control", Boolean.valueOf(false));
        boolean always_control = config != null && Boolean.parseBoolean(config.toString());
        rb_app.setChecked(always_control);
        rb_app_and_switch.setChecked(!always_control);
    }
}
