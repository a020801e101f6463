/*
 * Fields are set only by the constructor and read through getters; LrcParser first builds each
 * sentence with to-time -1, then rebuilds it with the next sentence's start.
 */
package com.beldevik.lrcparser;

/**
 * One lyric line: its text and the time range, in milliseconds, it is shown for. A to-time of -1
 * means open-ended (the last line).
 */
public class Sentence {
	private long from_time;
	private long to_time;
	private String content;

	public Sentence(long from_time, long to_time, String content) {
		this.from_time = from_time;
		this.to_time = to_time;
		this.content = content;
	}

	public long getFromTime() {
		return from_time;
	}

	public long getToTime() {
		return to_time;
	}

	public String getContent() {
		return content;
	}
}
