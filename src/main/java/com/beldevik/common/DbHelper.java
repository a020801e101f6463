/*
 * Creates the table on first open, then offers read-all, insert and delete-by-song-id over the one
 * writable database that open stores; every other method needs open to have run first.
 */
package com.beldevik.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beldevik.hl6626_RGB_ISSC.Public;

/**
 * The favorites store: one table of song ids, each row with its own id. Callers open it before
 * use and close it after.
 */
public class DbHelper extends SQLiteOpenHelper {
	private SQLiteDatabase db;

	public DbHelper(Context context) {
		// Version 1 with an empty onUpgrade: raising the version would leave the existing table as
		// it is.
		super(context, Public.db_name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Public.table_music_list + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Public.music_column_song_id + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void open() {
		db = getWritableDatabase();
	}

	/**
	 * Column 0 is the row id, column 1 the song id, oldest first.
	 */
	public Cursor get_all_music_records() {
		return db.query(Public.table_music_list, new String[] { "_id", Public.music_column_song_id },
				null, null, null, null, "_id");
	}

	public boolean insert_music_record(int song_id) {
		ContentValues values = new ContentValues();
		values.put(Public.music_column_song_id, song_id);
		// insert reports failure as -1, which becomes false here.
		return db.insert(Public.table_music_list, null, values) != -1;
	}

	public boolean delete_music_record_by_song_id(int song_id) {
		// Removes every row with that song id, since nothing on insert stops the same id being
		// stored twice; returns true if at least one row went.
		return db.delete(Public.table_music_list, Public.music_column_song_id + "=?",
				new String[] { String.valueOf(song_id) }) > 0;
	}
}
