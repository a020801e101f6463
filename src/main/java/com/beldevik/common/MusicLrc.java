/*
 * Looks for a .lrc file beside an audio file with the same base name, for example "/music/a.mp3"
 * gives "/music/a.lrc", reads it in the platform default charset and keeps the parsed result in
 * the static lyric field, which MusicPlayer reads on each status update.
 */
package com.beldevik.common;

import com.beldevik.hl6626_RGB_ISSC.Public;
import com.beldevik.lrcparser.LrcParser;
import com.beldevik.lrcparser.Lyric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class MusicLrc {
	public static Lyric lyric;
	
	public static boolean parser(String music_filename)
	{
		boolean b_ret = false;
		// Cleared first so a track with no lyric file does not keep the previous track's lyrics.
		lyric = null;
		
		int p = music_filename.lastIndexOf(".");
		// A path with no dot returns false and leaves lyric null.
		if(p != -1){
			String lrc_filename;
			lrc_filename = music_filename.substring(0,p);
			lrc_filename += ".lrc";
			
			if(Public.file_is_exists(lrc_filename)){
				File file = new File(lrc_filename);
				BufferedReader in = null;
				try {
					in = new BufferedReader(
							new InputStreamReader(
									new FileInputStream(file),
									Charset.defaultCharset().displayName()));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				try {
					lyric = LrcParser.create(in);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				b_ret = true;
			}
		}
		
		return b_ret;
	}
}
