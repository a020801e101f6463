/*
 * All reads go through songs(), so a subclass can pick another static MusicLibrary list and keep
 * the row drawing; the caller sets current_position and calls notifyDataSetChanged to move the
 * mark.
 */
package com.beldevik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldevik.common.MusicLibrary;
import com.beldevik.common.Song;
import com.beldevik.hl6626_RGB_ISSC.R;

import java.util.List;

/**
 * Rows of the device's songs; the row at current_position, the playing song, is marked.
 */
public class MusicListAdapter extends BaseAdapter {
	/**
	 * -1 matches no row, since positions start at 0.
	 */
	public int current_position = -1;
	private Context context;

	public MusicListAdapter(Context context) {
		this.context = context;
	}

	protected List<Song> songs() {
		return MusicLibrary.song_lists;
	}

	public int getCount() {
		return songs().size();
	}

	public Object getItem(int position) {
		return songs().get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = LayoutInflater.from(context).inflate(R.layout.music_list_item, parent, false);
		Song song = songs().get(position);
		((TextView) view.findViewById(R.id.lbl_music_title)).setText(song.TITLE);
		((TextView) view.findViewById(R.id.lbl_music_artist)).setText(song.ARTIST);
		// INVISIBLE keeps the icon's space, so titles line up whether a row is marked or not;
		// visibility is set either way because rows are recycled.
		view.findViewById(R.id.icon_note).setVisibility(position == current_position ? View.VISIBLE : View.INVISIBLE);
		return view;
	}
}
