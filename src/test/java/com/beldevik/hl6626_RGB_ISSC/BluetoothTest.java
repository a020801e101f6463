/*
 * Drives the app's main screen under Robolectric to check the Bluetooth page and the handling of
 * the speaker's media buttons. Each test launches the app, opens the Bluetooth tab and taps views.
 * phone() takes the system's part by broadcasting adapter, discovery, bond and A2DP intents, then
 * idles the looper so the receivers run. Assertions read list rows through row(), the switch image
 * through switchImage(), the shadow adapter, and the shared state on Public and MusicPlayer. Setup
 * helpers such as bondedLamp() are called before launch(), so the device is already bonded when
 * the page first lists devices.
 */
package com.beldevik.hl6626_RGB_ISSC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldevik.adapter.DeviceListAdapter.DeviceEntry;
import com.beldevik.common.MusicPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Bluetooth page and the speaker's buttons. */
public class BluetoothTest extends AppTest {
    private ListView devices() {
        return (ListView) main.findViewById(R.id.deviceListView);
    }

    /**
     * Idles first so pending list updates are laid out before the row is read. getChildAt counts
     * visible children, so position only reaches rows that are on screen.
     */
    private String row(int position, int id) {
        idle();
        return ((TextView) devices().getChildAt(position).findViewById(id)).getText().toString();
    }

    private int switchImage() {
        // Compares images by the drawable resource the background was created from, so the on and
        // off states can be checked by id.
        return shadowOf(main.findViewById(R.id.btn_bt_switch).getBackground()).getCreatedFromResId();
    }

    /** What the phone's Bluetooth stack broadcasts. */
    private void phone(String action, String extra, int value, BluetoothDevice device) {
        // Every broadcast carries one int extra, and actions that need none pass an empty key and
        // 0. The device extra is added only when a device is given. The idle lets the receivers,
        // and the UI they update, run before the caller asserts.
        Intent intent = new Intent(action).putExtra(extra, value);
        if (device != null)
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        app.sendBroadcast(intent);
        idle();
    }

    @Test
    public void switchTurnsBluetoothOffAndOnAndOffEmptiesTheList() {
        bondedLamp();
        launch();
        showPage(R.id.btn_tab_bluetooth);
        assertEquals(R.drawable.btn_bt_switch_on, switchImage());
        tap(main.findViewById(R.id.btn_bt_search), 0.5f, 0.5f);
        assertEquals(1, devices().getAdapter().getCount());

        tap(main.findViewById(R.id.btn_bt_switch), 0.5f, 0.5f);
        assertFalse(adapter.isEnabled());
        phone(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF, null);
        assertEquals(R.drawable.btn_bt_switch_off, switchImage());
        assertEquals(0, devices().getAdapter().getCount());

        tap(main.findViewById(R.id.btn_bt_switch), 0.5f, 0.5f);
        assertTrue(adapter.isEnabled());
        phone(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON, null);
        assertEquals(R.drawable.btn_bt_switch_on, switchImage());
        phone(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON, null);
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void searchListsBondedThenFoundDevicesWhileTheProgressBarShows() {
        bondedLamp();
        launch();
        showPage(R.id.btn_tab_bluetooth);
        View search = main.findViewById(R.id.btn_bt_search);
        View progress = main.findViewById(R.id.progressBar);
        tap(search, 0.5f, 0.5f);
        assertFalse(search.isEnabled());
        assertTrue(adapter.isDiscovering());
        assertEquals("HL6626", row(0, R.id.deviceName));
        assertEquals(main.getString(R.string.notice_device_media_connected), row(0, R.id.deviceState));

        phone(BluetoothAdapter.ACTION_DISCOVERY_STARTED, "", 0, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        phone(BluetoothDevice.ACTION_FOUND, "", 0, found);
        phone(BluetoothDevice.ACTION_FOUND, "", 0, found);
        assertEquals(2, devices().getAdapter().getCount());
        assertEquals("66:77:88:99:AA:BB", row(1, R.id.deviceName));
        assertEquals(main.getString(R.string.notice_device_disconnected), row(1, R.id.deviceState));
        phone(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, "", 0, null);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertTrue(search.isEnabled());
    }

    @Test
    public void tappingANewDevicePairsItThenConnectsMediaThenData() throws Exception {
        launch();
        showPage(R.id.btn_tab_bluetooth);
        tap(main.findViewById(R.id.btn_bt_search), 0.5f, 0.5f);
        BluetoothDevice speaker = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(speaker).setName("HL6626");
        shadowOf(speaker).setCreatedBond(true);
        phone(BluetoothDevice.ACTION_FOUND, "", 0, speaker);

        // the row's states as the list shows them
        List<Integer> states = new ArrayList<>();
        // Records each distinct state of the first entry whenever the adapter reports a change. A
        // value equal to the last one recorded is skipped, so the expected list has no consecutive
        // repeats.
        devices().getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                int state = ((DeviceEntry) devices().getAdapter().getItem(0)).state;
                if (states.isEmpty() || states.get(states.size() - 1) != state)
                    states.add(state);
            }
        });
        tap(devices().getChildAt(0), 0.5f, 0.5f);
        idleFor(1000);
        phone(BluetoothDevice.ACTION_BOND_STATE_CHANGED, BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING, speaker);
        assertEquals(main.getString(R.string.notice_device_media_pairing), row(0, R.id.deviceState));
        phone(BluetoothDevice.ACTION_BOND_STATE_CHANGED, BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED, speaker);
        shadowOf(a2dp).addDevice(speaker, BluetoothProfile.STATE_CONNECTING);
        phone(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTING, speaker);
        assertEquals(main.getString(R.string.notice_device_media_connecting), row(0, R.id.deviceState));
        shadowOf(a2dp).addDevice(speaker, BluetoothProfile.STATE_CONNECTED);
        phone(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED, speaker);
        assertEquals(main.getString(R.string.notice_device_media_connected), row(0, R.id.deviceState));

