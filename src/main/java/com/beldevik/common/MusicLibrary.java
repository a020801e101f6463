/*
 * Loads MP3 and WMA tracks from the device media store into song_lists, then builds favorites by
 * matching song ids read through Public.db against that list, so readSongFromSD must run before
 * readSongFromFavorite. The playlist field decides which of the two lists get_song_lists and
 * get_song_by_index serve, while contain_song and get_song_index_by_id always search song_lists.
 * favorites_add and favorites_delete change the in-memory list only after the matching Public.db
 * call returns true, which keeps the two in step.
 */
package com.beldevik.common;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Media;

import com.beldevik.hl6626_RGB_ISSC.Public;

import java.util.ArrayList;
import java.util.List;

public class MusicLibrary {
	public static List<Song> song_lists;
	public static List<Song> favorites;
	/**
	 * Any value other than playlist_default, including null, makes get_song_lists return
	 * favorites.
	 */
	public static Public.PLAYLIST_TYPE playlist;
	
	public static void destroy()
	{
		
	}
	
	public static List<Song> get_song_lists()
	{
		if(playlist == Public.PLAYLIST_TYPE.playlist_default){
			return song_lists;
		}
		else {
			return favorites;
		}
	}
	
	public static void readSongFromSD(Context context)
	{
		// A new list is made on each call, so a rescan replaces the old songs instead of appending
		// to them.
		song_lists = new ArrayList<Song>();
		
		// The two placeholders are bound in order to the two MIME types in selectionArgs.
		String selection = Media.MIME_TYPE + "=?" + " or "+ Media.MIME_TYPE +"=?";
		String[] selectionArgs = new String[] {
				"audio/mpeg",
				"audio/x-ms-wma"
		};
		Cursor cursor = context.getContentResolver().query(
				Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
						android.provider.BaseColumns._ID,
						 Media.DISPLAY_NAME,
						Media.TITLE,
						Media.DURATION,
						Media.ARTIST,
						Media.ALBUM,
						Media.YEAR,
						Media.MIME_TYPE,
						Media.SIZE,
						Media.DATA,
						Media.ALBUM_ID,
						Media.IS_MUSIC
				}, selection, selectionArgs, null);
		
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// skip entries not flagged as music
				if ("0".equals(cursor.getString(11)))
					continue;
				Song song = new Song();
				// Column indexes follow the projection order above, so index 11 is IS_MUSIC and 0
				// to 10 map to the fields set here; reordering the projection means renumbering
				// these reads.
				song._ID = cursor.getInt(0);
				song.DISPLAY_NAME = cursor.getString(1);
				song.TITLE = cursor.getString(2);
				song.DURATION = cursor.getString(3);
				song.ARTIST = cursor.getString(4);
				song.ALBUM = cursor.getString(5);
				song.YEAR = cursor.getString(6);
				song.MIME_TYPE = cursor.getString(7);
				song.SIZE = cursor.getString(8);
				song.DATA = cursor.getString(9);
				song.ALBUM_ID = cursor.getString(10);
				
				song_lists.add(song);
			}
			cursor.close();
		}		
	}
	public static void readSongFromFavorite(Context context)
	{
		favorites = new ArrayList<Song>();
		
		Public.db.open();
		Cursor favorite_cursor = Public.db.get_all_music_records();
		// An empty result skips the loop entirely; after one moveToFirst the loop advances with
		// moveToNext until isLast, so each row is visited exactly once.
		if(favorite_cursor != null && favorite_cursor.getCount() > 0){
			favorite_cursor.moveToFirst();
			
			int db_id;
			int song_id;
			
			while(true){
				// Column 0 becomes the copy's db_id and column 1 is matched against the media
				// store _ID.
				db_id = favorite_cursor.getInt(0);
				song_id = favorite_cursor.getInt(1);
				
				for(int i = 0;i < song_lists.size();i++){
					Song song = song_lists.get(i);
					if(song._ID == song_id){
						// Favorites hold new copies that carry db_id, not the song_lists objects;
						// an id with no match in song_lists is dropped without notice.
						Song _song = new Song();
						_song.db_id = db_id;
						_song._ID = song._ID;
						_song.ALBUM = song.ALBUM;
						_song.ALBUM_ID = song.ALBUM_ID;
						_song.ARTIST = song.ARTIST;
						_song.DATA = song.DATA;
						_song.DISPLAY_NAME = song.DISPLAY_NAME;
						_song.DURATION = song.DURATION;
						_song.MIME_TYPE = song.MIME_TYPE;
						_song.SIZE = song.SIZE;
						_song.TITLE = song.TITLE;
						_song.YEAR = song.YEAR;
						
						favorites.add(_song);
						break;
					}
				}
				
				if(favorite_cursor.isLast())
					break;
				favorite_cursor.moveToNext();
			}
		}
		if(favorite_cursor != null)
			favorite_cursor.close();
		Public.db.close();
	}
	public static Song get_song_by_index(int index)
	{
		// Only the upper bound is checked, so callers pass a non-negative index; an index past the
		// end returns null.
		if(playlist == Public.PLAYLIST_TYPE.playlist_default){
			if(index < song_lists.size())
				return song_lists.get(index);
		} else if(playlist == Public.PLAYLIST_TYPE.playlist_favorites){
			if(index < favorites.size())
				return favorites.get(index);
		} 
		
		return null;
	}
	public static boolean contain_song(int song_id)
	{
		boolean b_ret = false;
		
		for(int i = 0;i < song_lists.size();i++){
			Song _song = song_lists.get(i);
			if(_song._ID == song_id){
				b_ret = true;
				break;
			}
		}
		
		return b_ret;
	}
	public static int get_song_index_by_id(int song_id)
	{
		int index = -1;
		
		for(int i = 0;i < song_lists.size();i++){
			Song _song = song_lists.get(i);
			if(_song._ID == song_id){
				index = i;
				break;
			}
		}
		
		return index;
	}
	public static boolean favorites_contain(Song song)
	{
		boolean b_ret = false;
		for(Song _song : favorites){
			if(song._ID == _song._ID){
				b_ret = true;
				break;
			}
		}
		return b_ret;
	}
	public static int favorites_get_index_by_id(int id) {
		int index = -1;
		for(int i = 0;i < favorites.size();i++){
			Song _song = favorites.get(i);
			if(id == _song._ID){
				index = i;
				break;
			}
		}
		return index;
	}
	
	public static boolean favorites_add(Song song) {
		boolean b_ret = false;
		
		// A song already present by _ID returns false without touching Public.db.
		if(favorites_contain(song))
			b_ret = false;
		else {
			Public.db.open();
			b_ret = Public.db.insert_music_record(song._ID);
			Public.db.close();
			if(b_ret){
				favorites.add(song);
			}
		}
		return b_ret;
	}
	public static boolean favorites_delete(Song song)
	{
		boolean b_ret = false;
		
		if(!favorites_contain(song))
			b_ret = false;
		else {
			Public.db.open();
			b_ret = Public.db.delete_music_record_by_song_id(song._ID);
			Public.db.close();
			if(b_ret){
				// Removes the first favorites entry with this _ID, which favorites_contain has
				// just confirmed exists.
				int location = favorites_get_index_by_id(song._ID);
				favorites.remove(location);
			}
		}

		return b_ret;
	}
}
