/*
 * Drives the app's screens through Robolectric. It checks that the main screen's three tabs switch
 * a ViewPager and mark only the active tab, and that About's buttons dim or change colour while
 * pressed and open view intents. It also checks that the WeChat and About back buttons finish
 * their activities, that Config remembers the chosen radio button in a newly built instance, and
 * that back does not finish the main activity. Each test starts with launch() and reads views from
 * main. follow() turns the intent an activity just started into a built, set-up activity, so it
 * must come right after the tap that started it.
 */
package com.beldevik.hl6626_RGB_ISSC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The main screen's pages, About, the WeChat page and Config. */
public class ScreensTest extends AppTest {
    /**
     * These are parallel arrays indexed by pager page (0 music, 1 light, 2 bluetooth): TABS[i] is
     * the tab for page i, and IMAGES[i] and SELECTED[i] are its plain and selected backgrounds.
     */
    private static final int[] TABS = { R.id.btn_tab_music, R.id.btn_tab_light, R.id.btn_tab_bluetooth };
    private static final int[] IMAGES = { R.drawable.btn_tab_music, R.drawable.btn_tab_light, R.drawable.btn_tab_bluetooth };
    private static final int[] SELECTED = { R.drawable.btn_tab_music_select, R.drawable.btn_tab_light_select,
            R.drawable.btn_tab_bluetooth_select };

    /** The page shown, and only its tab with the selected image. */
    private void assertPage(int page) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(page, pager.getCurrentItem());
        // The scroll offset is checked as well as the current item, so page 2 on a 480-pixel-wide
        // pager must sit at scrollX 960.
        assertEquals(page * pager.getWidth(), pager.getScrollX());
        // All three tabs are checked, so a selected image left behind on an earlier tab also
        // fails; backgrounds are compared by the drawable resource they were created from.
        for (int tab = 0; tab < 3; tab++)
            assertEquals(tab == page ? SELECTED[tab] : IMAGES[tab],
                    shadowOf(main.findViewById(TABS[tab]).getBackground()).getCreatedFromResId());
    }

    /** Follows the intent the activity started, as the phone would. */
    private <T extends Activity> T follow(Activity from, Class<T> type) {
        // This takes the next queued started intent and checks its target before building, so a
        // wrong destination fails on the class name rather than on a cast.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from that same intent so its extras reach it; setup() creates,
        // starts and resumes it before idle() runs posted work.
        T next = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return next;
    }

    @Test
    public void tabsShowTheirPagesAndComingBackShowsTheLightPage() {
        launch();
        assertPage(1);
        // The order 0, 2, 1, 0 jumps across two pages in both directions and ends away from the
        // light page.
        for (int page : new int[] { 0, 2, 1, 0 }) {
            showPage(TABS[page]);
            assertPage(page);
        }
        // This runs the whole stop and restart lifecycle on the same instance; afterwards page 1
        // must show, even though page 0 was shown last.
        controller.pause().stop().restart().start().resume();
        frames(main);
        assertPage(1);
    }

    @Test
    public void logoOpensAboutWhoseButtonsOpenTheirPagesAndDimWhilePressed() {
        launch();
        tap(main.findViewById(R.id.btn_logo), 0.5f, 0.5f);
        AboutActivity about = follow(main, AboutActivity.class);

        int[] ids = { R.id.btn_weibo, R.id.btn_taobao };
        String[] urls = { "http://weibo.example/vendor", "http://shop.example/" };
        for (int i = 0; i < ids.length; i++) {
            ImageButton button = (ImageButton) about.findViewById(ids[i]);
            // The icon's alpha must be 80 while held and 255 after release; idle() lets the
            // click's work run before its intent is read.
            touch(button, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
            assertEquals(80, button.getDrawable().getAlpha());
            touch(button, MotionEvent.ACTION_UP, 0.5f, 0.5f);
            idle();
            assertEquals(255, button.getDrawable().getAlpha());
            // Each button must start one ACTION_VIEW intent carrying its own URL, since urls[i]
            // pairs with ids[i].
            Intent view = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
        // The website button shows a press by its text colour, red while down and black after
        // release, not by alpha.
        Button website = (Button) about.findViewById(R.id.btn_website);
        touch(website, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        assertEquals(Color.RED, website.getCurrentTextColor());
        touch(website, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        idle();
        assertEquals(Color.BLACK, website.getCurrentTextColor());
        assertEquals("http://www.vendor.example", shadowOf(about).getNextStartedActivity().getDataString());

        tap(about.findViewById(R.id.btn_weixin), 0.5f, 0.5f);
        WeixinActivity weixin = follow(about, WeixinActivity.class);
        tap(weixin.findViewById(R.id.btn_back), 0.5f, 0.5f);
        assertTrue(weixin.isFinishing());
        tap(about.findViewById(R.id.btn_back), 0.5f, 0.5f);
        assertTrue(about.isFinishing());
    }

    @Test
    public void configKeepsTheSavedChoice() {
        launch();
        // Saving radio_app and then radio_all means the second round fails if the first saved
        // value sticks.
        int[] choices = { R.id.radio_app, R.id.radio_all };
        for (int choice : choices) {
            tap(main.findViewById(R.id.btn_config), 0.5f, 0.5f);
            ConfigActivity config = follow(main, ConfigActivity.class);
            tap(config.findViewById(choice), 0.5f, 0.5f);
            tap(config.findViewById(R.id.btn_save_config), 0.5f, 0.5f);
            tap(config.findViewById(R.id.btn_back), 0.5f, 0.5f);
            assertTrue(config.isFinishing());

            tap(main.findViewById(R.id.btn_config), 0.5f, 0.5f);
            // A fresh instance built from the new intent can only show the choice if it was
            // stored, not merely left in the finished instance's views.
            ActivityController<ConfigActivity> again = Robolectric.buildActivity(ConfigActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup();
            assertTrue(((RadioButton) again.get().findViewById(choice)).isChecked());
            // Both radios are checked, so exactly one must be selected.
            assertEquals(choice == R.id.radio_app, ((RadioButton) again.get().findViewById(R.id.radio_app)).isChecked());
            assertEquals(choice == R.id.radio_all, ((RadioButton) again.get().findViewById(R.id.radio_all)).isChecked());
        }
    }

    @Test
    public void backKeySendsTheAppToTheBackgroundInsteadOfClosingIt() {
        launch();
        // A false isFinishing shows that back leaves the main activity alive instead of finishing
        // it.
        main.onBackPressed();
        idle();
        assertFalse(main.isFinishing());
    }
}
