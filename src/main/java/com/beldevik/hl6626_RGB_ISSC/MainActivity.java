/*
 * Runs a three-page screen (music, light, Bluetooth) over a ViewPager whose tab buttons and
 * page-change listener keep each other in step. On the light page, color-picker and slider input
 * is scaled and packed into 4-byte frames handed to Public.send_data, and last_send_time throttles
 * both sliders through one shared timestamp. On the music page, MusicPlayer status broadcasts
 * update the labels and seek bar, while buttons, seeking and the volume bar are forwarded to
 * MusicPlayer or AudioManager. On the Bluetooth page, discovered and bonded devices are kept in
 * mDeviceEntries, and mHandler turns messages from the chat and A2DP services into per-entry state
 * codes. Receivers are registered in onCreate and released in onDestroy, while onResume
 * re-requests audio focus on every return.
 */
package com.beldevik.hl6626_RGB_ISSC;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldevik.adapter.DeviceListAdapter;
import com.beldevik.adapter.DeviceListAdapter.DeviceEntry;
import com.beldevik.adapter.FavoritesListAdapter;
import com.beldevik.adapter.MainPagerAdapter;
import com.beldevik.adapter.MusicListAdapter;
import com.beldevik.common.BluetoothA2dpService;
import com.beldevik.common.BluetoothChatService;
import com.beldevik.common.ColorPickerView;
import com.beldevik.common.DbHelper;
import com.beldevik.common.MusicLibrary;
import com.beldevik.common.MusicPlayer;
import com.beldevik.common.MyPoint;
import com.beldevik.common.Preferences;
import com.beldevik.common.Utils;
import com.beldevik.common.VerticalSeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Implements the audio-focus listener so the activity itself can be passed to requestAudioFocus
 * and abandonAudioFocus.
 */
public class MainActivity extends Activity implements AudioManager.OnAudioFocusChangeListener {
	public final boolean DEBUG = false;
	/**
	 * Minimum gap in milliseconds between frames sent from the brightness or white slider's
	 * onProgressChanged. Moves arriving sooner are dropped, but onStopTrackingTouch always sends
	 * the final value.
	 */
	private final long TIME_SPACE = 30;
	/**
	 * Upper bound for mConnectRetryTimes in retry().
	 */
	private static final int MAX_RETRY_TIMES = 5;
	private static final int REQUEST_BLUETOOTH_ON = 100;
	private BluetoothAdapter mBluetoothAdapter=null;
	private boolean mForeground = false;

	private Context mContext;

	/**
	 * True while the user drags the music seek bar, so that status broadcasts do not move the
	 * thumb under the finger.
	 */
	private boolean b_progress_draging;
	private boolean b_volume_draging;
	/**
	 * Mute toggle state. While it is true the volume bar is disabled and the music stream is held
	 * at 0, but the bar keeps its progress so unmuting can restore it.
	 */
	private boolean b_mute;
	/**
	 * Records whether starting a seek drag paused playback, so that ending the drag resumes
	 * playback only in that case.
	 */
	private boolean b_music_paused;

	/**
	 * One timestamp shared by both light sliders, so a send from either slider also delays the
	 * other by TIME_SPACE.
	 */
	private long last_send_time;

	private boolean b_rgb_color;
	/**
	 * Brightness last set by the user, kept apart from the slider so it survives the slider being
	 * zeroed when the white slider is dragged. The color picker restores it at the start of each
	 * gesture.
	 */
	private int last_brightness;
	/**
	 * Unscaled color last picked. The brightness slider multiplies its channels by progress/max
	 * before sending, and it is 0 until the picker first reports a color.
	 */
	private int last_rgb_color;

	private ViewPager view_pager;
	MainPagerAdapter page_adapter;
	private Button btn_tab_music, btn_tab_light, btn_tab_bluetooth;

	private ImageButton btn_title, btn_product_logo;
	private TextView lbl_connect_info, lbl_product_name;
	private Button btn_connect;

	private Button btn_mode_bright, btn_mode_reading, btn_mode_warm, btn_mode_night;
	private LinearLayout layout_light;
	/**
	 * Height of layout_light read from its layout params near the end of onCreate.
	 */
	private int layout_light_height;
	private RelativeLayout layout_rgb;
	private SeekBar seekbar_brightness, seekbar_white;
	private ColorPickerView color_picker;

	private Handler m_handler;
	private MusicListAdapter music_list_adapter; 
	private FavoritesListAdapter favorites_list_adapter;
	private ListView list_music;

	private TextView lbl_playlist_name, lbl_song_title, lbl_artist, lbl_lyrics, lbl_elapsed_time, lbl_total_time;
	private SeekBar seekbar_music_progress;

	private ImageButton btn_mute;
	private SeekBar seekbar_volume;

	private Button btn_play, btn_next, btn_open_music;

	private AudioManager mAudioManager;
	private ComponentName mBluetoothBoxControl;
	private AlertDialog mUSBPlugDialog;
	private GestureDetector mGestureDetector;

	private static final int[] mDialogRes = new int[] {
		R.array.array_dialog_normal, 0, 0, 0, 0, R.array.array_dialog_usbinsert, 0
	};

	/**
	 * Consecutive-attempt counter kept by retry(). It wraps back to 0 once MAX_RETRY_TIMES is
	 * reached.
	 */
	private int mConnectRetryTimes;
	public int mEQMode = 0;
	private ListView mDeviceListView;
	/**
	 * Backing list shared with mDeviceAdapter, which is built on this same list. Entries are
	 * matched by address through findEntry, and every change is followed by notifyDataSetChanged.
	 */
	private List<DeviceEntry> mDeviceEntries;
	private DeviceListAdapter mDeviceAdapter;
	/**
	 * Set and cleared by mReceiver on discovery start and finish. While it is true, initEntry
	 * keeps the existing entries instead of clearing them.
	 */
	private boolean mDiscoveryStarted;

	private View mEQDialogView;
	private View mEqSettingLayout;
	private ProgressBar mSearchProgressBar;
	private String[] mEqTypes;
	private Spinner mEqTypeSpinner;
	private VerticalSeekBar[] mEqSeekBar;
	private List<int[]> mEqBandLevel = new ArrayList<int[]>();

	private boolean isStopEQTrackingTouch=false;
	private Button btn_bt_search;
	private Button btn_bt_switch;

	private void stopMusicPlayer() {

	}

