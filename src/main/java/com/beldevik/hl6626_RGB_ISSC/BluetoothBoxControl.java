/*
 * Reads the key event from a media-button broadcast and rebroadcasts it as a command string under
 * the "command" extra.
 */
package com.beldevik.hl6626_RGB_ISSC;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Turns the speaker's media buttons into the music command MainActivity listens for.
 */
public class BluetoothBoxControl extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// Only key-down acts, so one press sends one command, not two.
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
			return;
		String command;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			command = "next";
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			command = "pre";
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		// Play, pause, play-pause and the headset hook all toggle; other keys send nothing.
		case KeyEvent.KEYCODE_HEADSETHOOK:
			command = "play-pause";
			break;
		default:
			return;
		}
		Intent cmd = new Intent("com.bluetooth.music.musicservicecommand");
		cmd.putExtra("command", command);
		context.sendBroadcast(cmd);
	}
}
