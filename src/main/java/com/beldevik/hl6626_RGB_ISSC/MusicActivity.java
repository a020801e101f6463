/*
 * Wires three tabs to a three-page pager, two song lists to the static MusicPlayer, and a row of
 * player buttons to its calls. The screen never polls the player; it redraws from MusicPlayer's
 * update broadcast, whose receiver lives from onCreate to onDestroy. The favorites button toggles
 * the current song in MusicLibrary's favorites and then refreshes the favorites list and its own
 * image.
 */
package com.beldevik.hl6626_RGB_ISSC;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldevik.adapter.FavoritesListAdapter;
import com.beldevik.adapter.MainPagerAdapter;
import com.beldevik.adapter.MusicListAdapter;
import com.beldevik.common.MusicLibrary;
import com.beldevik.common.MusicPlayer;
import com.beldevik.common.Preferences;
import com.beldevik.common.Song;

/**
 * The music screen: the song list, the current song's album with its favorites button, and the
 * favorites list, over the player's controls.
 */
public class MusicActivity extends Activity {
    private ViewPager view_pager;
    private Button btn_tab_music, btn_tab_album, btn_tab_favorite;
    private ListView list_music, list_favorite;
    private MusicListAdapter music_list_adapter;
    private FavoritesListAdapter favorites_list_adapter;
    private ImageView img_album;
    private Button btn_favorites;
    private Button btn_prev, btn_play, btn_next, btn_stop, btn_loop;
    private Button btn_back, btn_exit;
    private TextView lbl_music_title;
    /**
     * Index of the song whose album and favorites image are shown; -1 matches no song, so the
     * first broadcast always loads them.
     */
    private int album_index = -1;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, since Android refuses window features once content is
        // set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.music);

        view_pager = (ViewPager) findViewById(R.id.pager);
        // Pages 0, 1 and 2 are the layout's first three pager children, in the order the tab
        // buttons below select them.
        view_pager.setAdapter(new MainPagerAdapter());
        btn_tab_music = (Button) findViewById(R.id.btn_tab_music);
        btn_tab_album = (Button) findViewById(R.id.btn_tab_album);
        btn_tab_favorite = (Button) findViewById(R.id.btn_tab_favorite);
        btn_tab_music.setOnClickListener(onClickTab);
        btn_tab_album.setOnClickListener(onClickTab);
        btn_tab_favorite.setOnClickListener(onClickTab);

        list_music = (ListView) findViewById(R.id.list_music);
        list_favorite = (ListView) findViewById(R.id.list_favorite);
        music_list_adapter = new MusicListAdapter(this);
        favorites_list_adapter = new FavoritesListAdapter(this);
        list_music.setAdapter(music_list_adapter);
        list_favorite.setAdapter(favorites_list_adapter);
        // Both lists share one handler, which tells them apart by the parent it is given.
        list_music.setOnItemClickListener(onClickSong);
        list_favorite.setOnItemClickListener(onClickSong);

