/*
 * Holds one immutable reading of a stream server's figures. parse builds it from the page text,
 * and empty() stands for a reading that failed.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.text.Html;

/**
 * A live stream's figures as its server's 7.html page gives them. The page's body is seven
 * comma-separated values: current listeners, status (1 while a source is on the air), peak
 * listeners, max listeners, unique listeners, bitrate in kbps, and the title on the air, which
 * may itself hold commas.
 */
public class StreamInfo {

	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String title;

	StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String title) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	/**
	 * The shared instance that stands for no figures; callers compare with it by reference.
	 */
	public static StreamInfo empty() {
		return EMPTY;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Null unless the page's text, once its tags are gone, holds six whole numbers and a title.
	 */
	static StreamInfo parse(String page) {
		// Tags are stripped first, then the text is split into at most seven fields so that commas
		// stay inside the title: "<body>5,1,9,100,4,128,Song, Part 2</body>" gives the title
		// "Song, Part 2".
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// At least six commas are needed; fewer fields mean the server sent some other page.
		if (values.length < 7) {
			return null;
		}
		try {
			// The numbers are trimmed of spaces, and the title goes through Html.fromHtml so that
			// entities such as &amp; come out as text.
			return new StreamInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()),
					Html.fromHtml(values[6]).toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
