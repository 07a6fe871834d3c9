/*
 * A MediaItem with a timestamp, ordered so that sorting puts the newest entry first; equality is
 * inherited and compares URLs.
 */
package com.zallezo.cloudcast;

import android.graphics.Bitmap;

public class HistoryEntry extends MediaItem implements Comparable {
	
	long timestamp;
	
	public HistoryEntry(int id, String title, String url, String fileName, long timestamp) {
		super(id, title, url, fileName);
		this.timestamp = timestamp;
	}
	
	/**
	 * Leaves timestamp at 0; HistoryManager builds these only as lookup keys, which match by URL
	 * alone.
	 */
	public HistoryEntry(String url) {
		super(url);
	}
	
	public HistoryEntry(String url, long timestamp) {
		super(url);
		this.timestamp = timestamp;
	}
	
	public HistoryEntry(String url, String title, long timestamp) {
		super(title, url);
		this.timestamp = timestamp;
	}
	
	public HistoryEntry(String url, Bitmap icon, long timestamp) {
		super(null, url, icon);
		this.timestamp = timestamp;
	}
	
	public HistoryEntry(String url, String title, Bitmap icon, long timestamp) {
		super(title, url, icon);
		this.timestamp = timestamp;
	}

	public int compareTime(HistoryEntry another) {
		// The method returns the sign of the difference instead of casting the long to int, which
		// could overflow. For example, this at 100 and another at 200 gives 1, so this sorts after
		// the newer entry.
		long result = another.timestamp - this.timestamp;
		
		if(result > 0) {
			return 1;
		} else if(result < 0) {
			return -1;
		} else {
			return 0;
		}
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public int compareTo(Object another) {
		return this.compareTime((HistoryEntry) another);
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
}