	/**
	 * Runs on every onResume. It requests permanent focus for the music stream and only logs a
	 * refusal. It then registers BluetoothBoxControl as the media-button receiver. It depends on
	 * mAudioManager, which avrcpSetup assigns in onCreate.
	 */
	private void stopBackgroundMusic() {

		int focus = mAudioManager.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		if (focus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			Log.e("", "Audio focus request failed!");
		}

		// Builds the component from this package and the BluetoothBoxControl class, so that
		// hardware media-button events are routed to that receiver. releaseReceiver needs this
		// field to unregister it.
		mBluetoothBoxControl = new ComponentName(getPackageName(),
				BluetoothBoxControl.class.getName());
		mAudioManager.registerMediaButtonEventReceiver(mBluetoothBoxControl);

	}

	private void setBluzDeviceDisconnected() {
		Log.e("", "setBluzDeviceDisconnected");
		stopMusicPlayer();
		toggleGlobalInfo(false);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Every kind of focus loss, including the transient one that allows ducking, force-pauses
		// playback. Regaining focus only logs, so playback is never resumed automatically here.
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			Log.e("", "AudioFocus: received AUDIOFOCUS_GAIN");
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			Log.e("", "AudioFocus: received AUDIOFOCUS_LOSS");
			MusicPlayer.force_pause();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			Log.e("", "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
			MusicPlayer.force_pause();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			Log.e("", "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
			MusicPlayer.force_pause();
			break;
		default:
			Log.e("", "Unknown audio focus change code");
		}
	}

	private void toggleGlobalInfo(boolean turnOn) {
	}

	private void releaseAll() {
		releaseReceiver();
	}

	/**
	 * Reverses avrcpSetup and stopBackgroundMusic. mBluetoothBoxControl is set only by
	 * stopBackgroundMusic, and unregisterReceiver throws IllegalArgumentException if
	 * mIntentReceiver is not registered.
	 */
	private void releaseReceiver() {
		mAudioManager.abandonAudioFocus(this);
		mAudioManager.unregisterMediaButtonEventReceiver(mBluetoothBoxControl);
		unregisterReceiver(mIntentReceiver);
	}

	/**
	 * Shown from onCreate when there is no default Bluetooth adapter. It cannot be cancelled, and
	 * its only button ends the whole process with System.exit(0).
	 */
	private void showNotSupportedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.dialog_title_warning);
		builder.setMessage(R.string.notice_bluetooth_not_supported);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				System.exit(0);
			}
		});

		builder.create().show();
	}

	/**
	 * Assigns mAudioManager, which stopBackgroundMusic and releaseReceiver later use, and
	 * registers mIntentReceiver for remote commands, player status and the Bluetooth-opened
	 * broadcast.
	 */
	private void avrcpSetup() {
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		final IntentFilter commandFilter = new IntentFilter();
		// Broadcasts with these actions are expected to carry a "command" string extra, which
		// mIntentReceiver reads.
		commandFilter.addAction("com.bluetooth.music.musicservicecommand");
		commandFilter.addAction("com.bluetooth.music.togglepause");
		commandFilter.addAction("com.bluetooth.music.pause");
		commandFilter.addAction("com.bluetooth.music.next");
		commandFilter.addAction("com.bluetooth.music.previous");
		commandFilter.addAction(MusicPlayer.BROADCAST_UPDATE_MUSIC_INFO_jess_RGB);
		commandFilter.addAction(Public.BROADCAST_BLUETOOTH_OPENED);

		registerReceiver(mIntentReceiver, commandFilter);

	}

	/**
	 * Receives both MusicPlayer's periodic status and remote play/next/previous commands, and
	 * tells them apart by action.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (MusicPlayer.BROADCAST_UPDATE_MUSIC_INFO_jess_RGB.equals(action)) {
				int id = intent.getIntExtra(MusicPlayer.DATA_ID, 0);

				// Moves the highlight in whichever adapter matches the active playlist. It acts
				// only when the id changed, so the list is not scrolled back to the current song
				// on every status tick.
				if (MusicLibrary.playlist == Public.PLAYLIST_TYPE.playlist_default) {
					if (music_list_adapter.current_position != id) {
						music_list_adapter.current_position = id;
						music_list_adapter.notifyDataSetInvalidated();
						list_music.setSelection(id);
					}
				} else {
					if (favorites_list_adapter.current_position != id) {
						favorites_list_adapter.current_position = id;
						favorites_list_adapter.notifyDataSetInvalidated();
						list_music.setSelection(id);
					}
				}

				lbl_song_title.setText(intent.getStringExtra(MusicPlayer.DATA_TITLE));

				int elapsed_time = intent.getIntExtra(MusicPlayer.DATA_ELAPSED_TIME, 0);
				int total_time = intent.getIntExtra(MusicPlayer.DATA_TOTAL_TIME, 0);
				// Totals above 48 minutes (2,880,000 ms) are shown as 0, and elapsed is clamped to
				// the total. For example, total 3,000,000 becomes 0, so elapsed also becomes 0 and
				// both labels show zero.
				if (total_time > 48 * 60 * 1000) total_time = 0;
				if (elapsed_time > total_time) elapsed_time = total_time;
				// The extras are in milliseconds, while format_mm_ss receives whole seconds.
				lbl_elapsed_time.setText(Public.format_mm_ss(elapsed_time/1000));
				lbl_total_time.setText(Public.format_mm_ss(total_time/1000));
				// The seek bar works in milliseconds, with max equal to the total. It is left
				// alone while the user is dragging it.
				if (b_progress_draging == false) {
					seekbar_music_progress.setMax(total_time);
					seekbar_music_progress.setProgress(elapsed_time);
				}

				String lyrics = intent.getStringExtra(MusicPlayer.DATA_LYRICS);
				// The lyrics label is replaced only when the text differs, ignoring case.
				if (lbl_lyrics.getText().toString().equalsIgnoreCase(lyrics) == false) {
					lbl_lyrics.setText(lyrics);
				}

				boolean b_playing = intent.getBooleanExtra(MusicPlayer.DATA_PLAYING, false);
				if (b_playing) {
					btn_play.setBackgroundResource(R.drawable.btn_pause);
				} else {
					btn_play.setBackgroundResource(R.drawable.btn_play);
				}

				boolean b_started = intent.getBooleanExtra(MusicPlayer.DATA_STARTED, false);
				// Seeking is possible only after the player reports that playback has started.
				seekbar_music_progress.setEnabled(b_started);
			} else if (!Public.BROADCAST_BLUETOOTH_OPENED.equalsIgnoreCase(action)) {
				String cmd = intent.getStringExtra("command");
				Log.e("", "CMD=" + cmd);

				if (cmd.equals("next"))
					MusicPlayer.next();
				else if (cmd.equals("pre"))
					MusicPlayer.prev();
				else if (cmd.equals("play") || cmd.equals("pause") || cmd.equals("play-pause"))
					MusicPlayer.play_pause();
			}
		}
	};

	/**
	 * Steps run in dependency order. Views are looked up before listeners that touch them; the
	 * device list and adapter exist before the receivers that fill them; and both services get
	 * mHandler, which already exists as a field initializer.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mContext = this;

		b_progress_draging = false;
		b_volume_draging = false;
		b_mute = false;

		last_send_time = 0;

		m_handler = new Handler();

		// Cleared at start. onResume finishes the activity whenever this flag has been set.
		Public.b_force_quit = false;

		b_rgb_color = true;

		// Copies localized strings into Public's static fields for code that has no Context.
		Public.unable_to_connect_device = getString(R.string.unable_to_connect_device);
		Public.device_connection_was_lost = getString(R.string.device_connection_was_lost);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		view_pager = (ViewPager)findViewById(R.id.pager);
		page_adapter = new MainPagerAdapter();
		view_pager.setAdapter(page_adapter);
		// Starts on the music page, although onResume switches to the light page every time the
		// activity resumes.
		view_pager.setCurrentItem(0, true);

		btn_tab_music = (Button)findViewById(R.id.btn_tab_music);
		btn_tab_light = (Button)findViewById(R.id.btn_tab_light);
		btn_tab_bluetooth = (Button)findViewById(R.id.btn_tab_bluetooth);

		btn_tab_music.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view_pager.setCurrentItem(0, true);
			}
		});
		
		btn_tab_light.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view_pager.setCurrentItem(1, true);
			}
		});

		btn_tab_bluetooth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view_pager.setCurrentItem(2, true);
			}
		});
		
		view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageSelected(int position) {
				// Highlights only the selected tab. Showing the Bluetooth page also syncs the
				// switch image, and empties the device list when the adapter is off.
				if (position == 0) {
					btn_tab_music.setBackgroundResource(R.drawable.btn_tab_music_select);
					btn_tab_light.setBackgroundResource(R.drawable.btn_tab_light);
					btn_tab_bluetooth.setBackgroundResource(R.drawable.btn_tab_bluetooth);
				} else if (position == 1) {
					btn_tab_music.setBackgroundResource(R.drawable.btn_tab_music);
					btn_tab_light.setBackgroundResource(R.drawable.btn_tab_light_select);
					btn_tab_bluetooth.setBackgroundResource(R.drawable.btn_tab_bluetooth);					
				} else if (position == 2) {
					btn_tab_music.setBackgroundResource(R.drawable.btn_tab_music);
					btn_tab_light.setBackgroundResource(R.drawable.btn_tab_light);	
					btn_tab_bluetooth.setBackgroundResource(R.drawable.btn_tab_bluetooth_select);
					if(mBluetoothAdapter.isEnabled()) {
						btn_bt_switch.setBackgroundResource(R.drawable.btn_bt_switch_on);
					}
					else {
						btn_bt_switch.setBackgroundResource(R.drawable.btn_bt_switch_off);
						// clear bluetooth device list if bluetooth is off
						mDeviceEntries.clear();
						mDeviceAdapter.notifyDataSetChanged();
					}
				}
			}
		});
		
		color_picker = (ColorPickerView)findViewById(R.id.color_picker);
		// first marks the start of a picker gesture. A non-zero white slider is set to 0, which
		// triggers that slider's own listener to send white 0, subject to the throttle. Otherwise
		// white 0 is sent explicitly, so white and RGB never stay lit together after a pick.
		color_picker.SetListener(new ColorPickerView.OnColorChangedListener() {
			@Override
			public void colorChanged(int color, boolean first, boolean last) {
				if (seekbar_white.getProgress() != 0) {
					seekbar_white.setProgress(0);
				} else {
					if (first) {
						send_white(0);
					}
				}

				if (first) {
					// Brings back the user's brightness, because dragging the white slider sets
					// the brightness slider to 0.
					seekbar_brightness.setProgress(last_brightness);
				}

				int r = Color.red(color);
				int g = Color.green(color);
				int b = Color.blue(color);

				// Scales the picked color by brightness. For example, (200,100,50) at progress 50
				// of 100 becomes (100,50,25), and send_rgb then converts each channel to a
				// percentage.
				float per = (float)seekbar_brightness.getProgress() / (float)seekbar_brightness.getMax();

				r = (int)(r * per);
				g = (int)(g * per);
				b = (int)(b * per);

				send_rgb(r, g, b);

				// Stores the unscaled color, so that later brightness moves rescale from the
				// original.
				last_rgb_color = color;
			}
		});

		btn_title = (ImageButton)findViewById(R.id.btn_logo);
		// Dims the logo while it is pressed, and still lets the click open AboutActivity.
		btn_title.setOnTouchListener(touch);
		btn_title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, AboutActivity.class);

				startActivity(intent);
			}
		});

		Button btn_config = (Button)findViewById(R.id.btn_config);
		btn_config.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, ConfigActivity.class);

				startActivity(intent);
			}
		});


		/* init light tab */
		lbl_connect_info = (TextView)findViewById(R.id.lbl_connect_info);
		lbl_connect_info.setVisibility(View.INVISIBLE);

		btn_product_logo = (ImageButton)findViewById(R.id.btn_product_logo);
		btn_product_logo.setClickable(false);

		lbl_product_name = (TextView)findViewById(R.id.lbl_product_name);

		btn_connect = (Button)findViewById(R.id.btn_connect);
		btn_connect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		layout_light = (LinearLayout)findViewById(R.id.layout_light);

		btn_mode_bright = (Button)findViewById(R.id.btn_mode_bright);
		btn_mode_reading = (Button)findViewById(R.id.btn_mode_reading);
		btn_mode_warm = (Button)findViewById(R.id.btn_mode_warm);
		btn_mode_night = (Button)findViewById(R.id.btn_mode_night);

		btn_mode_bright.setOnClickListener(onClickModeControl);
		btn_mode_reading.setOnClickListener(onClickModeControl);
		btn_mode_warm.setOnClickListener(onClickModeControl);
		btn_mode_night.setOnClickListener(onClickModeControl);



		seekbar_brightness = (SeekBar)findViewById(R.id.seekbar_brightness);
		// Brightness is a percentage from 0 to 100 and starts at full.
		seekbar_brightness.setMax(100);
		last_brightness = seekbar_brightness.getMax();
		seekbar_brightness.setProgress(seekbar_brightness.getMax());
		seekbar_brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Any user move of a slider clears the mode highlight, and reset_mode_selection
				// also stores key_mode as 0.
				if (fromUser) {
					reset_mode_selection();
				}

				long cur_time = Public.get_1970_ms();
				if (cur_time - last_send_time >= TIME_SPACE) {
					last_send_time = cur_time;

					// Only user moves update last_brightness. A programmatic setProgress(0) from
					// the white slider therefore leaves the saved level intact.
					if (fromUser) {
						last_brightness = progress;
					}

					float percent = (float)progress / (float)seekBar.getMax();

					int r = (int)(Color.red(last_rgb_color) * percent);
					int g = (int)(Color.green(last_rgb_color) * percent);
					int b = (int)(Color.blue(last_rgb_color) * percent);

					send_rgb(r, g, b);
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Dragging brightness turns picker drawing back on and zeroes the white slider.
				// That zeroing fires the white listener, which may send white 0.
				color_picker.set_draw_enable(true);
				if (seekbar_white.getProgress() != 0) {
					seekbar_white.setProgress(0);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Sends the final level unthrottled, so the device ends at the released position
				// even if the last move was dropped.
				float percent = (float)seekBar.getProgress() / (float)seekBar.getMax();

				int r = (int)(Color.red(last_rgb_color) * percent);
				int g = (int)(Color.green(last_rgb_color) * percent);
				int b = (int)(Color.blue(last_rgb_color) * percent);

				send_rgb(r, g, b);                
			}
		});

		seekbar_white = (SeekBar)findViewById(R.id.seekbar_warm);
		seekbar_white.setMax(100);
		seekbar_white.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					reset_mode_selection();
				}

				long cur_time = Public.get_1970_ms();
				if (cur_time - last_send_time >= TIME_SPACE) {
					last_send_time = cur_time;

					send_white(seekBar.getProgress());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Dragging white turns picker drawing off and zeroes brightness. That zeroing
				// fires the brightness listener, which sends RGB (0,0,0) unless it is throttled.
				color_picker.set_draw_enable(false);
				if (seekbar_brightness.getProgress() != 0) {
					seekbar_brightness.setProgress(0);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				send_white(seekBar.getProgress());

				// Persists the final white level under key_warm.
				Preferences.setPreferences(MainActivity.this, "key_warm", seekBar.getProgress());
			}
		});

		/* init music player tab */
		Public.db = new DbHelper(this);
		MusicLibrary.readSongFromSD(this);
		MusicLibrary.readSongFromFavorite(this);

		list_music = (ListView)findViewById(R.id.list_music);

		music_list_adapter = new MusicListAdapter(this);
		favorites_list_adapter = new FavoritesListAdapter(this);

		list_music.setAdapter(music_list_adapter);

		list_music.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The clicked row position is passed straight to MusicPlayer.play as the track
				// index.
				MusicPlayer.play(position);

				music_list_adapter.notifyDataSetInvalidated();
			}
		});

		lbl_playlist_name = (TextView)findViewById(R.id.lbl_playlist_name);
		lbl_song_title = (TextView)findViewById(R.id.lbl_music_title);
		lbl_artist = (TextView)findViewById(R.id.lbl_music_artist);
		lbl_lyrics = (TextView)findViewById(R.id.lbl_music_lyrics);
		lbl_elapsed_time = (TextView)findViewById(R.id.lbl_elapsed_time);
		lbl_total_time = (TextView)findViewById(R.id.lbl_total_time);

		seekbar_music_progress = (SeekBar)findViewById(R.id.seekbar_music_progressbar);
		seekbar_music_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					// Progress is in milliseconds because max was set to the track total. Only
					// user moves seek.
					MusicPlayer.seek_to(progress);  
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Playback is paused during a drag if it was playing, and b_music_paused remembers
				// this for onStopTrackingTouch.
				b_progress_draging = true;

				if (MusicPlayer.is_playing()) {
					b_music_paused = true;
					MusicPlayer.play_pause();
				} else {
					b_music_paused = false;	
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				b_progress_draging = false;
				
				if (b_music_paused) {
					MusicPlayer.play_pause();
				}

			}
		});

		btn_mute = (ImageButton)findViewById(R.id.btn_mute);
		seekbar_volume = (SeekBar)findViewById(R.id.seekbar_volume);
		// The bar runs from 0 to 31 and is scaled to the stream's own maximum. With a stream
		// maximum of 15, the factor is 31/15 ≈ 2.067, so progress 20 sets volume (int)(20/2.067) =
		// 9, and volume 9 maps back to progress 18.
		seekbar_volume.setMax(31);

		btn_mute.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AudioManager audioService = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

				// Unmuting rebuilds the stream volume from the bar's retained progress. Muting
				// sets the stream to 0 but leaves the bar untouched.
				if (b_mute) {
					b_mute = false;
					btn_mute.setImageResource(R.drawable.selector_muteoff_button);
					seekbar_volume.setEnabled(true);

					int max_vol = audioService.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

					float per = (float)seekbar_volume.getMax() / (float)max_vol;

					int vol = (int)(seekbar_volume.getProgress() / per);

					audioService.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);

				} else {
					b_mute = true;
					btn_mute.setImageResource(R.drawable.selector_muteon_button);
					seekbar_volume.setEnabled(false);

					audioService.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				}
			}
		});   

		seekbar_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				b_volume_draging = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				b_volume_draging = true;

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user moves write the stream volume. Programmatic setProgress calls from
				// update_volume are not echoed back.
				if(fromUser) {
					AudioManager audioService = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

					int max_vol = audioService.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

					float per = (float)seekBar.getMax() / (float)max_vol;

					int vol = (int)(seekBar.getProgress() / per);

					audioService.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
				}

			}
		});

		btn_play = (Button)findViewById(R.id.btn_play);
		btn_next = (Button)findViewById(R.id.btn_next); 
		btn_open_music = (Button)findViewById(R.id.btn_open_music);

		btn_play.setOnClickListener(onClickMusicControl);
		btn_next.setOnClickListener(onClickMusicControl);
		btn_open_music.setOnClickListener(onClickMusicControl);
		
		
		/* init bluetooth tab */
		mDeviceListView = (ListView)findViewById(R.id.deviceListView); 
		mSearchProgressBar = (ProgressBar)findViewById(R.id.progressBar);

		mDeviceEntries = new ArrayList<DeviceEntry>();
		// The adapter is built on mDeviceEntries itself, so list changes need only
		// notifyDataSetChanged.
		mDeviceAdapter = new DeviceListAdapter(this, mDeviceEntries);
		mDeviceListView.setOnItemClickListener(mOnItemClickListener);
		mDeviceListView.setOnItemLongClickListener(mOnItemLongClickListener);
		mDeviceListView.setAdapter(mDeviceAdapter); 




		btn_bt_search = (Button)findViewById(R.id.btn_bt_search);
		btn_bt_switch = (Button)findViewById(R.id.btn_bt_switch);	
		btn_bt_search.setOnClickListener(BtClickListener);
		btn_bt_switch.setOnClickListener(BtClickListener);

		// With no adapter, the exit dialog is queued, but the rest of onCreate still runs.
		if(mBluetoothAdapter == null)
			showNotSupportedDialog();
		else if(mBluetoothAdapter.isEnabled()) {
			btn_bt_switch.setBackgroundResource(R.drawable.btn_bt_switch_on);
		}
		else {
			btn_bt_switch.setBackgroundResource(R.drawable.btn_bt_switch_off);
		}

		Utils.setContext(mContext);

		MusicPlayer.init_play(this);

		avrcpSetup();

		mForeground = false;


		// Both services report to mHandler, and its message cases drive the device-entry states.
		Public.mChatService = new BluetoothChatService(this, mHandler);
		Public.mA2dpService = new BluetoothA2dpService(this,mHandler);

		// Captures the layout height from its params before show_layout_light is called.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)layout_light.getLayoutParams(); 
		layout_light_height = lp.height;

		lbl_product_name.setText("");
		btn_product_logo.setVisibility(View.INVISIBLE);
		show_layout_light(false);		

		// The playlist is stored as an ordinal. Only the default playlist's ordinal selects the
		// default playlist, and any other stored number selects favorites.
		Object pl = Preferences.getPreferences(MainActivity.this, "key_playlist_type", Public.PLAYLIST_TYPE.playlist_default.ordinal());
		if (pl != null) {
			int p = Integer.parseInt(pl.toString());
			if (p == Public.PLAYLIST_TYPE.playlist_default.ordinal()) {
				MusicLibrary.playlist = Public.PLAYLIST_TYPE.playlist_default;
			} else {
				MusicLibrary.playlist = Public.PLAYLIST_TYPE.playlist_favorites;
			}            	
		} else {
			MusicLibrary.playlist = Public.PLAYLIST_TYPE.playlist_default;
		}     

		// Syncs the volume bar to the current stream volume 100 ms after creation, using the
		// inverse of the bar-to-stream scaling.
		m_handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				AudioManager audioService = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

				int max_vol = audioService.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int cur_vol = audioService.getStreamVolume(AudioManager.STREAM_MUSIC);

				float per = (float)seekbar_volume.getMax() / (float)max_vol;
				int progress = (int)(cur_vol * per);

				seekbar_volume.setProgress(progress);
			}
		}, 100);		

		// Registers mReceiver on mContext; onDestroy unregisters it from the same context.
		init_receiver();
		
		// Used by dispatchTouchEvent to route touches to the color picker before the normal views
		// see them.
		mGestureDetector = new GestureDetector(this, new MyOnGestureListener());
	}
	/**
	 * Listens for adapter on/off changes, found devices, and discovery start and finish. All of
	 * these are handled by mReceiver.
	 */
	public void init_receiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		mContext.registerReceiver(mReceiver, filter);  
	}

	/**
	 * Frame layout: header, command, value, then a trailing zero. v is the slider's 0–100 value,
	 * cast to a byte.
	 */
	private void send_white(int v) {
		byte[] buf = new byte[4];
		buf[0] = Public.CMD_HEADER;
		buf[1] = Public.CMD_WHITE;
		buf[2] = (byte)v;
		buf[3] = 0x00;
		Public.send_data(buf);
	}

	/**
	 * Sends three frames through one reused array, changing only bytes 1 and 2 between sends. Each
	 * channel from 0 to 255 becomes a whole percentage; for example, 128 gives 128/255·100 = 50.2,
	 * which truncates to 50.
	 */
	private void send_rgb(int r, int g, int b) {
		byte[] buf = new byte[4];
		buf[0] = Public.CMD_HEADER;
		buf[3] = 0x00;

		buf[1] = Public.CMD_R;
		buf[2] = (byte)((r / 255.f) * 100.f);
		Public.send_data(buf);

		buf[1] = Public.CMD_G;
		buf[2] = (byte)((g / 255.f) * 100.f);
		Public.send_data(buf);

		buf[1] = Public.CMD_B;
		buf[2] = (byte)((b / 255.f) * 100.f); 
		Public.send_data(buf);        

		b_rgb_color = true;
	}

	public void show_layout_light(boolean show) {
	}

	@Override
	public void onBackPressed() { 	

		// Moves the task to the back instead of finishing, so the activity, its receivers and the
		// player stay alive.
		moveTaskToBack(true);
	}

	public View.OnTouchListener touch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Looks the button up by the view's id and dims its drawable to alpha 80 on press,
			// restoring 255 on release or cancel. Returning false lets the click listener still
			// fire.
			ImageButton btn = (ImageButton) findViewById(v.getId());

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				btn.getDrawable().setAlpha(80);// 按钮图片的加深0-255
				btn.invalidate();

				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:

				btn.getDrawable().setAlpha(255); // 按钮图片的还原
				btn.invalidate();

				break;

			default:
				break;
			}
			return false;
		}
	};

	/**
	 * Registered only on the four mode buttons. Each one sends a CMD_MODE frame carrying its mode
	 * byte, and highlights and persists mode index 1 to 4.
	 */
	public View.OnClickListener onClickModeControl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			byte[] buf = new byte[4];
			buf[0] = Public.CMD_HEADER;
			buf[1] = Public.CMD_MODE;

			if (v == btn_mode_bright) {
				buf[2] = Public.MODE_BRIGHT;
				select_mode(1);
			} else if (v == btn_mode_reading) {
				buf[2] = Public.MODE_READING;
				select_mode(2);
			} else if (v == btn_mode_warm) {
				buf[2] = Public.MODE_WARM;
				select_mode(3);
			} else if (v == btn_mode_night) {
				buf[2] = Public.MODE_NIGHT;
				select_mode(4);
			} 

			buf[3] = 0x00;

			Public.send_data(buf);
		}
	};

	public View.OnClickListener onClickMusicControl = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == btn_play) {
				MusicPlayer.play_pause();
			}
			else if (v == btn_next) {
				MusicPlayer.next();
			}
			else if (v == btn_open_music) {
				Intent intent = new Intent(MainActivity.this, MusicActivity.class);
				startActivity(intent);
			}
		}

	};

	/**
	 * Ignored while the adapter is off. It starts the A2DP service for the device and, unless the
	 * chat state is 3, starts the chat service if its state is 0. After 500 ms it pairs an
	 * unbonded device; for a bonded one it opens the chat link if A2DP is already connected, or
	 * connects A2DP first otherwise.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(!mBluetoothAdapter.isEnabled()) {
				return;
			}

			final DeviceEntry deviceEntry = (DeviceEntry) parent.getItemAtPosition(position);
			mSearchProgressBar.setVisibility(View.INVISIBLE); 


			Public.device_type = Public.DEVICE_TYPE.ISSC_RGB;
			Public.mA2dpService.start(deviceEntry.device);
			if(Public.mChatService.getState() != 3){

				if(Public.mChatService.getState() == 0)
					Public.mChatService.start();
				mHandler.postDelayed( new Runnable() {
					@Override
					public void run() {
						if (deviceEntry.device.getBondState() == BluetoothDevice.BOND_NONE) {
							if (!Public.mA2dpService.pair(deviceEntry.device)) {
							}
						} else {
							if (Public.mA2dpService.is_a2dp_connected()) {
								Log.e("", ">>>>>>>>>A2DP_connected+++++");
								Public.mChatService.connect(deviceEntry.device, false, false);
							} else {
								Public.mA2dpService.connect(deviceEntry.device);
							}
						}
					}
				}, 500 ) ;

			}  		
		}

	};

	/**
	 * The disconnect dialog is offered only for entries in state 81, the value connected()
	 * assigns. Returning true consumes the long press, so no click follows.
	 */
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			DeviceEntry deviceEntry = (DeviceEntry) parent.getItemAtPosition(position);
			if (deviceEntry.state == 81){
				showDisconncetDialog();
			}

			return true;
		}
	}; 

	
	/**
	 * The search button does nothing while the adapter is off; otherwise it rebuilds the list from
	 * bonded devices and starts discovery. The switch stops the chat service and any discovery
	 * before disabling, or enables the adapter. Button images and list updates then arrive through
	 * mReceiver's state broadcasts.
	 */
	private View.OnClickListener BtClickListener= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v == btn_bt_search){
				if(mBluetoothAdapter.isEnabled()){
					btn_bt_search.setEnabled(false);//the discovery receiver enables the search button again

					initEntry();
					mBluetoothAdapter.startDiscovery();
				}
			}
			else if(v == btn_bt_switch){
				if(mBluetoothAdapter.isEnabled()){
					if (Public.mChatService != null){
						Public.mChatService.stop();
					}
					if(mBluetoothAdapter.isDiscovering()){
						mBluetoothAdapter.cancelDiscovery();
					}
					mBluetoothAdapter.disable();
				}else{
					mBluetoothAdapter.enable();
				}
			}
		}

	};
	/**
	 * Forwards touches that land on the color picker's ring to the picker, whichever view would
	 * normally receive them. Coordinates are converted to picker-local ones using its on-screen
	 * location before the event is synthesized.
	 */
	class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener{

		@Override
		public boolean onDown(MotionEvent e) {
			if (Public.on_control(color_picker, (int)e.getX(), (int)e.getY())) {
				int[] pos = new int[2];
				color_picker.getLocationOnScreen(pos);
				float x = e.getX() - pos[0];
				float y = e.getY() - pos[1];
				MyPoint p = color_picker.get_center();
				double len = Public.dist(p.x, p.y, x, y);
				// Accepts touches within the radius plus two stroke widths of the center. For
				// example, with R = 100 and a stroke width of 10, hits within 120 px count.
				if (len < color_picker.get_R() + color_picker.STROCK_WIDTH * 2) {
					long downTime = SystemClock.uptimeMillis();
					MotionEvent downEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
					color_picker.onTouchEvent(downEvent);
					// The synthesized event was obtained from MotionEvent's pool, so it is
					// recycled right after the picker handles it.
					downEvent.recycle();
					return true;
				}
			} 
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return super.onDoubleTapEvent(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// The gesture must have started on the picker (e1), but the ring test and the
			// synthesized MOVE use the current point (e2). Once the finger leaves the ring, false
			// is returned and the normal views take over.
			if (Public.on_control(color_picker, (int)e1.getX(), (int)e1.getY())) {
				int[] pos = new int[2];
				color_picker.getLocationOnScreen(pos);
				float x = e2.getX() - pos[0];
				float y = e2.getY() - pos[1];
				MyPoint p = color_picker.get_center();
				double len = Public.dist(p.x, p.y, x, y);
				if (len < color_picker.get_R() + color_picker.STROCK_WIDTH * 2) {
					long downTime = SystemClock.uptimeMillis();
					MotionEvent downEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_MOVE, x, y, 0);
					color_picker.onTouchEvent(downEvent);
					downEvent.recycle();
					return true;
				}
				return false;
			} else {
				
				return false;
			}
		}
	}
	/**
	 * Turns chat and A2DP service messages into entry states. Most cases look up the entry for the
	 * A2DP service's current device by address, set a state code, and refresh the list.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case Public.MESSAGE_STATE_CHANGE:
				// arg1 2 marks the A2DP service's device with 82. arg1 3 delegates to connected(),
				// which looks the entry up through the chat service's device instead.
				switch (msg.arg1) {
				case 2:
					BluetoothDevice dc = Public.mA2dpService.getDevice();
					DeviceEntry ec = findEntry(dc);
					if (ec != null) {
						ec.state = 82;
						mDeviceAdapter.notifyDataSetChanged();
					}
					break;
				case 3:
					connected();
					Log.e("", "connected------OK!");
					break;

				}
				break;
			case Public.MESSAGE_DEVICE_NAME:
				// save the connected device's name
				Public.mConnectedDeviceName = msg.getData().getString(Public.DEVICE_NAME);
				break;

			case Public.MESSAGE_CONNECT_FAILED:
				// The failure state is applied 500 ms after the message arrives.
				mHandler.postDelayed( new Runnable() {
					@Override
					public void run() {
						connect_failed();
					}
				}, 500 ) ;

				break;

			case Public.MESSAGE_CONNECT_LOST:

				dis_connected();

				break;

			case 16:
				BluetoothDevice d1 = Public.mA2dpService.getDevice();
				DeviceEntry e1 = findEntry(d1);
				if (e1 != null) {
					e1.state = 88;
					mDeviceAdapter.notifyDataSetChanged();
				}
				break;
			// If A2DP is connected, the entry is marked 82 and the chat link is opened. If A2DP is
			// neither connected nor connecting, the entry is marked 84 and an A2DP connect is
			// started. While A2DP is still connecting, nothing happens.
			case 17:
				BluetoothDevice d3 = Public.mA2dpService.getDevice();
				DeviceEntry e3 = findEntry(d3);
				if (e3 != null) {
					if (Public.mA2dpService.is_a2dp_connected()) {
						e3.state = 82;
						mDeviceAdapter.notifyDataSetChanged();

						Public.mChatService.connect(e3.device, false, false);
					} else if (Public.mA2dpService.is_a2dp_connecting() == false) {
						e3.state = 84;
						mDeviceAdapter.notifyDataSetChanged();

						Public.mA2dpService.connect(e3.device);
					}
				}
				break;
			case 18:
				BluetoothDevice d2 = Public.mA2dpService.getDevice();
				DeviceEntry e2 = findEntry(d2);
				if (e2 != null) {
					e2.state = 87;
					mDeviceAdapter.notifyDataSetChanged();
				}
				break;
			case 19:
				BluetoothDevice d4 = Public.mA2dpService.getDevice();
				if (d4 != null) {
					DeviceEntry e4 = findEntry(d4);
					if (e4 != null) {
						e4.state = 84;
						mDeviceAdapter.notifyDataSetChanged();
					}
				}				
				break;
			// The entry is marked 85 at once. After 500 ms the device is read again from the A2DP
			// service, its entry is marked 82, and the chat link is opened.
			case 20:
				BluetoothDevice d5 = Public.mA2dpService.getDevice();
				if (d5 != null) {
					DeviceEntry e5 = findEntry(d5);
					if (e5 != null) {	
						e5.state = 85;
						mDeviceAdapter.notifyDataSetChanged();
					}
				}

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {

						BluetoothDevice d = Public.mA2dpService.getDevice();
						DeviceEntry e = findEntry(d);
						if (e != null) {
							e.state = 82;
							mDeviceAdapter.notifyDataSetChanged();

							Public.mChatService.connect(e.device, false, false);
						}					
					}
				}, 500);
				break;

			}
		}
	};
	/**
	 * The BroadcastReceiver that tracks discovery, found devices and
	 * the Bluetooth adapter state.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Keeps the device list and the search UI in step with the system's Bluetooth broadcasts.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
				mDiscoveryStarted = true;
				mSearchProgressBar.setVisibility(View.VISIBLE);
			}else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				// Re-enables the search button that BtClickListener disabled when discovery began.
				btn_bt_search.setEnabled(true);
				mSearchProgressBar.setVisibility(View.INVISIBLE);
				mDiscoveryStarted = false;
			} 
			else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		
				DeviceEntry entry = findEntry(device);
			
				// Each device is added once, matched by address, with the same initial state 87
				// that dis_connected assigns.
				if (entry == null) {
					entry = new DeviceEntry(device, 87);
					mDeviceEntries.add(entry);
				}
				mDeviceAdapter.notifyDataSetChanged();
			}
			else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Refresh UI and button.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				
				switch(state)
				{
				case BluetoothAdapter.STATE_TURNING_OFF:
					Log.e("","--->Turning Bluetooth off...");
					btn_bt_switch.setBackgroundResource(R.drawable.btn_bt_switch_off);
					btn_bt_search.setEnabled(false);
					// Turning Bluetooth off empties the list and disables search before the
					// adapter is fully off.
					mDeviceEntries.clear();
					mDeviceAdapter.notifyDataSetChanged();
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					Log.e("","--->Turning Bluetooth on...");
					btn_bt_switch.setBackgroundResource(R.drawable.btn_bt_switch_on);
					btn_bt_search.setEnabled(true);
					break;
				case BluetoothAdapter.STATE_ON:
					Log.e("","--->Bluetooth on");
					if (!mBluetoothAdapter.isDiscovering()) {
						// When Bluetooth finishes turning on, discovery starts automatically
						// unless it is already running.
						mBluetoothAdapter.startDiscovery();
					}
					break;
				case BluetoothAdapter.STATE_OFF:
					Log.e("","--->Bluetooth off");
					break;
				default:
					break;
				}
				
			}
		}
	};
	/**
	 * The gesture detector sees every touch first. When it consumes one, a hit on the picker ring,
	 * the views never receive it. Otherwise normal dispatch runs, but the detector's result is
	 * what gets returned.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final boolean b = mGestureDetector.onTouchEvent(ev);
		if(!b){
			super.dispatchTouchEvent(ev);
		}
		return b;
		
	}
	@Override
	public void onResume() {
		super.onResume();

		// Every resume jumps to the light page without animation, whatever page was showing.
		view_pager.setCurrentItem(1, false);
		page_adapter.notifyDataSetChanged();

		// Re-requests focus and re-registers the media-button receiver on each resume.
		// releaseReceiver undoes this once, in onDestroy.
		stopBackgroundMusic();

		mForeground = true;

		if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()){
			lbl_product_name.setText("");
			btn_product_logo.setVisibility(View.INVISIBLE);
			show_layout_light(false);
		}

		// Chooses the list adapter and title for the active playlist, which MusicActivity can
		// change while this activity is paused.
		if (MusicLibrary.playlist == Public.PLAYLIST_TYPE.playlist_default) {
			lbl_playlist_name.setText(getString(R.string.default_playlist));
			list_music.setAdapter(music_list_adapter);
		} else {
			lbl_playlist_name.setText(getString(R.string.favorites_playlist));
			list_music.setAdapter(favorites_list_adapter);
		}

		lbl_lyrics.requestFocus();

		// Finishes the activity on resume if another screen has set Public.b_force_quit.
		if (Public.b_force_quit) finish();
	}

	@Override
	public void onPause() {

		super.onPause();

		mForeground = false;    	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();       

		// mReceiver is unregistered here because releaseAll only handles mIntentReceiver.
		mContext.unregisterReceiver(mReceiver);
		AudioManager audioService = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		int max_vol = audioService.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// Writes the bar's level back to the stream using the same scaling as the mute button, so
		// a mute at exit is undone.
		float per = (float)seekbar_volume.getMax() / (float)max_vol;

		int vol = (int)(seekbar_volume.getProgress() / per);

		audioService.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
		
		MusicPlayer.destroy();

		Log.e("", "not isFinishing");

		releaseAll();
	}

	/**
	 * Clears all four mode highlights and stores key_mode as 0, meaning no mode is selected.
	 */
	public void reset_mode_selection() {
		btn_mode_bright.setBackgroundResource(R.drawable.btn_mode_bright);
		btn_mode_reading.setBackgroundResource(R.drawable.btn_mode_reading);
		btn_mode_warm.setBackgroundResource(R.drawable.btn_mode_warm);
		btn_mode_night.setBackgroundResource(R.drawable.btn_mode_night);

		Preferences.setPreferences(this, "key_mode", 0);
	}

	/**
	 * Modes 1 to 4 highlight bright, reading, warm and night in that order. Any other value leaves
	 * everything cleared but is still persisted.
	 */
	public void select_mode(int mode) {        	
		reset_mode_selection();

		if (mode == 1) btn_mode_bright.setBackgroundResource(R.drawable.btn_mode_bright_select);
		else if (mode == 2) btn_mode_reading.setBackgroundResource(R.drawable.btn_mode_reading_select);
		else if (mode == 3) btn_mode_warm.setBackgroundResource(R.drawable.btn_mode_warm_select);
		else if (mode == 4) btn_mode_night.setBackgroundResource(R.drawable.btn_mode_night_select);

		Preferences.setPreferences(MainActivity.this, "key_mode", mode);                    
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The stream volume is re-read 100 ms after a volume key. The key is still passed to
		// super, so the system performs the actual volume change.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			m_handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					update_volume();
				}
			}, 100);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Inverse of the bar-to-stream scaling. With a stream maximum of 15, volume 9 gives progress
	 * (int)(9·31/15) = 18. It does nothing before the bar exists.
	 */
	public void update_volume() {
		if (seekbar_volume != null) {
			AudioManager audioService = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

			int max_vol = audioService.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int cur_vol = audioService.getStreamVolume(AudioManager.STREAM_MUSIC);

			float per = (float)seekbar_volume.getMax() / (float)max_vol;
			int progress = (int)(cur_vol * per);

			seekbar_volume.setProgress(progress);
		}        	
	}

	/**
	 * Returns the state of the device's entry, de_state if not found.
	 */
	private int getEntryState(BluetoothDevice device, int de_state) {
		// Unlike findEntry, this matches with BluetoothDevice.equals rather than by address
		// string, and it scans linearly, stopping at the first match.
		int state = de_state;
		for (DeviceEntry entry : mDeviceEntries) {
			if (entry.device.equals(device)) {
				state = entry.state;
				break;
			}
		}
		return state;
	}



	/**
	 * Keeps the list during a running discovery and clears it otherwise. Each bonded device not
	 * yet listed is added in state 87, or 85 if the A2DP service reports it connected right after
	 * being started with that device.
	 */
	private void initEntry(){
		if (!mDiscoveryStarted){
			mDeviceEntries.clear();	
		}
		
		Set<BluetoothDevice> bounds = mBluetoothAdapter.getBondedDevices();
		for(BluetoothDevice d : bounds) {
			final  DeviceEntry entry = findEntry(d);
			if (entry == null) {	
				DeviceEntry e = new DeviceEntry(d, 87);

				Public.mA2dpService.start(d);
				if (Public.mA2dpService.is_a2dp_connected()) {
					e.state = 85;
					Log.e("", ">>>>>>A2dp_connected------!");
					
				}
				else{
					Log.e("", ">>>>>>A2dp_NOT_connected!");
				}

				mDeviceEntries.add(e);
			}	
			mDeviceAdapter.notifyDataSetChanged();	
		
		}
		mDeviceAdapter.notifyDataSetChanged();	
	}
	/**
	 * @param device
	 * @return true while fewer than MAX_RETRY_TIMES retries have been made.
	 */
	private boolean retry(BluetoothDevice device) {
		// Allows five retries: calls 1 to 5 return true and count up. The sixth call resets the
		// counter to 0 and returns false, so the next call starts a new run of five.
		boolean retried = false;
		if (mConnectRetryTimes < MAX_RETRY_TIMES) {
			mConnectRetryTimes ++;
			retried = true;
		} else {
			mConnectRetryTimes = 0;
		}
		return retried;
	}



	/**
	 * Matches by address string rather than object identity and returns the first hit, or null. It
	 * is synchronized on the activity.
	 */
	private synchronized DeviceEntry findEntry(BluetoothDevice device) {
		DeviceEntry result = null;
		for (DeviceEntry entry : mDeviceEntries) {
			if (entry.device.getAddress().equals(device.getAddress())) {
				result = entry;
				break;
			}
		}
		return result;
	}

	/**
	 * Opens a confirmation dialog whose OK button disconnects, and only for the device type that
	 * clicking a device sets.
	 */
	public void showDisconncetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_warning);
		builder.setMessage(getResources().getString(
				R.string.dialog_message_disconncect));

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// dis_connected runs before stop() because it finds the entry through the chat
				// service's current device.
				if(Public.device_type == Public.DEVICE_TYPE.ISSC_RGB){
					if (Public.mChatService != null){
						dis_connected();
						Public.mChatService.stop();

					}
				}
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(R.string.action_cancel,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
	/**
	 * The dialog is kept in mAlertDialog so both buttons close it through
	 * dismissDialogShowSetting. OK opens the system Bluetooth settings in a new task.
	 */
	private void showSetting() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_info);
		builder.setMessage(R.string.dialog_show_setting_message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_show_setting_positive,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissDialogShowSetting();
				Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissDialogShowSetting();
			}
		});
		mAlertDialog = builder.create();
		mAlertDialog.show();
	}
	private AlertDialog mAlertDialog = null;
	/**
	 * Safe to call repeatedly; the field is nulled after the first dismiss.
	 */
	private void dismissDialogShowSetting() {
		if(mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	}

	
	/**
	 * Marks the chat service's device as state 81, the state that enables the disconnect dialog on
	 * long press. Nothing happens if the service has no device.
	 */
	public void connected() {
		BluetoothDevice d =Public.mChatService.getDevice();
		if (d != null) {
			DeviceEntry e = findEntry(d);
			if (e != null) {
				e.state = 81;
			}

			mDeviceAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Marks the chat service's device as state 83. mHandler calls it 500 ms after a failure
	 * message.
	 */
	public void connect_failed() {
		BluetoothDevice d =Public.mChatService.getDevice();
		if (d != null) {
			DeviceEntry e = findEntry(d);
			if (e != null) {
				e.state = 83;
			}
			mDeviceAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Returns the chat service's device to state 87, the same state a newly found device gets.
	 */
	public void dis_connected() {
		BluetoothDevice d =Public.mChatService.getDevice();
		if(d != null){
			DeviceEntry e = findEntry(d);
			if (e != null) {
				e.state  = 87;
			}
			mDeviceAdapter.notifyDataSetChanged();
		}


	}
}
