/*
 * Holds the sentence list it is given, without copying it, and answers overlap queries by scanning
 * the whole list.
 */
package com.beldevik.lrcparser;

import java.util.ArrayList;

/**
 * The sentences of one .lrc file, in time order.
 */
public class Lyric {
	private ArrayList<Sentence> sentences;

	public Lyric(ArrayList<Sentence> sentences) {
		this.sentences = sentences;
	}

	/**
	 * Returns the sentences whose time range meets [from, to]; a negative bound is left open, so
	 * -1, -1 gives every sentence.
	 */
	public ArrayList<Sentence> findAllSentences(long from, long to) {
		ArrayList<Sentence> result = new ArrayList<Sentence>();
		for (Sentence sentence : sentences) {
			boolean before_end = to < 0 || sentence.getFromTime() <= to;
			// The end test is strict: with sentences 0 to 5000 and 5000 onward, a query of 5000,
			// 5000 returns only the second.
			boolean after_start = from < 0 || sentence.getToTime() < 0 || sentence.getToTime() > from;
			if (before_end && after_start)
				result.add(sentence);
		}
		return result;
	}
}
