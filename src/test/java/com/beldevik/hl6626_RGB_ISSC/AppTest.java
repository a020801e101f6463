/*
 * Each test's @Before builds a fresh phone: manifest permissions granted, Bluetooth enabled, a
 * shadow A2DP proxy and an emptied fake media store. Subclasses then add songs, call launch, and
 * drive MainActivity only through touches dispatched to its window, advancing the main looper's
 * clock with idle, idleFor and frames. Work on the app's own threads, such as the chat service's
 * connection, is awaited in real time by waitFor, and connectLamp chains these steps to return the
 * stream of bytes the app writes to the lamp.
 */
package com.beldevik.hl6626_RGB_ISSC;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Audio.Media;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The phone the tests run the app on: install-time permissions granted, Bluetooth on with an
 * A2DP profile, a media store, and songs the media player knows.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;
    protected BluetoothAdapter adapter;
    protected BluetoothA2dp a2dp;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void setUpPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so the app's permission checks pass
        // without a dialog.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        // BluetoothA2dpService's getProfileProxy call receives this object, so A2DP state comes
        // from what a test adds to it.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        // rows is static, so it is cleared here to keep one test's songs out of the next.
        MediaStoreProvider.rows.clear();
        // Registered under the media store's authority, so the app's queries of MediaStore audio
        // URIs reach MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** A song in the media store, its file in the test's folder; the player knows it. */
    protected String addSong(int id, String title, String artist, String mime, int duration_ms) {
        String path = new File(folder.getRoot(), title + ".mp3").getPath();
        Map<String, Object> row = new HashMap<>();
        row.put(Media._ID, id);
        row.put(Media.DISPLAY_NAME, title + ".mp3");
        row.put(Media.TITLE, title);
        row.put(Media.DURATION, String.valueOf(duration_ms));
        row.put(Media.ARTIST, artist);
        row.put(Media.ALBUM, "Album");
        row.put(Media.MIME_TYPE, mime);
        row.put(Media.DATA, path);
        row.put(Media.ALBUM_ID, "1");
        row.put(Media.IS_MUSIC, "1");
        MediaStoreProvider.rows.add(row);
        // Registers the duration for this path so the shadow player can prepare it; the 0 is its
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration_ms, 0));
        return path;
    }

    protected void addThreeSongs() {
        addSong(1, "One", "Ann", "audio/mpeg", 60000);
        addSong(2, "Two", "Bob", "audio/x-ms-wma", 90000);
        addSong(3, "Three", "Cid", "audio/mpeg", 120000);
        addSong(4, "Four", "Dee", "audio/ogg", 30000);
    }

    protected MainActivity launch() {
        // setup runs create, start and resume and makes the window visible, so views have sizes
        // when tests touch them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        return main;
    }

    protected void showPage(int tab) {
        // Half the width and height is the tab's centre; frames then lets the pager's scroll to
        // the page finish.
        tap(main.findViewById(tab), 0.5f, 0.5f);
        frames(main);
    }

    /** A lamp the phone has bonded and whose speaker is up, for the data channel to reach. */
    protected BluetoothDevice bondedLamp() {
        BluetoothDevice lamp = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(lamp).setName("HL6626");
        shadowOf(lamp).setBondState(BluetoothDevice.BOND_BONDED);
        // Also listed among the adapter's bonded devices, so code asking the adapter for bonded
        // devices gets the lamp.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(lamp)));
        // The shared proxy reports it A2DP-connected, so is_a2dp_connected is true once
        // BluetoothA2dpService is started on it.
        shadowOf(a2dp).addDevice(lamp, BluetoothProfile.STATE_CONNECTED);
        return lamp;
    }

    /** Connects the lamp from the Bluetooth page; returns what the lamp receives. */
    protected InputStream connectLamp() throws Exception {
        bondedLamp();
        showPage(R.id.btn_tab_bluetooth);
        tap(main.findViewById(R.id.btn_bt_search), 0.5f, 0.5f);
        tap(((ListView) main.findViewById(R.id.deviceListView)).getChildAt(0), 0.5f, 0.5f);
        idleFor(1000);
        // The socket connects on the chat service's own thread, so this waits in real time; state
        // 3 is set only after mSocket is stored, which lets the next line read the field.
        waitFor(() -> Public.mChatService.getState() == 3);
        BluetoothSocket socket = ReflectionHelpers.getField(Public.mChatService, "mSocket");
        // The sink is an input stream fed with everything the app writes to the socket's output
        // stream.
        return shadowOf(socket).getOutputStreamSink();
    }

    protected static byte[] received(InputStream lamp) throws Exception {
        // Reads only what has arrived so far; with nothing waiting, the array is empty and read
        // returns at once.
        byte[] bytes = new byte[lamp.available()];
        lamp.read(bytes);
        return bytes;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the phone's clock run on by ms, running what falls due. */
    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Waits, in real time, for the player's update thread to bring the screen to a state. */
    protected static void waitFor(Callable<Boolean> state) throws Exception {
        // At most 200 tries 30 ms apart, about six seconds; each try first runs the main looper,
        // so messages posted by other threads are handled before the check.
        for (int i = 0; i < 200; i++) {
            idle();
            if (state.call())
                return;
            Thread.sleep(30);
        }
        fail("screen never reached the expected state");
    }

    /** A finger on the screen at a fraction of the view's width and height, as the window gets it. */
    protected static void touch(View view, int action, float fx, float fy) {
        // The view's context must be the activity, since the event is dispatched through a cast to
        // it.
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        long now = SystemClock.uptimeMillis();
        // Uses screen coordinates because the event goes through the activity's window: a view at
        // (100, 200) sized 80 by 40, touched at 0.5, 0.5, gets (140, 220).
        MotionEvent event = MotionEvent.obtain(now, now, action, pos[0] + view.getWidth() * fx, pos[1] + view.getHeight() * fy, 0);
        ((android.app.Activity) view.getContext()).dispatchTouchEvent(event);
        event.recycle();
    }

    /** The phone's screen frames for a second: page scrolls run as they are drawn. */
    protected static void frames(android.app.Activity activity) {
        // Needs a laid-out window, since a decor of zero width or height makes createBitmap throw.
        View decor = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms advance the clock by 960 ms; drawing each frame lets animations that
        // advance while drawing, such as the pager's scroll, move on.
        for (int i = 0; i < 60; i++) {
            idleFor(16);
            decor.draw(canvas);
        }
    }

    protected static void tap(View view, float fx, float fy) {
        touch(view, MotionEvent.ACTION_DOWN, fx, fy);
        touch(view, MotionEvent.ACTION_UP, fx, fy);
        // Gives posted click handlers and tap timeouts 300 ms of clock to run.
        idleFor(300);
    }
}
