/*
 * Holds one media store track with numeric values kept as strings; db_id is set only on favorites
 * copies.
 */
package com.beldevik.common;

public class Song {
	public int _ID;
	public int db_id;
	public String DISPLAY_NAME;
	public String TITLE;
	public String DURATION;
	public String ALBUM;
	public String ALBUM_ID;
	public String DATA; //file path
	public String YEAR;
	public String ARTIST;
	public String MIME_TYPE;
	public String SIZE;
}
