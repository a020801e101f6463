/*
 * Differs only in songs(), so the count, the rows and the current_position mark all index
 * MusicLibrary.favorites instead of the full song list.
 */
package com.beldevik.adapter;

import android.content.Context;

import com.beldevik.common.MusicLibrary;
import com.beldevik.common.Song;

import java.util.List;

/**
 * The favorites' rows, drawn as MusicListAdapter draws the device's songs.
 */
public class FavoritesListAdapter extends MusicListAdapter {
	public FavoritesListAdapter(Context context) {
		super(context);
	}

	@Override
	protected List<Song> songs() {
		return MusicLibrary.favorites;
	}
}
