/*
 * Reads the whole reader line by line, turns each leading time tag into a sentence, sorts all
 * sentences by start time, then rebuilds them so each ends where the next begins; the reader is
 * closed once input runs out.
 */
package com.beldevik.lrcparser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads .lrc text: lines of one or more [mm:ss.xx] time tags followed by the words. Tag lines
 * such as [ti:...] carry no time and are skipped. Each sentence lasts until the next one starts.
 */
public class LrcParser {
	private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");

	public static Lyric create(BufferedReader in) throws IOException {
		ArrayList<Sentence> lines = new ArrayList<Sentence>();
		String line;
		while ((line = in.readLine()) != null) {
			Matcher m = TIME_TAG.matcher(line);
			int end = 0;
			ArrayList<Long> line_times = new ArrayList<Long>();
			// Only tags packed at the very start of a line count, and any text ends the loop; for
			// "[1:2:3]Hi", minutes 1, seconds 2 and fraction 3 give 60000 + 2000 + 300 = 62300 ms.
			while (m.find() && m.start() == end) {
				// A digit run too long for a long makes parseLong throw NumberFormatException out
				// of create.
				long ms = Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000;
				if (m.group(3) != null) {
					// ".5" is half a second, ".05" five hundredths, ".005" five thousandths
					String fraction = (m.group(3) + "00").substring(0, 3);
					ms += Long.parseLong(fraction);
				}
				line_times.add(ms);
				end = m.end();
			}
			for (Long t : line_times)
				lines.add(new Sentence(t, -1, line.substring(end).trim()));
		}
		in.close();

		// Collections.sort is stable, so sentences with equal times keep their file order.
		Collections.sort(lines, new Comparator<Sentence>() {
			public int compare(Sentence a, Sentence b) {
				return Long.compare(a.getFromTime(), b.getFromTime());
			}
		});
		ArrayList<Sentence> sentences = new ArrayList<Sentence>();
		for (int i = 0; i < lines.size(); i++) {
			long to_time = i + 1 < lines.size() ? lines.get(i + 1).getFromTime() : -1;
			sentences.add(new Sentence(lines.get(i).getFromTime(), to_time, lines.get(i).getContent()));
		}
		return new Lyric(sentences);
	}
}
