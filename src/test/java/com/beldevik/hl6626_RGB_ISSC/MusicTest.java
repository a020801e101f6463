/*
 * Exercises the music page of the main screen: songs listed from the media store rows, playing and
 * seeking, lyrics, the volume controls and a favorites playlist restored at launch. Songs and LRC
 * files are set up before launch(). openMusicPage() taps the tab and runs frames so the list is
 * drawn. text() and background() read labels and drawable ids. Time-dependent checks idle the
 * looper for a span and then poll with waitFor, because the labels change some time after the
 * player does.
 */
package com.beldevik.hl6626_RGB_ISSC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.provider.MediaStore.Audio.Media;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldevik.common.DbHelper;
import com.beldevik.common.MusicPlayer;
import com.beldevik.common.Preferences;
import com.beldevik.lrcparser.LrcParser;
import com.beldevik.lrcparser.Sentence;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;

/** The music page of the main screen. */
public class MusicTest extends AppTest {
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int background(int id) {
        return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private ListView openMusicPage() {
        tap(main.findViewById(R.id.btn_tab_music), 0.5f, 0.5f);
        // The list is returned only after frames(main) has run, so its rows are laid out when a
        // test reads them with getChildAt.
        frames(main);
        return (ListView) main.findViewById(R.id.list_music);
    }

    @Test
    public void startListsMp3AndWmaSongsWithTitleAndArtist() {
        addThreeSongs();
        launch();
        ListView list = openMusicPage();
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getChildAt(1);
        assertEquals("Two", ((TextView) row.findViewById(R.id.lbl_music_title)).getText());
        assertEquals("Bob", ((TextView) row.findViewById(R.id.lbl_music_artist)).getText());
        assertEquals(main.getString(R.string.default_playlist), text(R.id.lbl_playlist_name));
    }

    @Test
    public void emptyMediaStoreShowsNoSongsAndPlayDoesNothing() throws Exception {
        launch();
        ListView list = openMusicPage();
        assertEquals(0, list.getAdapter().getCount());
        tap(main.findViewById(R.id.btn_play), 0.5f, 0.5f);
        tap(main.findViewById(R.id.btn_next), 0.5f, 0.5f);
        assertFalse(MusicPlayer.is_playing());
    }

    @Test
    public void rowsPlayAndTheControlsAndProgressFollowThePlayer() throws Exception {
        addThreeSongs();
        launch();
        ListView list = openMusicPage();
        tap(list.getChildAt(1), 0.5f, 0.5f);
        idleFor(200);
        assertTrue(MusicPlayer.is_playing());
        idleFor(5000);
        waitFor(() -> text(R.id.lbl_music_title).equals("Two") && text(R.id.lbl_elapsed_time).equals("00:05"));
        assertEquals("01:30", text(R.id.lbl_total_time));
        assertEquals(R.drawable.btn_pause, background(R.id.btn_play));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.icon_note).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.icon_note).getVisibility());
        SeekBar progress = (SeekBar) main.findViewById(R.id.seekbar_music_progressbar);
        assertEquals(90000, progress.getMax());

        tap(main.findViewById(R.id.btn_play), 0.5f, 0.5f);
        assertFalse(MusicPlayer.is_playing());
        waitFor(() -> background(R.id.btn_play) == R.drawable.btn_play);
        tap(main.findViewById(R.id.btn_play), 0.5f, 0.5f);
        assertTrue(MusicPlayer.is_playing());

        tap(main.findViewById(R.id.btn_next), 0.5f, 0.5f);
        waitFor(() -> text(R.id.lbl_music_title).equals("Three") && text(R.id.lbl_total_time).equals("02:00"));

        // a tap halfway along the progress bar seeks to the middle of the song
        tap(progress, 0.5f, 0.5f);
        assertTrue(MusicPlayer.is_playing());
        // Three lasts 120000, so the half-way tap seeks to 60000. The label may fall either side
        // of the whole minute, so 00:59 is accepted too.
        waitFor(() -> text(R.id.lbl_elapsed_time).equals("01:00") || text(R.id.lbl_elapsed_time).equals("00:59"));

        // at the end of the last song the first one starts (loop all)
        idleFor(61000);
        waitFor(() -> text(R.id.lbl_music_title).equals("One"));
        assertTrue(MusicPlayer.is_playing());
    }

    @Test
    public void songWithNoDurationInTheMediaStoreIsShownAndPlays() throws Exception {
        // Without DURATION, the total reads 00:00 until playback starts, and 01:00 once the song
        // plays.
        addSong(1, "One", "Ann", "audio/mpeg", 60000);
        MediaStoreProvider.rows.get(0).remove(Media.DURATION);
        launch();
        openMusicPage();
        waitFor(() -> text(R.id.lbl_music_title).equals("One") && text(R.id.lbl_total_time).equals("00:00"));
        tap(main.findViewById(R.id.btn_play), 0.5f, 0.5f);
        waitFor(() -> text(R.id.lbl_total_time).equals("01:00"));
    }

    @Test
    public void lyricsLabelShowsTheLineWhoseTimeHoldsTheElapsedTime() throws Exception {
        addThreeSongs();
        // The second line carries two times, so it shows from 10 s to 20.5 s and again from 30 s.
        // The idles reach about 11 s (second line), 21 s (third), 31 s (second) and 91 s, where it
        // is still second because no later time follows.
        Files.write(new File(folder.getRoot(), "Three.lrc").toPath(),
                ("[ti:Three]\n[00:00.00]first line\n[00:10.00][00:30.00]second line\n[00:20.50]third line\n").getBytes());
        launch();
        ListView list = openMusicPage();
        tap(list.getChildAt(2), 0.5f, 0.5f);
        waitFor(() -> text(R.id.lbl_music_lyrics).equals("first line"));
        idleFor(11000);
        waitFor(() -> text(R.id.lbl_music_lyrics).equals("second line"));
        idleFor(10000);
        waitFor(() -> text(R.id.lbl_music_lyrics).equals("third line"));
        idleFor(10000);
        waitFor(() -> text(R.id.lbl_music_lyrics).equals("second line"));
        idleFor(60000);
        waitFor(() -> text(R.id.lbl_music_lyrics).equals("second line") && text(R.id.lbl_elapsed_time).startsWith("01"));
    }

    @Test
    public void lrcFractionsOfOneTwoOrThreeDigitsAreTenthsHundredthsAndThousandths() throws Exception {
        // One fraction digit counts tenths, two count hundredths and three count thousandths: .5,
        // .05 and .005 add 500, 50 and 5 to 1000, and [01:02] with no fraction gives 62000. The
        // untagged line yields nothing. Sentences come back sorted by start, each ends where the
        // next begins (1050 for c), and the last has no end, -1.
        ArrayList<Sentence> sentences = LrcParser.create(new BufferedReader(new StringReader(
                "[00:01.5]a\n[00:01.05]b\n[00:01.005]c\n[01:02]d\nno tag\n"))).findAllSentences(-1, -1);
        long[] from = new long[sentences.size()];
        for (int i = 0; i < from.length; i++)
            from[i] = sentences.get(i).getFromTime();
        assertArrayEquals(new long[] { 1005, 1050, 1500, 62000 }, from);
        assertEquals("c", sentences.get(0).getContent());
        assertEquals(1050, sentences.get(0).getToTime());
        assertEquals(-1, sentences.get(3).getToTime());
    }

    @Test
    public void volumeBarMuteAndVolumeKeysDriveTheMusicStream() throws Exception {
        launch();
        openMusicPage();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = (SeekBar) main.findViewById(R.id.seekbar_volume);
        tap(volume, 0.5f, 0.5f);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        tap(main.findViewById(R.id.btn_mute), 0.5f, 0.5f);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(volume.isEnabled());
        tap(main.findViewById(R.id.btn_mute), 0.5f, 0.5f);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // the phone raises the stream on the volume key; the bar follows
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        idleFor(200);
        assertEquals(volume.getMax(), volume.getProgress());
    }

    @Test
    public void favoritesStoredEarlierAreShownWhenThatPlaylistWasChosen() {
        addThreeSongs();
        DbHelper db = new DbHelper(app);
        db.open();
        db.insert_music_record(3);
        db.insert_music_record(99);
        db.close();
        Preferences.setPreferences(app, "key_playlist_type", Public.PLAYLIST_TYPE.playlist_favorites.ordinal());
        launch();
        ListView list = openMusicPage();
        assertEquals(main.getString(R.string.favorites_playlist), text(R.id.lbl_playlist_name));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Three", ((TextView) list.getChildAt(0).findViewById(R.id.lbl_music_title)).getText());
    }
}
