package com.zallezo.cloudcast;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: under Robolectric WebIconDatabase.getInstance() throws, while a device hands out a
 * working instance. This one keeps no icons; the WebView reports them through its client.
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {

	private static final WebIconDatabase INSTANCE = new WebIconDatabase() {
		public void open(String path) { }
		public void close() { }
		public void removeAllIcons() { }
		public void requestIconForPageUrl(String url, IconListener listener) { }
		public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) { }
		public void retainIconForPageUrl(String url) { }
		public void releaseIconForPageUrl(String url) { }
	};

	@Implementation
	protected static WebIconDatabase getInstance() {
		return INSTANCE;
	}
}
