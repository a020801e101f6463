/*
 * Checks what the lamp receives from the light page of the main screen. lampOnLightPage() launches
 * the app, connects the lamp, shows the tab and reads once, so later reads of the returned stream
 * hold only bytes caused by the test's own touches. touchRing() and slide() turn angles and slider
 * values into tap coordinates, while frames() and tail() build and cut the byte sequences being
 * compared. ringPixel() renders the ring into a bitmap to check its colour.
 */
package com.beldevik.hl6626_RGB_ISSC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.beldevik.common.ColorPickerView;
import com.beldevik.common.Preferences;

import org.junit.Test;

import java.io.InputStream;
import java.util.Arrays;

/** The colour ring, the sliders and the modes, as the lamp receives them. */
public class LightTest extends AppTest {
    private ColorPickerView ring() {
        return (ColorPickerView) main.findViewById(R.id.color_picker);
    }

    /** Touches the ring at an angle: 0 right of the centre, 270 at the top. */
    private void touchRing(double degrees) {
        ColorPickerView ring = ring();
        // Example: at 0 degrees cos is 1 and sin is 0, so the touch lands R pixels right of the
        // centre, with fx = 0.5 + R/width and fy = 0.5. At 270 degrees sin is -1, so fy = 0.5 -
        // R/height, which is the top edge.
        float fx = (float) (0.5 + Math.cos(Math.toRadians(degrees)) * ring.get_R() / ring.getWidth());
        float fy = (float) (0.5 + Math.sin(Math.toRadians(degrees)) * ring.get_R() / ring.getHeight());
        touch(ring, MotionEvent.ACTION_DOWN, fx, fy);
        touch(ring, MotionEvent.ACTION_UP, fx, fy);
        idleFor(100);
    }

    /** A tap on the slider where it reads the given value. */
    private void slide(int id, int value) {
        SeekBar bar = (SeekBar) main.findViewById(id);
        // Only the track between the paddings maps to progress. Example: width 200, paddings 10
        // and max 100 give available 180, and value 50 gives x = (10 + 90) / 200 = 0.5. The assert
        // confirms the bar landed on the value.
        int available = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        tap(bar, (bar.getPaddingLeft() + available * value / (float) bar.getMax()) / bar.getWidth(), 0.5f);
        assertEquals(value, bar.getProgress());
        idleFor(100);
    }

    private static byte[] frames(int... bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            out[i] = (byte) bytes[i];
        return out;
    }

    private static byte[] tail(byte[] bytes, int n) {
        return Arrays.copyOfRange(bytes, bytes.length - n, bytes.length);
    }

    private int ringPixel() {
        ColorPickerView ring = ring();
        Bitmap bitmap = Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888);
        ring.draw(new Canvas(bitmap));
        // Samples the point R pixels left of the centre, which is the ring's edge at 180 degrees.
        return bitmap.getPixel(ring.getWidth() / 2 - ring.get_R(), ring.getHeight() / 2);
    }

    /** A connected lamp, the light page shown; returns what the lamp receives from now on. */
    private InputStream lampOnLightPage() throws Exception {
        launch();
        InputStream lamp = connectLamp();
        showPage(R.id.btn_tab_light);
        received(lamp);
        return lamp;
    }

    @Test
    public void ringSendsTheColourScaledByBrightness() throws Exception {
        InputStream lamp = lampOnLightPage();

        touchRing(0);
        // Each ring touch sends three four-byte frames. At full brightness the first frame's value
        // byte is 0x64 (100); after the brightness slider is set to 50, it is 0x31 (49).
        assertArrayEquals(frames(0x5A, 0x01, 0x64, 0, 0x5A, 0x05, 0, 0, 0x5A, 0x06, 0, 0), tail(received(lamp), 12));

        slide(R.id.seekbar_brightness, 50);
        // Discards the bytes the slider sent, so the next tail holds only the ring touch.
        received(lamp);
        touchRing(0);
        assertArrayEquals(frames(0x5A, 0x01, 0x31, 0, 0x5A, 0x05, 0, 0, 0x5A, 0x06, 0, 0), tail(received(lamp), 12));

        touchRing(270);
        byte[] top = tail(received(lamp), 12);
        // At the top of the ring, only the third frame's value byte is checked, and only for being
        // positive.
        assertEquals(0x06, top[9]);
        assertTrue(top[10] > 0);
    }

    @Test
    public void warmSliderSendsWhiteStoresItAndGreysTheRing() throws Exception {
        InputStream lamp = lampOnLightPage();
        int colour = ringPixel();
        assertNotEquals(Color.red(colour), Color.blue(colour));

        // The value 40 arrives as 0x28 and is stored under key_warm. The sampled ring pixel then
        // changes from coloured to grey, with equal red, green and blue.
        slide(R.id.seekbar_warm, 40);
        assertArrayEquals(frames(0x5A, 0x02, 0x28, 0), tail(received(lamp), 4));
        assertEquals(40, Preferences.getPreferences(main, "key_warm", 0));
        int grey = ringPixel();
        assertEquals(Color.red(grey), Color.green(grey));
        assertEquals(Color.red(grey), Color.blue(grey));
    }

    @Test
    public void eachModeButtonSendsItsModeAndIsHighlightedAlone() throws Exception {
        InputStream lamp = lampOnLightPage();
        int[] buttons = { R.id.btn_mode_bright, R.id.btn_mode_reading, R.id.btn_mode_warm, R.id.btn_mode_night };
        int[] images = { R.drawable.btn_mode_bright, R.drawable.btn_mode_reading, R.drawable.btn_mode_warm, R.drawable.btn_mode_night };
        int[] selected = { R.drawable.btn_mode_bright_select, R.drawable.btn_mode_reading_select,
                R.drawable.btn_mode_warm_select, R.drawable.btn_mode_night_select };
        // Each button sends its 1-based position as the value and stores it under key_mode. All
        // four backgrounds are checked after every tap, so only the tapped button may show its
        // select drawable.
        for (int m = 0; m < 4; m++) {
            tap(main.findViewById(buttons[m]), 0.5f, 0.5f);
            assertArrayEquals(frames(0x5A, 0x03, m + 1, 0), received(lamp));
            assertEquals(m + 1, Preferences.getPreferences(main, "key_mode", 0));
            for (int other = 0; other < 4; other++)
                assertEquals(other == m ? selected[other] : images[other],
                        shadowOf(main.findViewById(buttons[other]).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void nothingIsSentWithoutAConnectedLamp() throws Exception {
        InputStream lamp = lampOnLightPage();

        // Two routes lead to no connection: first the adapter turned off, then the adapter back on
        // with the chat service stopped. An available() of 0 means no byte reached the lamp after
        // the touches.
        shadowOf(adapter).setEnabled(false);
        touchRing(0);
        tap(main.findViewById(R.id.btn_mode_night), 0.5f, 0.5f);
        assertEquals(0, lamp.available());

        shadowOf(adapter).setEnabled(true);
        Public.mChatService.stop();
        touchRing(0);
        tap(main.findViewById(R.id.btn_mode_night), 0.5f, 0.5f);
        assertEquals(0, lamp.available());
    }
}
