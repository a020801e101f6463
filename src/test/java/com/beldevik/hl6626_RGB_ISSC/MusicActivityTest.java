/*
 * Tests the separate music screen opened from the main screen's music tab. openMusicScreen() taps
 * the open button, pauses main and builds the music activity from the intent main started, keeping
 * its controller and activity in fields. back() finishes that activity, tears it down and resumes
 * main, so the two are used in that order. Favorites and the chosen playlist are checked across a
 * full destroy and relaunch of main, through MusicLibrary's shared state and Preferences.
 */
package com.beldevik.hl6626_RGB_ISSC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.beldevik.common.MusicLibrary;
import com.beldevik.common.MusicPlayer;
import com.beldevik.common.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The music screen opened from the main screen. */
public class MusicActivityTest extends AppTest {
    private ActivityController<MusicActivity> musicController;
    private MusicActivity music;

    private void openMusicScreen() {
        showPage(R.id.btn_tab_music);
        tap(main.findViewById(R.id.btn_open_music), 0.5f, 0.5f);
        controller.pause();
        // The intent comes from main's shadow, so the music activity is built from exactly what
        // main sent, and setup() carries it through to resumed.
        musicController = Robolectric.buildActivity(MusicActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        music = musicController.get();
        idle();
    }

    private void showMusicPage(int tab) {
        tap(music.findViewById(tab), 0.5f, 0.5f);
        frames(music);
    }

    private void back() {
        tap(music.findViewById(R.id.btn_back), 0.5f, 0.5f);
        assertTrue(music.isFinishing());
        // The finished activity is paused, stopped and destroyed, and main is resumed, by hand,
        // because the test controls every lifecycle step.
        musicController.pause().stop().destroy();
        controller.resume();
        idle();
    }

    private void tapRow(int list, int row) {
        tap(((ListView) music.findViewById(list)).getChildAt(row), 0.5f, 0.5f);
    }

    private boolean titleIs(String title) {
        return ((TextView) music.findViewById(R.id.lbl_music_title)).getText().toString().equals(title);
    }

    private int image(int id) {
        return shadowOf(music.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private String title(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.lbl_music_title)).getText().toString();
    }

    @Test
    public void currentSongIsAddedToFavoritesKeptAcrossARestartAndRemoved() throws Exception {
        addThreeSongs();
        launch();
        openMusicScreen();
        tapRow(R.id.list_music, 1);
        showMusicPage(R.id.btn_tab_album);
        // The favorites image follows the current song after a delay, so the test waits for the
        // unselected drawable before tapping.
        waitFor(() -> image(R.id.btn_favorites) == R.drawable.btn_favorites);
        tap(music.findViewById(R.id.btn_favorites), 0.5f, 0.5f);
        assertEquals(music.getString(R.string.add_to_favorites), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_favorites_select, image(R.id.btn_favorites));
        showMusicPage(R.id.btn_tab_favorite);
        ListView favorites = (ListView) music.findViewById(R.id.list_favorite);
        assertEquals(1, favorites.getAdapter().getCount());
        assertEquals("Two", title(favorites, 0));

        back();
        controller.pause().stop().destroy();
        launch();
        assertEquals(1, MusicLibrary.favorites.size());
        assertEquals("Two", MusicLibrary.favorites.get(0).TITLE);

        openMusicScreen();
        tapRow(R.id.list_music, 1);
        showMusicPage(R.id.btn_tab_album);
        waitFor(() -> image(R.id.btn_favorites) == R.drawable.btn_favorites_select);
        tap(music.findViewById(R.id.btn_favorites), 0.5f, 0.5f);
        assertEquals(music.getString(R.string.removed_from_favorites), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_favorites, image(R.id.btn_favorites));
        assertEquals(0, ((ListView) music.findViewById(R.id.list_favorite)).getAdapter().getCount());
        controller.pause().stop().destroy();
        launch();
        assertEquals(0, MusicLibrary.favorites.size());
    }

    @Test
    public void songChosenFromFavoritesMakesTheMainScreenShowFavorites() throws Exception {
        addThreeSongs();
        launch();
        openMusicScreen();
        tapRow(R.id.list_music, 2);
        showMusicPage(R.id.btn_tab_album);
        waitFor(() -> image(R.id.btn_favorites) == R.drawable.btn_favorites);
        tap(music.findViewById(R.id.btn_favorites), 0.5f, 0.5f);
        showMusicPage(R.id.btn_tab_favorite);
        tapRow(R.id.list_favorite, 0);
        waitFor(() -> titleIs("Three"));
        assertEquals(Public.PLAYLIST_TYPE.playlist_favorites, MusicLibrary.playlist);
        assertEquals(1, Preferences.getPreferences(music, "key_playlist_type", 0));

        back();
        assertEquals(main.getString(R.string.favorites_playlist),
                ((TextView) main.findViewById(R.id.lbl_playlist_name)).getText().toString());
        ListView list = (ListView) main.findViewById(R.id.list_music);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Three", title(list, 0));
    }

    @Test
    public void loopCyclesAllOneRandomAndLoopOneReplaysTheSong() throws Exception {
        addThreeSongs();
        launch();
        openMusicScreen();
        tapRow(R.id.list_music, 1);
        waitFor(() -> image(R.id.btn_loop) == R.drawable.btn_loop_all);
        for (int loop : new int[] { R.drawable.btn_loop_1, R.drawable.btn_loop_random, R.drawable.btn_loop_all,
                R.drawable.btn_loop_1 }) {
            tap(music.findViewById(R.id.btn_loop), 0.5f, 0.5f);
            // The lambda captures this pass's own loop value, so each wait checks the drawable
            // expected at that step.
            waitFor(() -> image(R.id.btn_loop) == loop);
        }

        idleFor(85000);
        assertTrue(MusicPlayer.get_current_percent() > 0.9f);
        idleFor(10000);
        assertEquals(1, MusicPlayer.get_current_index());
        assertTrue(MusicPlayer.is_playing());
        assertTrue(MusicPlayer.get_current_percent() < 0.1f);
    }

    @Test
    public void previousWrapsToTheLastSongAndStopReturnsToTheFirst() throws Exception {
        addThreeSongs();
        launch();
        openMusicScreen();
        tapRow(R.id.list_music, 1);
        tap(music.findViewById(R.id.btn_prev), 0.5f, 0.5f);
        waitFor(() -> titleIs("One"));
        tap(music.findViewById(R.id.btn_prev), 0.5f, 0.5f);
        // the update thread may report the new song once before it starts: wait for both
        waitFor(() -> titleIs("Three") && image(R.id.btn_play) == R.drawable.btn_pause);

        tap(music.findViewById(R.id.btn_stop), 0.5f, 0.5f);
        assertFalse(MusicPlayer.is_playing());
        waitFor(() -> titleIs("One")
                && image(R.id.btn_play) == R.drawable.btn_play);
    }

    @Test
    public void exitClosesTheMusicScreenAndTheMainScreen() {
        launch();
        openMusicScreen();
        tap(music.findViewById(R.id.btn_exit), 0.5f, 0.5f);
        assertTrue(music.isFinishing());
        controller.resume();
        assertTrue(main.isFinishing());
    }

    @Test
    public void favoritesButtonChangesNothingWithoutSongs() {
        launch();
        openMusicScreen();
        showMusicPage(R.id.btn_tab_album);
        tap(music.findViewById(R.id.btn_favorites), 0.5f, 0.5f);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, MusicLibrary.favorites.size());
        assertEquals(R.drawable.btn_favorites, image(R.id.btn_favorites));
    }
}
