/*
 * Holds app-wide static state and helpers shared across screens. These cover the device type, the
 * Bluetooth chat and A2DP service instances, message and command constants, database names, and
 * utilities for dialogs, toasts, time strings, file checks, hit testing and geometry. send_data
 * gates outgoing bytes. It writes only when Bluetooth is on, device_type is ISSC_RGB and
 * mChatService exists in state 3, so those fields must be set before any send can succeed.
 */
package com.beldevik.hl6626_RGB_ISSC;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.beldevik.common.BluetoothA2dpService;
import com.beldevik.common.BluetoothChatService;
import com.beldevik.common.DbHelper;
import com.beldevik.common.MyPoint;

import java.io.File;
import java.util.Calendar;

public class Public {
    public static final String SPLITER = "~#9d+A<%&(-";
    public static DEVICE_TYPE device_type;
    public static String device_connection_was_lost;
    public static String unable_to_connect_device;
    public static boolean b_force_close = false, b_force_quit = false;

    //bluetooth
    public static BluetoothChatService mChatService = null;
    public static BluetoothA2dpService mA2dpService = null;
    public static BluetoothDevice mBluetoothDevice;
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_CONNECT_FAILED = 6;//连接失败的消息
    public static final int MESSAGE_CONNECT_LOST = 7;//连接断开的消息
    public static final int MESSAGE_CONNECTING = 8;//正在连接
    // Name of the connected device
    public static String mConnectedDeviceName = null;
    public static final String BROADCAST_BLUETOOTH_OPENED = "BROADCAST_BLUETOOTH_OPENED";

    /**
     * Command and mode byte codes. send_data transmits whatever buffer it is given, so callers
     * combine these into a message themselves.
     */
    public static final byte CMD_HEADER = 0x5A;
    public static final byte CMD_R = 0x01;
    public static final byte CMD_WHITE = 0x02;
    public static final byte CMD_MODE = 0x03;
    public static final byte CMD_G = 0x05;
    public static final byte CMD_B = 0x06;
    public static final  byte MODE_BRIGHT = 0x01;
    public static final  byte MODE_READING = 0x02;
    public static final  byte MODE_WARM = 0x03;
    public static final  byte MODE_NIGHT = 0x04;

    public enum DEVICE_TYPE {
        ACTIONS_TWO, ACTIONS_RGB, ISSC_RGB
    }

    public enum PLAYLIST_TYPE {
        playlist_default, playlist_favorites
    }

    public static DbHelper db;
    public static final String db_name = "hl6626_RGB_db";
    public static final String table_music_list = "table_favorite";
    public static final String music_column_song_id = "song_id";

    /**
     * Both dialogs cannot be dismissed by back or an outside touch, and they close only through
     * OK. They differ only in icon, and the context must be able to show a dialog, such as an
     * Activity.
     */
    public static void ShowAlert(String title, String msg, Context context) {
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        dialog_builder.show();
    }

    public static void ShowInfo(String title, String msg, Context context) {
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        dialog_builder.show();
    }

    public static Toast toast_msg;

    /**
     * Keeping the last toast in a static field lets a new message cancel the previous one instead
     * of queueing behind it. Halving the default offsets pulls it closer to the bottom centre.
     */
    public static void ShowToast(Context context, String info) {
        if (toast_msg != null)
            toast_msg.cancel();
        toast_msg = Toast.makeText(context, info, Toast.LENGTH_SHORT);
        toast_msg.setGravity(Gravity.BOTTOM | Gravity.CENTER,
                toast_msg.getXOffset() / 2, toast_msg.getYOffset() / 2);
        toast_msg.show();
    }