        idleFor(500);
        // The data connection completes after the media link, so the test idles and then polls
        // until the row reads connected. The expected sequence is the entry's raw state field in
        // the order the observer saw it.
        waitFor(() -> row(0, R.id.deviceState).equals(main.getString(R.string.notice_device_connected)));
        assertEquals(Arrays.asList(88, 84, 85, 82, 81), states);
        assertEquals(Public.DEVICE_TYPE.ISSC_RGB, Public.device_type);
        assertEquals("HL6626", Public.mConnectedDeviceName);
    }

    @Test
    public void aFailedDataConnectionShowsCannotConnect() throws Exception {
        bondedLamp();
        launch();
        showPage(R.id.btn_tab_bluetooth);
        tap(main.findViewById(R.id.btn_bt_search), 0.5f, 0.5f);
        tap(devices().getChildAt(0), 0.5f, 0.5f);
        assertEquals(1, Public.mChatService.getState());
        // the phone's Bluetooth drops before the lamp's channel opens
        shadowOf(adapter).setEnabled(false);
        idleFor(1000);
        waitFor(() -> Public.mChatService.getState() == 1);
        idleFor(600);
        assertEquals(main.getString(R.string.notice_device_cannot_connect), row(0, R.id.deviceState));
    }

    @Test
    public void longPressOnAConnectedDeviceAsksAndOkDisconnects() throws Exception {
        launch();
        connectLamp();
        View device = devices().getChildAt(0);
        touch(device, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        idleFor(1000);
        touch(device, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialog_message_disconncect), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, Public.mChatService.getState());
        assertEquals(main.getString(R.string.notice_device_disconnected), row(0, R.id.deviceState));
    }

    @Test
    public void theLampDroppingTheLinkShowsItDisconnected() throws Exception {
        launch();
        connectLamp();
        // The service's private mSocket is read by reflection. Closing its shadow's input feeder
        // ends the stream the service reads from, and the row must then show disconnected.
        BluetoothSocket socket = ReflectionHelpers.getField(Public.mChatService, "mSocket");
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor(() -> Public.mChatService.getState() == 1);
        assertEquals(main.getString(R.string.notice_device_disconnected), row(0, R.id.deviceState));
    }

    private void press(int key) {
        // A full press is sent as two ACTION_MEDIA_BUTTON broadcasts, down then up. The idle lets
        // the receiver act before the caller checks the player.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, key)));
        idle();
    }

    @Test
    public void speakerButtonsChangeTheSong() {
        addThreeSongs();
        launch();
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(1, MusicPlayer.get_current_index());
        assertTrue(MusicPlayer.is_playing());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(MusicPlayer.is_playing());
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(MusicPlayer.is_playing());
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(2, MusicPlayer.get_current_index());
    }
}