        img_album = (ImageView) findViewById(R.id.img_album);
        btn_favorites = (Button) findViewById(R.id.btn_favorites);
        btn_favorites.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Acts on whatever song MusicPlayer currently indexes; if the library returns none
                // for that index, nothing changes.
                Song song = MusicLibrary.get_song_by_index(MusicPlayer.get_current_index());
                if (song == null)
                    return;
                // A toast appears only when the add or remove reports success, but the list and
                // the button image are refreshed either way.
                if (MusicLibrary.favorites_contain(song)) {
                    if (MusicLibrary.favorites_delete(song))
                        Public.ShowToast(MusicActivity.this, getString(R.string.removed_from_favorites));
                } else if (MusicLibrary.favorites_add(song)) {
                    Public.ShowToast(MusicActivity.this, getString(R.string.add_to_favorites));
                }
                favorites_list_adapter.notifyDataSetChanged();
                show_favorite(song);
            }
        });

        btn_prev = (Button) findViewById(R.id.btn_prev);
        btn_play = (Button) findViewById(R.id.btn_play);
        btn_next = (Button) findViewById(R.id.btn_next);
        btn_stop = (Button) findViewById(R.id.btn_stop);
        btn_loop = (Button) findViewById(R.id.btn_loop);
        btn_prev.setOnClickListener(onClickMusicControl);
        btn_play.setOnClickListener(onClickMusicControl);
        btn_next.setOnClickListener(onClickMusicControl);
        btn_stop.setOnClickListener(onClickMusicControl);
        btn_loop.setOnClickListener(onClickMusicControl);

        lbl_music_title = (TextView) findViewById(R.id.lbl_music_title);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        btn_exit = (Button) findViewById(R.id.btn_exit);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike back, this sets the shared Public.b_force_quit flag before finishing.
                Public.b_force_quit = true;
                finish();
            }
        });

        // Registered here and unregistered in onDestroy; the action must match what MusicPlayer
        // broadcasts, or the screen stops updating.
        registerReceiver(mIntentReceiver, new IntentFilter(MusicPlayer.BROADCAST_UPDATE_MUSIC_INFO_jess_RGB));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreate always registers, so there is always a registration to remove; unregistering
        // one never made would throw IllegalArgumentException.
        unregisterReceiver(mIntentReceiver);
    }

    private View.OnClickListener onClickTab = new View.OnClickListener() {
        public void onClick(View v) {
            // Views are matched by identity; any view other than the first two tabs, the favorites
            // tab included, opens page 2.
            if (v == btn_tab_music)
                view_pager.setCurrentItem(0, true);
            else if (v == btn_tab_album)
                view_pager.setCurrentItem(1, true);
            else
                view_pager.setCurrentItem(2, true);
        }
    };

    private AdapterView.OnItemClickListener onClickSong = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The playlist follows the list that was tapped and is set before play, since position
            // counts rows of that list alone.
            MusicLibrary.playlist = parent == list_music ? Public.PLAYLIST_TYPE.playlist_default
                    : Public.PLAYLIST_TYPE.playlist_favorites;
            // Stored as the enum's ordinal, so reordering PLAYLIST_TYPE would change what a saved
            // value means.
            Preferences.setPreferences(MusicActivity.this, "key_playlist_type", MusicLibrary.playlist.ordinal());
            MusicPlayer.play(position);
        }
    };

    private View.OnClickListener onClickMusicControl = new View.OnClickListener() {
        public void onClick(View v) {
            // Each button calls one static MusicPlayer method; the screen's images change only
            // when the player's next broadcast arrives.
            if (v == btn_prev)
                MusicPlayer.prev();
            else if (v == btn_play)
                MusicPlayer.play_pause();
            else if (v == btn_next)
                MusicPlayer.next();
            else if (v == btn_stop)
                MusicPlayer.stop();
            else if (v == btn_loop)
                MusicPlayer.toggle_loop_mode();
        }
    };

    private void show_favorite(Song song) {
        // Chooses the selected or plain background from current membership, so the image is right
        // both after a toggle and after a song change.
        btn_favorites.setBackgroundResource(MusicLibrary.favorites_contain(song)
                ? R.drawable.btn_favorites_select : R.drawable.btn_favorites);
    }

    /**
     * Keeps the title, the play and loop images, the marked row and, when the song changes, the
     * album and favorites button current.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an id is taken as index 0.
            int id = intent.getIntExtra(MusicPlayer.DATA_ID, 0);
            lbl_music_title.setText(intent.getStringExtra(MusicPlayer.DATA_TITLE));
            btn_play.setBackgroundResource(intent.getBooleanExtra(MusicPlayer.DATA_PLAYING, false)
                    ? R.drawable.btn_pause : R.drawable.btn_play);
            // A missing loop mode shows loop-all, as does any value other than LOOP_1 and
            // LOOP_RANDOM.
            int loop_mode = intent.getIntExtra(MusicPlayer.DATA_LOOP_MODE, MusicPlayer.LOOP_ALL);
            if (loop_mode == MusicPlayer.LOOP_1)
                btn_loop.setBackgroundResource(R.drawable.btn_loop_1);
            else if (loop_mode == MusicPlayer.LOOP_RANDOM)
                btn_loop.setBackgroundResource(R.drawable.btn_loop_random);
            else
                btn_loop.setBackgroundResource(R.drawable.btn_loop_all);

            // Only the adapter of the active playlist gets the marker; the other keeps whatever
            // position it last had.
            MusicListAdapter adapter = MusicLibrary.playlist == Public.PLAYLIST_TYPE.playlist_default
                    ? music_list_adapter : favorites_list_adapter;
            // Redraws the list only when the marked row moves, not on every broadcast.
            if (adapter.current_position != id) {
                adapter.current_position = id;
                adapter.notifyDataSetChanged();
            }
            // The album lookup and the favorites image run once per song change; for example,
            // three broadcasts for song 2 load its album only on the first.
            if (album_index != id) {
                album_index = id;
                Bitmap album = MusicPlayer.get_current_album();
                if (album != null)
                    img_album.setImageBitmap(album);
                else
                    img_album.setImageResource(R.drawable.ic_disk);
                show_favorite(MusicLibrary.get_song_by_index(id));
            }
        }
    };
}