    public static String get_date_time() {
        Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH) + 1;// 0-11
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        int mSecond = c.get(Calendar.SECOND);
        // Every field is zero-padded, so for four-digit years the result is always 19 characters
        // and sorts in time order.
        String date = String.format("%04d-%02d-%02d %02d:%02d:%02d", mYear, mMonth,
                mDay, mHour, mMinute, mSecond);
        return date;
    }

    public static String get_date_time_for_filename() {
        Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH) + 1;// 0-11
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        int mSecond = c.get(Calendar.SECOND);
        // Uses the same fields as get_date_time, with an underscore and dots instead of a space
        // and colons, because some file systems reject colons in names.
        String date = String.format("%04d-%02d-%02d_%02d.%02d.%02d", mYear, mMonth,
                mDay, mHour, mMinute, mSecond);
        return date;
    }

    public static long get_time_ms() {
        return System.currentTimeMillis();
    }

    public static long get_1970_s() {
        return System.currentTimeMillis() / 1000;
    }

    public static long get_1970_ms() {
        return System.currentTimeMillis();
    }

    // below 100 minutes returns mm:ss, otherwise unpadded minutes and ss
    public static String format_mm_ss(int time) {
        // Example: 125 s gives 2 and 5, printed as 02:05, and 6005 s gives 100 and 5, printed as
        // 100:05.
        int min = time / 60;
        int sec = time % 60;
        if (min < 100)
            return String.format("%02d:%02d", min, sec);
        else
            return String.format("%d:%02d", min, sec);
    }

    /**
     * A null name or a security refusal throws inside the try and is reported as false. False
     * therefore means either absent or not checkable.
     */
    public static boolean file_is_exists(String filename) {
        boolean result = false;
        try {
            File f = new File(filename);
            if (f.exists())
                result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * An interrupt ends the sleep early and the exception is only printed. Throwing it clears the
     * thread's interrupted flag, so callers cannot tell the sleep was cut short.
     */
    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only means the buffer was handed to write, not that it was delivered. Any failed
     * condition skips the write and returns false.
     */
    public static boolean send_data(byte[] buf) {
        boolean result = false;
        // state 3: connected
        if (BluetoothAdapter.getDefaultAdapter().isEnabled() && Public.device_type == DEVICE_TYPE.ISSC_RGB
                && Public.mChatService != null && Public.mChatService.getState() == 3) {
            Public.mChatService.write(buf);
            result = true;
        }
        return result;
    }

    /**
     * Rect.contains includes the left and top edges but excludes the right and bottom ones. For a
     * view at screen x 0 with width 100, x = 100 is therefore outside.
     */
    public static boolean on_control(View v, int x, int y) {
        boolean result = false;
        if (v != null) {
            Rect rect = new Rect();
            int[] pos = new int[2];
            v.getLocationOnScreen(pos);
            rect.left = pos[0];
            rect.top = pos[1];
            rect.right = rect.left + v.getWidth();
            rect.bottom = rect.top + v.getHeight();
            if (rect.contains(x, y))
                result = true;
        }
        return result;
    }

    /**
     * Euclidean distance, for example (0,0) to (3,4) gives sqrt(9 + 16) = 5.
     */
    public static double dist(double p1x, double p1y, double p2x, double p2y) {
        double dist;
        dist = Math.pow((p1x - p2x), 2) + Math.pow((p1y - p2y), 2);
        dist = Math.sqrt(dist);
        return dist;
    }

    /**
     * Finds where the line through s and e crosses the circle of radius r centred on s, and
     * returns the crossing nearer e. It substitutes y = kx + b into the circle equation and solves
     * Ax² + Bx + C = 0. The discriminant reduces to 4Ar², so it is never negative. Example: s =
     * (0,0), e = (10,0), r = 5 gives A = 1, B = 0, C = -25 and roots -5 and 5. The result is
     * (5,0).
     */
    public static MyPoint GetPT(double sx, double sy, double ex, double ey, double r) {
        MyPoint ap = new MyPoint();
        double x1, y1;
        double x2, y2;
        // Equal x values would make the slope divide by zero. A vertical line therefore takes the
        // points r above and below s, and this branch also covers s equal to e.
        if (sx == ex) {
            x1 = x2 = sx;
            y1 = sy + r;
            y2 = sy - r;
        } else {
            double k = (sy - ey) / (sx - ex);
            double b = sy - k * sx;
            double A = k * k + 1;
            double B = 2 * b * k - 2 * sy * k - 2 * sx;
            double C = sx * sx + (b - sy) * (b - sy) - r * r;
            x1 = (-1 * B - Math.sqrt(B * B - 4 * A * C)) / A / 2.0;
            x2 = (-1 * B + Math.sqrt(B * B - 4 * A * C)) / A / 2.0;
            y1 = k * x1 + b;
            y2 = k * x2 + b;
        }
        double xx, yy;
        // Compares squared distances to e, which avoids sqrt. On a tie the first point is kept.
        if ((x1 - ex) * (x1 - ex) + (y1 - ey) * (y1 - ey) > (x2 - ex) * (x2 - ex) + (y2 - ey) * (y2 - ey)) {
            xx = x2;
            yy = y2;
        } else {
            xx = x1;
            yy = y1;
        }
        ap.x = xx;
        ap.y = yy;
        return ap;
    }
}
