/*
 * Keeps an in-memory list of history entries and mirrors changes to the DbHistory database on
 * background AsyncTasks. load must run first, because it stores the Context every task uses; once
 * loading succeeds, the list is replaced with the database contents. Entries are matched by URL,
 * so adding a known URL refreshes its timestamp instead of adding a duplicate. The list itself is
 * changed on the calling thread and in onPostExecute, while database work runs off it.
 */
package com.zallezo.cloudcast;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.zallezo.cloudcast.database.DbHistory;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryManager {
	
	private static HistoryManager instance = null;
	private Context context;
	
	private List<HistoryEntry> entries;
	
	private HistoryManager() {
		entries = new ArrayList<HistoryEntry>();
	}
	
	public static HistoryManager getInstance() {
		if(instance == null) {
			instance = new HistoryManager();
		}
		
		return instance;
	}
	
	public void load(Context context) {
		this.context = context;
		new GetHistoryTask().execute();
	}
	
	private void saveEntry(HistoryEntry entry) {
		
		// contains and indexOf rely on MediaItem.equals, so the match is by URL. The stored entry
		// keeps its own title and icon and only its timestamp is refreshed; the new entry's title
		// and thumbnail are dropped.
		if(entries.contains(entry)) {
			entry = entries.get(entries.indexOf(entry));
			entry.setTimestamp(new Date().getTime());
			new SaveHistoryTask().execute(entry);
		} else {
			entries.add(entry);
			new SaveHistoryTask().execute(entry);
		}
	}
	
	public void addEntry(String url) {
		saveEntry(new HistoryEntry(url, new Date().getTime()));
	}
	
	public void addEntry(String url, String title) {
		saveEntry(new HistoryEntry(url, title, new Date().getTime()));
	}
	
	public void addEntry(String url, String title, Bitmap thumbnail) {
		saveEntry(new HistoryEntry(url, title, thumbnail, new Date().getTime()));
	}
	
	public void addEntry(String url, Bitmap thumbnail) {
		saveEntry(new HistoryEntry(url, thumbnail, new Date().getTime()));
	}
	
	/**
	 * Returns the live list, not a copy, so callers see later loads and clears.
	 */
	public List<HistoryEntry> getEntries() {
		return entries;
	}
	
	public void clear() {
		new DeleteAllHistoryTask().execute();
	}
	
	/**
	 * Returns true when an argument is null or no entry matches. A matched entry that already has
	 * an icon keeps it and still returns false.
	 */
	public boolean updateIcon(String url, Bitmap icon) {
		boolean failed = true;
		
		if(icon != null && url != null) {
			HistoryEntry entry = new HistoryEntry(url);

			if(entries.contains(entry)) {
				entry = entries.get(entries.indexOf(entry));
				
				if(entry.getIcon() == null) {
					entry.setIcon(icon);
					new UpdateHistoryIconTask().execute(entry);
				}
				failed = false;
			}
		}
		
		return failed;
	}
	
	/**
	 * Follows the same return rule as updateIcon, but the title is always overwritten and saved.
	 */
	public boolean updateTitle(String url, String title) {
		boolean failed = true;
		
		if(title != null && url != null) {
			HistoryEntry entry = new HistoryEntry(url);

			if(entries.contains(entry)) {
				entry = entries.get(entries.indexOf(entry));
				entry.setTitle(title);
				new SaveHistoryTask().execute(entry);
				
				failed = false;
			}
		}
		
		return failed;
	}

	private class GetHistoryTask extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * Filled in the background and copied into entries only in onPostExecute, so the shared
		 * list is changed on the UI thread.
		 */
		private List<HistoryEntry> loadedEntries = new ArrayList<HistoryEntry>();
		
		protected Boolean doInBackground(Void... voids) {

			boolean success = false;

			try {
				DbHistory db = new DbHistory(context);
				db.open();
				loadedEntries = db.getHistory();
				db.close();
				
				loadFavIcons();	
				
				success = true;
			} catch (Exception e) {
				Log.e("CLOUDCAST", "HistoryManager.GetHistoryTask", e);
			}

			return success;
		}
		
		protected void onPostExecute(Boolean result) {
			// On failure the current list stays unchanged.
			if(result) {
				entries.clear();
				entries.addAll(loadedEntries);

				loadedEntries.clear();
			}
		}

		private void loadFavIcons() {
			for(HistoryEntry entry : loadedEntries) {
				// Icons are read from app-private files named by each entry; a missing or
				// unreadable file is logged, and that entry stays without an icon.
				if(entry.getFileName() != null) {
					Bitmap icon = null;
					try {
						FileInputStream in = context.openFileInput(entry.getFileName());
						icon = BitmapFactory.decodeStream(in);
						entry.setIcon(icon);
						in.close();
					} catch (IOException ex) {
						Log.e("CLOUDCAST", "HistoryManager.loadFavIcons", ex);
					}
				}
			}
		}
	}
	
	private class SaveHistoryTask extends AsyncTask<HistoryEntry, Void, Void> {

		protected Void doInBackground(HistoryEntry... entries) {
			DbHistory db = new DbHistory(context);
			try {
				db.open();
				db.saveHistory(entries[0]);
				db.close();
			} catch (Exception e) {
				Log.e("CLOUDCAST", "HistoryManager.SaveHistoryTask", e);
				db.close();
			}
	        return null;
	    }
	}
	
	private class UpdateHistoryIconTask extends AsyncTask<HistoryEntry, Void, Void> {

		protected Void doInBackground(HistoryEntry... entries) {
			try {
				DbHistory db = new DbHistory(context);
				db.open();
				db.updateHistoryIcon(entries[0]);
				db.close();
			} catch (Exception e) {
				Log.e("CLOUDCAST", "HistoryManager.UpdateHistoryIconTask", e);
			}
	        return null;
	    }
	}
	
	private class DeleteAllHistoryTask extends AsyncTask<HistoryEntry, Void, Void> {

		protected Void doInBackground(HistoryEntry... entries) {
			try {
				DbHistory db = new DbHistory(context);
				db.open();
				// The database receives the current entries. The in-memory list is emptied
				// afterwards, in onPostExecute, even if the delete failed.
				db.clearHistory(HistoryManager.this.entries);
				db.close();
			} catch (Exception e) {
				Log.e("CLOUDCAST", "MainAct.DeleteAllHistoryTask", e);
			}
	        return null;
	    }
		
		protected void onPostExecute(Void result) {
			entries.clear();
		}
	}
}
