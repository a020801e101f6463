/*
 * Drives one shared MediaPlayer over whatever list MusicLibrary.get_song_lists currently returns,
 * with current_index pointing into that list. init_play must run first: it creates the player,
 * registers the prepared and completion listeners and starts a background thread that every 300 ms
 * broadcasts the title, times, play state, loop mode and current lyric line. play resets the
 * player and prepares the chosen file, and playback starts in the prepared listener, which also
 * loads lyrics and sets the started flags. The completion listener picks the next track from the
 * loop mode unless b_force_stop is set.
 */
package com.beldevik.common;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.beldevik.lrcparser.Sentence;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class MusicPlayer {
	private static Context m_context = null;
	private static MediaPlayer mediaPlayer = null;
	private static volatile int loop_mode;
	private static int current_index = 0;
	/**
	 * True from a track's start until stop; before that, status broadcasts report the library
	 * duration and no elapsed time.
	 */
	private static volatile boolean b_already_start = false;
	/**
	 * Set when playback is stopped on purpose so the completion listener does not advance, and
	 * cleared once the next track is prepared.
	 */
	private static boolean b_force_stop = false;
	/**
	 * Becomes true only after a file is prepared, so the player's duration is read only for a
	 * loaded file.
	 */
	private static volatile boolean b_file_loaded = false;
	private static UpdateThread thread_update;
	private static float volume;
	
	public static final String BROADCAST_UPDATE_MUSIC_INFO_jess_RGB = "BROADCAST_UPDATE_MUSIC_INFO_RGB_ISSC";
	public static final String DATA_ID = "DATA_ID";
	public static final String DATA_TITLE = "DATA_TITLE";
	public static final String DATA_TOTAL_TIME = "DATA_TOTAL_TIME";
	public static final String DATA_ELAPSED_TIME = "DATA_ELAPSED_TIME";
	public static final String DATA_PLAYING = "DATA_PLAYING";
	public static final String DATA_STARTED = "DATA_STARTED";
	public static final String DATA_LOOP_MODE = "DATA_LOOP_MODE";
	public static final String DATA_LYRICS = "DATA_LYRICS";
	
	/**
	 * Loop modes, sent as DATA_LOOP_MODE and cycled by toggle_loop_mode.
	 */
	public static final int LOOP_1 = 0;
	public static final int LOOP_ALL = 1;
	public static final int LOOP_RANDOM = 2;
	
	private static class UpdateThread extends Thread {
		public void run() {
			// Runs for the rest of the process; an interrupt is only logged and the polling goes
			// on.
			while(true){
				update_proc();

				try {
					sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	public static void init_play(Context context)
	{
		m_context = context;
		current_index = 0;
		b_already_start = false;
		volume = 1.0f;
		loop_mode = LOOP_ALL;
		b_force_stop = true;
		b_file_loaded = false;
		
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setVolume(volume, volume);
		
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Lyrics come from the same list and index that play used, replacing
				// MusicLrc.lyric before the track starts.
				Song song = MusicLibrary.get_song_lists().get(current_index);
				if(song != null){
					MusicLrc.parser(song.DATA);
				}
				
				try {
					mediaPlayer.start();
					b_file_loaded = true;
					b_already_start = true;
					b_force_stop = false;
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		});
		
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if(!b_force_stop){
					b_force_stop = false;
					int id = 0;
					// With 5 songs: LOOP_ALL after index 4 plays 0, LOOP_1 replays the same index,
					// and LOOP_RANDOM picks any of 0 to 4, possibly the same one.
					if(loop_mode == LOOP_ALL){
						id = current_index + 1;
						if(id >= MusicLibrary.get_song_lists().size())
							id = 0;
					} else if(loop_mode == LOOP_1){
						id = current_index;
					} else if(loop_mode == LOOP_RANDOM){
						Random random = new Random();
						id = random.nextInt(MusicLibrary.get_song_lists().size());
					}
					play(id);
				}
			}
		});
		
		thread_update = new UpdateThread();
		thread_update.start();
	}
	
	/**
	 * Synchronized with play, stop and destroy, so a broadcast never reads the player while one of
	 * those is resetting it.
	 */
	private static synchronized void update_proc()
	{
		int elapsed_time = 0;
		int total_time = 0;
		String title;
		
		if(mediaPlayer == null)
			return;
		// Nothing is broadcast while the index is past the end of the active list.
		Song current_song = MusicLibrary.get_song_by_index(current_index);
		if(current_song == null)
			return;
		title = current_song.TITLE;
		
		Intent intent = new Intent(BROADCAST_UPDATE_MUSIC_INFO_jess_RGB);
		intent.putExtra(DATA_TITLE, title);
		intent.putExtra(DATA_LOOP_MODE, loop_mode);
		
		if(!b_already_start){
			intent.putExtra(DATA_ID, 0);
			// DURATION is the media store value in milliseconds, kept as a string. A null or
			// non-numeric value reports 0.
			try {
				total_time = Integer.parseInt(current_song.DURATION);
			} catch (NumberFormatException e) {
			}
			intent.putExtra(DATA_TOTAL_TIME, total_time);
			intent.putExtra(DATA_ELAPSED_TIME, 0);
			intent.putExtra(DATA_PLAYING, false);
			intent.putExtra(DATA_STARTED, false);
			intent.putExtra(DATA_LYRICS, "");
		} else {
			// Negative positions are reported as 0.
			if(mediaPlayer.getCurrentPosition() < 0)
				elapsed_time = 0;
			else
				elapsed_time = mediaPlayer.getCurrentPosition();
			
			intent.putExtra(DATA_ID, current_index);
			if(b_file_loaded && mediaPlayer.getDuration() >= 0){
				total_time = mediaPlayer.getDuration();
			}
			intent.putExtra(DATA_TOTAL_TIME, total_time);
			intent.putExtra(DATA_ELAPSED_TIME, elapsed_time);
			intent.putExtra(DATA_PLAYING, mediaPlayer.isPlaying());
			intent.putExtra(DATA_STARTED, true);
			
			if(MusicLrc.lyric != null){
				ArrayList<Sentence> sentences = MusicLrc.lyric.findAllSentences(-1, -1);
				// The first sentence with from_time at or before the elapsed time and to_time
				// after it supplies DATA_LYRICS; when none matches, no DATA_LYRICS extra is added.
				for(int i = 0;i < sentences.size();i++){
					Sentence sentence = sentences.get(i);
					
					long from_time = sentence.getFromTime();
					long to_time = sentence.getToTime();
					
					// open-ended last sentence
					if(to_time < 0)
						to_time = 214748364000L;
					
					// The replacement end time exceeds Integer.MAX_VALUE, so an open-ended
					// sentence matches every elapsed time from its start onward.
					if(elapsed_time >= from_time && elapsed_time < to_time){
						intent.putExtra(DATA_LYRICS, sentence.getContent());
						break;
					}
				}
			} else {
				intent.putExtra(DATA_LYRICS, "");
			}
		}

		
		m_context.sendBroadcast(intent);
	}
	
	public static synchronized void destroy()
	{
		stop();
		// After release the player cannot be reused, so init_play must run again before any
		// further playback.
		mediaPlayer.release();
	}
	public static synchronized void play(int index)
	{
		// An empty active list leaves the player untouched.
		if(MusicLibrary.get_song_lists().size() == 0)
			return;
		

		try {
			// Out-of-range indexes wrap: any negative index becomes the last one and any index at
			// or past the size becomes 0, so with 5 songs -1 gives 4 and 5 gives 0.
			current_index = index;
			if(current_index < 0)
				current_index = MusicLibrary.get_song_lists().size() - 1;
			if(current_index >= MusicLibrary.get_song_lists().size())
				current_index = 0;
			
			if(mediaPlayer.isPlaying()){
				b_force_stop = true;
				mediaPlayer.stop();
			}
			b_file_loaded = false;
			// reset returns the player to the idle state that setDataSource requires, whether it
			// was playing, paused or never started.
			mediaPlayer.reset();
			
			Song current_song = MusicLibrary.get_song_lists().get(current_index);
			if(current_song != null){
				mediaPlayer.setDataSource(current_song.DATA);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			// Runs synchronously even if setDataSource failed, in which case the resulting
			// exception is only logged; start happens in the prepared listener.
			mediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void play_pause()
	{
		if(mediaPlayer.isPlaying()){
			mediaPlayer.pause();
		} else {
			// Before the first start, or after stop, this loads the file at current_index;
			// otherwise it resumes from a pause.
			if(!b_already_start){
				play(current_index);
			} else {
				mediaPlayer.start();
			}
		}
	}
	
	public static void force_pause()
	{
		if(mediaPlayer.isPlaying()){
			mediaPlayer.pause();
		}
	}
	
	public static boolean is_playing()
	{
		return mediaPlayer.isPlaying();
	}
	
	public static synchronized void stop()
	{
		if(mediaPlayer.isPlaying()){
			b_force_stop = true;
			mediaPlayer.stop();
		}
		b_file_loaded = false;
		mediaPlayer.reset();
		// Goes back to the first track, so the next play_pause begins at index 0.
		b_already_start = false;
		current_index = 0;
	}
	
	public static void prev()
	{
		int id = current_index - 1;
		if(id < 0)
			id = MusicLibrary.get_song_lists().size() - 1;
		play(id);
	}
	
	public static void next()
	{
		int id = current_index + 1;
		if(id >= MusicLibrary.get_song_lists().size())
			id = 0;
		play(id);
	}
	
	public static void seek_to(int p)
	{
		// Positions past the duration are ignored rather than clamped.
		if(mediaPlayer != null && mediaPlayer.getDuration() >= p){
			mediaPlayer.seekTo(p);
		}
	}
	
	public static void set_volume(float vol)
	{
		volume = vol;
		mediaPlayer.setVolume(volume, volume);
	}
	
	public static float get_volume()
	{
		return volume;
	}
	
	public static void toggle_loop_mode()
	{
		// Cycles LOOP_ALL, LOOP_1, LOOP_RANDOM and back to LOOP_ALL; any other value stays
		// unchanged.
		if(loop_mode == LOOP_ALL)
			loop_mode = LOOP_1;
		else if(loop_mode == LOOP_1)
			loop_mode = LOOP_RANDOM;
		else if(loop_mode == LOOP_RANDOM)
			loop_mode = LOOP_ALL;
	}
	
	public static String get_current_title()
	{
		if(mediaPlayer == null)
			return "";
		if(!b_already_start)
			return "";
		
		if(current_index >= MusicLibrary.get_song_lists().size())
			return "";
		return MusicLibrary.get_song_lists().get(current_index).TITLE;
	}
	
	public static String get_current_artist()
	{
		if(mediaPlayer == null)
			return "";
		if(!b_already_start)
			return "";
		
		if(current_index >= MusicLibrary.get_song_lists().size())
			return "";
		return MusicLibrary.get_song_lists().get(current_index).ARTIST;
	}
	
	public static float get_current_percent()
	{
		float current_percent = 0;
		
		if(mediaPlayer == null)
			return current_percent;
		if(!b_already_start)
			return current_percent;
		
		int duration = mediaPlayer.getDuration();
		if(duration <= 0)
			return current_percent;
		
		int current_position = mediaPlayer.getCurrentPosition();
		// Fraction of the track played, for example 30000 ms of 120000 ms gives 0.25.
		current_percent = (float)current_position / (float)duration;
		
		return current_percent;
	}
	
	public static Bitmap get_current_album()
	{
		Bitmap bp = null;
		
		if(m_context == null)
			return bp;
		if(MusicLibrary.get_song_lists() == null)
			return bp;
		if(current_index >= MusicLibrary.get_song_lists().size())
			return bp;
		
		int songid = MusicLibrary.get_song_lists().get(current_index)._ID;
		// ALBUM_ID is a media store string; a null or non-numeric value makes parseInt throw here.
		int albumid = Integer.parseInt(MusicLibrary.get_song_lists().get(current_index).ALBUM_ID);		
		bp = getArtworkFromFile(m_context, songid, albumid);
		
		return bp;
	}
	
	public static int get_current_index()
	{
		return current_index;
	}

	private static Bitmap getArtworkFromFile(Context context, long songid, long albumid) {		
		Bitmap bm = null;
		Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
		// A negative album id falls back to the per-song album art URI; when both ids are negative
		// the call fails at once.
		if (albumid < 0 && songid < 0) {
			throw new IllegalArgumentException("Must specify an album or a song id");
		}
		// When no art exists, openFileDescriptor throws FileNotFoundException, which lands in the
		// empty catch, and the method returns null.
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();  
            FileDescriptor fd = null;
			ParcelFileDescriptor pfd = null;
			if (albumid < 0) {
				Uri uri = Uri.parse("content://media/external/audio/media/" + songid + "/albumart");
				pfd = context.getContentResolver().openFileDescriptor(uri, "r");
				if (pfd != null) {
					fd = pfd.getFileDescriptor();
				}
			} else {
				Uri uri = ContentUris.withAppendedId(sArtworkUri, albumid);
				pfd = context.getContentResolver().openFileDescriptor(uri, "r");
				if (pfd != null) {
					fd = pfd.getFileDescriptor();
				}
			}
            // The first decode reads only the dimensions; sample size stays 1, so the second
            // decode loads the image at full size.
            options.inSampleSize = 1;  
            // 只进行大小判断  
            options.inJustDecodeBounds = true;  
            // 调用此方法得到options得到图片大小  
			BitmapFactory.decodeFileDescriptor(fd, null, options);
            options.inSampleSize = 1;
            // 现在开始正式读入BitMap数据  
            options.inJustDecodeBounds = false;  
            options.inDither = false;  
            options.inPreferredConfig = Bitmap.Config.ARGB_8888; 
			bm = BitmapFactory.decodeFileDescriptor(fd, null, options);
			if (pfd != null)
				pfd.close();
		} catch (FileNotFoundException ex) {
		} catch (IOException ex) {
		}
		
		return bm;
	}
	
}
