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
		GetHistoryTask ghe = new GetHistoryTask();
		ghe.execute();
	}
	
	private void saveEntry(HistoryEntry entry) {
		
		if(entries.contains(entry)) {
			entry = entries.get(entries.indexOf(entry));
			entry.setTimestamp(new Date().getTime());
			SaveHistoryTask she = new SaveHistoryTask();
			she.execute(entry);
		} else {
			entries.add(entry);
			SaveHistoryTask she = new SaveHistoryTask();
			she.execute(entry);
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
	
	public List<HistoryEntry> getEntries() {
		return entries;
	}
	
	public void clear() {
		DeleteAllHistoryTask dae = new DeleteAllHistoryTask();
		dae.execute();
	}
	
	public boolean updateIcon(String url, Bitmap icon) {
		boolean failed = true;
		
		if(icon != null && url != null) {
			HistoryEntry mi = new HistoryEntry(url);

			if(entries.contains(mi)) {
				mi = entries.get(entries.indexOf(mi));
				
				if(mi.getIcon() == null) {
					mi.setIcon(icon);
					UpdateHistoryIconTask uhit = new UpdateHistoryIconTask();
					uhit.execute(mi);
				}
				failed = false;
			}
		}
		
		return failed;
	}
	
	public boolean updateTitle(String url, String title) {
		boolean failed = true;
		
		if(title != null && url != null) {
			HistoryEntry mi = new HistoryEntry(url);

			if(entries.contains(mi)) {
				mi = entries.get(entries.indexOf(mi));
				mi.setTitle(title);
				SaveHistoryTask she = new SaveHistoryTask();
				she.execute(mi);
				
				failed = false;
			}
		}
		
		return failed;
	}

	private class GetHistoryTask extends AsyncTask<Void, Void, Boolean> {
		
		private List<HistoryEntry> loadedEntries = new ArrayList<HistoryEntry>();
		
		protected Boolean doInBackground(Void... voids) {

			boolean success = false;

			try {
				DbHistory daie = new DbHistory(context);
				daie.open();
				loadedEntries = daie.getHistory();
				daie.close();
				
				loadFavIcons();	
				
				success = true;
			} catch (Exception e) {
				Log.e("CLOUDCAST", "HistoryManager.GetHistoryTask", e);
			}

			return success;
		}
		
		protected void onPostExecute(Boolean result) {
			if(result) {
				entries.clear();
				entries.addAll(loadedEntries);

				loadedEntries.clear();
			}
		}

		private void loadFavIcons() {
			for(HistoryEntry entry : loadedEntries) {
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
			DbHistory se = new DbHistory(context);
			try {
				se.open();
				se.saveHistory(entries[0]);
				se.close();
			} catch (Exception e) {
				Log.e("CLOUDCAST", "HistoryManager.SaveHistoryTask", e);
				se.close();
			}
	        return null;
	    }
	}
	
	private class UpdateHistoryIconTask extends AsyncTask<HistoryEntry, Void, Void> {

		protected Void doInBackground(HistoryEntry... entries) {
			try {
				DbHistory daie = new DbHistory(context);
				daie.open();
				daie.updateHistoryIcon(entries[0]);
				daie.close();
			} catch (Exception e) {
				Log.e("CLOUDCAST", "HistoryManager.UpdateHistoryIconTask", e);
			}
	        return null;
	    }
	}
	
	private class DeleteAllHistoryTask extends AsyncTask<HistoryEntry, Void, Void> {

		protected Void doInBackground(HistoryEntry... entries) {
			try {
				DbHistory dbh = new DbHistory(context);
				dbh.open();
				dbh.clearHistory(HistoryManager.this.entries);
				dbh.close();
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
