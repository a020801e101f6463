/*
 * Shows an about screen. The back button closes it, btn_weixin opens WeixinActivity, and the other
 * three buttons pass a fixed URL to open_url. onCreate binds every view and listener once. The two
 * touch listeners add press feedback (a dimmed image or red text) alongside the click listeners,
 * and they return false so the click still fires.
 */
package com.beldevik.hl6626_RGB_ISSC;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

public class AboutActivity extends Activity {
    public Button btn_back;
    public ImageButton btn_weixin, btn_weibo, btn_taobao;
    public Button btn_website;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, because Android rejects
        // window features requested after content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_weixin = (ImageButton) findViewById(R.id.btn_weixin);
        btn_weibo = (ImageButton) findViewById(R.id.btn_weibo);
        btn_taobao = (ImageButton) findViewById(R.id.btn_taobao);
        btn_website = (Button) findViewById(R.id.btn_website);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        btn_weixin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this,
                        WeixinActivity.class);
                startActivity(intent);
            }
        });
        btn_weibo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                open_url("http://weibo.example/vendor");
            }
        });
        btn_taobao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                open_url("http://shop.example/");
            }
        });
        btn_website.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                open_url("http://www.vendor.example");
            }
        });

        // Touch listeners run before click handling, so the press feedback appears at once while
        // onClick still runs on release.
        btn_weixin.setOnTouchListener(touch);
        btn_weibo.setOnTouchListener(touch);
        btn_taobao.setOnTouchListener(touch);
        btn_website.setOnTouchListener(touch_url);
    }

    /**
     * Dims an ImageButton's drawable to alpha 80 of 255 on press and restores full opacity on
     * release or cancel. Moves leave the current alpha alone. The view is looked up again by its
     * id, so every id using this listener must resolve to an ImageButton in this layout or the
     * cast fails.
     */
    public View.OnTouchListener touch = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            ImageButton btn = (ImageButton)findViewById(v.getId());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    btn.getDrawable().setAlpha(80);
                    btn.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    btn.getDrawable().setAlpha(255);
                    btn.invalidate();
                    break;
            }
            return false;
        }
    };
    /**
     * Follows the same pattern for the text button: red text while pressed, black after release or
     * cancel. Any other text colour set in the layout is replaced by black after the first touch.
     */
    public View.OnTouchListener touch_url = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            Button btn = (Button)findViewById(v.getId());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    btn.setTextColor(Color.RED);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    btn.setTextColor(Color.BLACK);
                    break;
            }
            return false;
        }
    };

    /**
     * Builds an implicit view intent so the system picks a handler for the URL. If none is
     * installed, startActivity throws ActivityNotFoundException, and nothing here catches it.
     */
    public void open_url(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }


    /**
     * The lifecycle overrides only delegate to Activity, and this screen holds nothing that needs
     * saving or releasing.
     */
    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
