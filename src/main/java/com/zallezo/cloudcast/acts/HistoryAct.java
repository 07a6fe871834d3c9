/*
 * Shows browsing history as a sorted list; a tap returns the chosen URL to the caller as the
 * HIST_URL result, and the context menu bookmarks an entry through the main activity or deletes
 * one or all entries. Entries come from HistoryManager, while shownEntries is a sorted copy that
 * backs the adapter, so each change to entries must be followed by refreshList and
 * notifyDataSetChanged. Deletions run in DbHistory on background tasks behind a non-cancelable
 * progress dialog and then update the in-memory lists on the UI thread.
 */
package com.zallezo.cloudcast.acts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zallezo.cloudcast.App;
import com.zallezo.cloudcast.HistoryEntry;
import com.zallezo.cloudcast.HistoryManager;
import com.zallezo.cloudcast.MediaItem;
import com.zallezo.cloudcast.R;
import com.zallezo.cloudcast.database.DbHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * History manager.
 */
public class HistoryAct extends Activity {
	/**
	 * shownEntries is created once and only refilled, because the adapter keeps a reference to
	 * this exact list.
	 */
	private List<HistoryEntry> entries, shownEntries = new ArrayList<HistoryEntry>();
	private HistoryAdapter adapter;
	private ListView listView;
	private MainAct mainActivity;

	/**
	 * Copies the entries into the shown list and sorts them.
	 */
	private void refreshList() {
		shownEntries.clear();
		shownEntries.addAll(entries);
		// Sorting uses HistoryEntry's natural ordering, so positions in shownEntries do not match
		// those in entries.
		Collections.sort(shownEntries);
	}

	/**
	 * Alert dialog to ask if want to delete all history.
	 */
	private void confirmDeleteAll() {
		new AlertDialog.Builder(this).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new DeleteAllHistoryTask().execute();
			}
		}).setNegativeButton(R.string.no, null).setTitle(R.string.delete_all_hist).setMessage(R.string.you_sure).show();
	}

	/**
	 * Closes history manager.
	 * 
	 * @param view
	 *            the view which triggered this
	 */
	public void close(View view) {
		finish();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int pos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		// pos is a position in shownEntries, the list the adapter displays.
		String url = shownEntries.get(pos).getUrl();
		switch (item.getItemId()) {
		// An already bookmarked URL only gets a toast; otherwise the main activity's bookmark
		// editor receives a new item with title, URL and icon, and this screen closes.
		case R.id.mnuAddBkHist:
			// See if already bookmarked
			if (mainActivity.isBookmarked(url)) {
				Toast.makeText(this, R.string.bk_exists, Toast.LENGTH_SHORT).show();
			} else {
				mainActivity.editBookmark(new MediaItem(shownEntries.get(pos).getTitle(), url, shownEntries.get(pos).getIcon()));
				finish();
			}
			break;
		case R.id.mnuDeleteHist:
			// An entry built from the URL alone is matched in entries through HistoryEntry's
			// equals, and the stored instance is what the task deletes; no match means nothing is
			// deleted.
			HistoryEntry entry = new HistoryEntry(url);
			if (entries.contains(entry))
				new DeleteHistoryTask().execute(entries.get(entries.indexOf(entry)));
			break;
		case R.id.mnuDeleteAllHist:
			confirmDeleteAll();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The history is read and the sorted copy built before the adapter is created, so the
		// adapter starts with sorted entries; mainActivity from the App object serves the bookmark
		// actions.
		super.onCreate(savedInstanceState);

		// The main activity holds the bookmarks
		mainActivity = ((App) getApplication()).mainActivity;

		// Get history entries
		entries = HistoryManager.getInstance().getEntries();

		// Build the sorted list of shown entries
		refreshList();

		// Create adapter
		adapter = new HistoryAdapter(this, R.layout.hist_list_itm, shownEntries);

		// Load views
		setContentView(R.layout.hist_act);
		listView = (ListView) findViewById(R.id.hList);
		listView.setEmptyView(findViewById(R.id.hStatus));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Return the selected url
				Intent returnIntent = new Intent();
				// The URL goes back to whichever activity started this one for a result.
				returnIntent.putExtra("HIST_URL", shownEntries.get(position).getUrl());
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

		// Register list as context menu
		registerForContextMenu(listView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the history list gets this context menu.
		if (view.getId() == R.id.hList) {
			menu.setHeaderTitle(R.string.history);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.ctx_hist_menu, menu);
		}
	}

	/**
	 * Task to handle deleting all history in the BG thread.
	 */
	private class DeleteAllHistoryTask extends AsyncTask<HistoryEntry, Void, Void> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(HistoryAct.this);
			progressDialog.setIcon(0);
			progressDialog.setMessage(getString(R.string.deleting_all_hist));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(HistoryEntry... params) {
			try {
				DbHistory dbHistory = new DbHistory(HistoryAct.this);
				dbHistory.open();
				// The whole in-memory list is passed to clearHistory.
				dbHistory.clearHistory(entries);
				dbHistory.close();
			} catch (Exception ex) {
				Log.e("CLOUDCAST", "HistoryAct.DeleteAllHistoryTask", ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The in-memory list is cleared even if the database call threw, since errors are only
			// logged.
			entries.clear();
			refreshList();
			adapter.notifyDataSetChanged();
			progressDialog.dismiss();
		}
	}

	/**
	 * Task to handle deleting history in the BG thread.
	 */
	private class DeleteHistoryTask extends AsyncTask<HistoryEntry, Void, Void> {
		private ProgressDialog progressDialog;
		private HistoryEntry entry;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(HistoryAct.this);
			progressDialog.setIcon(0);
			progressDialog.setMessage(getString(R.string.deleting_hist));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(HistoryEntry... params) {
			try {
				DbHistory dbHistory = new DbHistory(HistoryAct.this);
				dbHistory.open();
				// entry is assigned after open, so if open throws it stays null and the remove in
				// onPostExecute changes nothing.
				entry = params[0];
				dbHistory.deleteHistory(entry);
				dbHistory.close();
			} catch (Exception ex) {
				Log.e("CLOUDCAST", "HistoryAct.DeleteHistoryTask", ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The entry is removed from memory whatever the database result was, then the sorted
			// copy is rebuilt.
			entries.remove(entry);
			refreshList();
			adapter.notifyDataSetChanged();
			progressDialog.dismiss();
		}
	}

}
