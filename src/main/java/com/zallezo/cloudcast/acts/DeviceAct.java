/*
 * Manages paired devices: it shows the devices held in the App object, edits, adds and deletes
 * them through DbDevice on background tasks, and runs a key-based pairing handshake with a web
 * endpoint. One device asks the server to store a seven-character key; the other enters that key,
 * and the server's reply is used as the first device's registration id, to which Sender delivers a
 * pair message. A pair or pairAck intent then opens the edit dialog so the peer can be saved. Each
 * successful database change ends in LoadDevicesTask, which refills the shared device list on the
 * UI thread and refreshes the adapter.
 */
package com.zallezo.cloudcast.acts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zallezo.cloudcast.App;
import com.zallezo.cloudcast.BillingUtils;
import com.zallezo.cloudcast.Crypter;
import com.zallezo.cloudcast.Device;
import com.zallezo.cloudcast.R;
import com.zallezo.cloudcast.Sender;
import com.zallezo.cloudcast.database.DbDevice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Devices manager.
 */
public class DeviceAct extends Activity {
	/**
	 * Used only to write status messages into the list's empty view.
	 */
	private BillingUtils utils = new BillingUtils();
	/**
	 * Wraps app.devices directly, so that list must be changed in place and notifyDataSetChanged
	 * called afterwards.
	 */
	private DeviceListAdapter adapter;
	private App app;
	private ListView listView;
	/**
	 * Supplies the four-digit part of each pairing key.
	 */
	private Random random = new SecureRandom();
	/**
	 * Holds the dialog that shows a freshly stored key, so an incoming pairing intent can dismiss
	 * it before the edit dialog opens.
	 */
	private AlertDialog dialog;

	/**
	 * Generates a key for adding new device.
	 */
	private void generateKey() {
		try {
			// A registration id longer than 10 characters is required; without one the user is
			// told the cloud is not connected and no key is made.
			if (app.deviceId != null && app.deviceId.length() > 10) {
				// Generate part 1
				String key = String.valueOf(random.nextInt(10000) + 1000);
				// nextInt gives 0 to 9999, so the sum is 1000 to 10999 and always has at least
				// four digits; the last four are kept, e.g. 10523 becomes "0523" and 4321 stays
				// "4321".
				key = key.substring(key.length() - 4, key.length());

				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
				// Hyphens and underscores are removed and the id lowercased before characters are
				// taken from it.
				String devId = app.deviceId.replace("-", "").replace("_", "").toLowerCase(Locale.US);

				// Generate part 2
				int lastIndex = pref.getInt("KEY_POS", devId.length());
				// KEY_POS remembers where the previous key's slice started, so each new key takes
				// the three characters just before it, moving toward the start of the id; a stored
				// value below 3 or past the end wraps back to the end.
				if (lastIndex < 3 || lastIndex > devId.length()) {
					lastIndex = devId.length();
				}

				// Example: with an 11-character stripped id and nothing stored, the slice is
				// characters 8 to 10 and 8 is saved, so the next call takes 5 to 7.
				String subStr = devId.substring(lastIndex - 3, lastIndex);
				lastIndex -= 3;
				pref.edit().putInt("KEY_POS", lastIndex).commit();
				// The slice is appended as second, first, third character, so number "0523" with
				// slice "345" gives "0523435"; the result is seven characters, the length
				// showKeyDialog accepts.
				key = key + subStr.substring(1, 2) + subStr.substring(0, 1) + subStr.substring(2, 3);
				// The key is shown to the user only after the server accepts it in
				// DeviceKeyTask.onPostExecute.
				new DeviceKeyTask().execute("storeKey", key);
			} else {
				Toast.makeText(this, R.string.no_connect_cloud, Toast.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			// Any exception is logged and reported with a toast; no request is sent.
			Log.e("CLOUDCAST", "DeviceAct.genKey Error", ex);
			Toast.makeText(this, R.string.unable_genkey, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Checks if this activity was started via pairing process.
	 * 
	 * @param intent
	 *            the intent to check
	 */
	private void checkIntent(Intent intent) {
		try {
			// If pairing ack or request received then launch edit dlg.
			String action = intent.getStringExtra("ccAct");
			// The ccAct, ccDev and ccReg extras carry the pairing action, the peer's name and its
			// registration id.
			if ("pair".equals(action) || "pairAck".equals(action)) {
				// Closes a key dialog still open on this device so only the edit dialog remains.
				if (dialog != null)
					dialog.dismiss();
				// The peer is stored only if the user saves in the edit dialog; cancelling drops
				// it.
				Device dev = new Device(intent.getStringExtra("ccDev"), intent.getStringExtra("ccReg"));
				showEditDialog(dev);
			}
		} catch (Exception ex) {
			Log.e("CLOUDCAST", "DeviceAct.checkIntent Error", ex);
		}
	}

	/**
	 * Shows edit device dialog.
	 * 
	 * @param device
	 *            the device to be edited
	 */
	private void showEditDialog(final Device device) {
		// Inflate dialog
		View viewDlg = LayoutInflater.from(this).inflate(R.layout.dev_edit_lyt, null);

		// Dialog views
		final CheckBox chkBlock = (CheckBox) viewDlg.findViewById(R.id.chkDevBlock);
		final CheckBox chkNotify = (CheckBox) viewDlg.findViewById(R.id.chkDevNotify);
		final CheckBox chkHideCtrls = (CheckBox) viewDlg.findViewById(R.id.chkDevHideCtrls);
		final EditText edtName = (EditText) viewDlg.findViewById(R.id.edtDevName);

		// Create dialog
		final AlertDialog editDialog = new AlertDialog.Builder(this).setView(viewDlg).setPositiveButton(R.string.save, null)
				.setNegativeButton(android.R.string.cancel, null).setTitle(device.getId() == -1 ? R.string.add_device : R.string.edit_device).create();

		// Setup button handlers
		editDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			// Fields are filled and the save handler attached once the dialog is shown, because
			// getButton returns the button only then; the title chosen at creation treats an id of
			// -1 as a device not yet stored.
			@Override
			public void onShow(DialogInterface dialog) {
				edtName.setText(device.getName());
				chkBlock.setChecked(device.isBlocked());
				chkNotify.setChecked(device.isNotify());
				chkHideCtrls.setChecked(device.isHideCtrls());
				// A listener on the button itself replaces the default one that always dismisses,
				// so the dialog stays open when the name is blank.
				editDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String devName = edtName.getText().toString().trim();
						// Only a non-blank trimmed name saves; the passed device object is changed
						// in place before AddDeviceTask stores it.
						if (devName.length() > 0) {
							device.setName(devName);
							device.setBlocked(chkBlock.isChecked());
							device.setNotify(chkNotify.isChecked());
							device.setHideCtrls(chkHideCtrls.isChecked());
							new AddDeviceTask().execute(device);
							editDialog.dismiss();
						} else
							Toast.makeText(DeviceAct.this, R.string.enter_valid_name, Toast.LENGTH_LONG).show();
					}
				});
			}
		});

		// Show dialog
		editDialog.show();
	}

	/**
	 * Enter pair key dialog.
	 */
	private void showKeyDialog() {
		// Inflate dialog
		final View keyView = LayoutInflater.from(this).inflate(R.layout.key_lyt, null);

		// Create dialog
		final AlertDialog keyDialog = new AlertDialog.Builder(this).setView(keyView).setPositiveButton(R.string.start_pair, null)
				.setNegativeButton(android.R.string.cancel, null).setTitle(R.string.pairkey_title).create();

		// Setup button handlers
		keyDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				keyDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String key = ((EditText) keyView.findViewById(R.id.edtKey)).getText().toString().trim();
						// Only seven characters pass, the length generateKey produces; the key is
						// then sent to the server with the deleteKey action.
						if (key.length() == 7) {
							new DeviceKeyTask().execute("deleteKey", key);
							keyDialog.dismiss();
						} else
							Toast.makeText(DeviceAct.this, R.string.enter_valid_key, Toast.LENGTH_LONG).show();
					}
				});
			}
		});

		// Show dialog
		keyDialog.show();
	}

	/**
	 * Asks if want to delete all devices.
	 */
	private void confirmDeleteAll() {
		// Show dialog
		new AlertDialog.Builder(this).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Runs only after the user confirms with yes.
				new DeleteAllDevicesTask().execute();
			}
		}).setNegativeButton(R.string.no, null).setTitle(R.string.delete_all_devices).setMessage(R.string.you_sure).show();
	}

	/**
	 * Menu for generating key or entering key sent by other device.
	 * 
	 * @param view
	 *            the view that triggered this
	 */
	public void addDevice(View view) {
		// Inflate menu
		final View viewDlg = LayoutInflater.from(this).inflate(R.layout.dev_menu_lyt, null);

		// Create dialog
		final AlertDialog menuDialog = new AlertDialog.Builder(this).setView(viewDlg).setTitle(R.string.pair_device).show();

		// Setup button handlers
		viewDlg.findViewById(R.id.btnGetKey).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Get key starts key generation on this device, enter key opens the key entry
				// dialog; either choice closes the menu.
				generateKey();
				menuDialog.dismiss();
			}
		});
		viewDlg.findViewById(R.id.btnEnterKey).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showKeyDialog();
				menuDialog.dismiss();
			}
		});
	}

	/**
	 * Closes the devices manager.
	 * 
	 * @param view
	 *            the view that triggered this
	 */
	public void close(View view) {
		finish();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position indexes app.devices, the same list the adapter shows, so it matches the
		// pressed row.
		int pos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		switch (item.getItemId()) {
		case R.id.mnuEditDev:
			showEditDialog(app.devices.get(pos));
			break;
		case R.id.mnuDeleteDev:
			new DeleteDeviceTask().execute(app.devices.get(pos));
			break;
		case R.id.mnuDeleteAllDev:
			confirmDeleteAll();
			break;
		default:
			break;
		}
		// Returning true for every item marks the selection as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// app must be set before the adapter and the tasks, since each reads app.devices or
		// app.deviceId; the pairing intent is checked after loading starts so a pairing launch
		// opens the edit dialog at once.
		super.onCreate(savedInstanceState);

		// Save app
		app = (App) getApplication();

		// Load views
		setContentView(R.layout.dev_act);
		// Until LoadDevicesTask finishes, the list shows whatever the App object already holds.
		adapter = new DeviceListAdapter(this, R.layout.dev_list_itm, app.devices);
		listView = (ListView) findViewById(R.id.devList);
		// devStatus doubles as the empty view and the place where LoadDevicesTask writes its
		// status text.
		listView.setEmptyView(findViewById(R.id.devStatus));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showEditDialog(app.devices.get(position));
			}
		});

		// Register list as context menu
		registerForContextMenu(listView);

		// Load devices
		new LoadDevicesTask().execute();

		// Check if this activity was started by pairing process
		checkIntent(getIntent());

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (view.getId() == R.id.devList) {
			menu.setHeaderTitle(R.string.device);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.ctx_dev_menu, menu);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Pairing intents that reach an already running instance arrive here instead of onCreate.
		super.onNewIntent(intent);
		// Check if new intent was started by pairing process
		checkIntent(intent);
	}

	/**
	 * Task to handle deleting all devices in BG thread.
	 */
	private class DeleteAllDevicesTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				DbDevice dbDevice = new DbDevice(DeviceAct.this);
				dbDevice.open();
				dbDevice.clearDevices();
				dbDevice.close();
			} catch (Exception ex) {
				Log.e("CLOUDCAST", "HistoryAct.DeleteAllHistoryTask", ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Reloads whether or not clearing succeeded, so the list reflects what the database
			// now holds.
			new LoadDevicesTask().execute();
		}
	}

	/**
	 * Task to handle deleting devices in BG thread.
	 */
	private class DeleteDeviceTask extends AsyncTask<Device, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Device... params) {
			boolean success = true;
			try {
				DbDevice dbDevice = new DbDevice(DeviceAct.this);
				dbDevice.open();
				dbDevice.deleteDevice(params[0]);
				dbDevice.close();
			} catch (Exception ex) {
				success = false;
				Log.e("CLOUDCAST", "HistoryAct.DeleteHistoryTask", ex);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// On failure the list is left unchanged and only a toast is shown.
			if (success)
				new LoadDevicesTask().execute();
			else
				Toast.makeText(DeviceAct.this, R.string.error_del_device, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Handles storing and deleting pairing keys on the server.
	 */
	private class DeviceKeyTask extends AsyncTask<String, Void, String> {
		private ProgressDialog progressDialog;
		/**
		 * action and key are saved in doInBackground so onPostExecute knows which reply it handles
		 * and can show the key.
		 */
		private String action = null, key = null;

		@Override
		protected void onPreExecute() {
			// Create and show progress dlg
			progressDialog = new ProgressDialog(DeviceAct.this);
			// Don't put any icon
			progressDialog.setIcon(0);
			progressDialog.setMessage(getString(R.string.processing));
			// Not cancelable, so the user waits until the request returns.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				action = params[0];
				key = params[1];
				// Encode the key
				String encKey = Crypter.encrypt("o7h8x" + key + "uVprUAc4t");
				// The key is wrapped between fixed text and passed through Crypter.encrypt, and
				// only that form is sent; the base URL comes from the MANAGE_URL preference with a
				// built-in default, and the query adds the action and this device's registration
				// id.
				HttpResponse response = client.execute(new HttpGet(PreferenceManager.getDefaultSharedPreferences(DeviceAct.this).getString("MANAGE_URL", "https://cloudcast.example/Cloudcast/Manage.jsp") + "?ccAct=" + action + "&ccKey=" + encKey
								+ "&ccReg=" + app.deviceId));
				// Any status other than 200 yields null, which onPostExecute reports as unable to
				// connect.
				if (response.getStatusLine().getStatusCode() != 200)
					return null;
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				StringBuilder strBuilder = new StringBuilder();
				try {
					String line = reader.readLine();
					// Lines are joined with no separator, so a multi-line body becomes one string
					// for the comparisons in onPostExecute.
					while (line != null) {
						strBuilder.append(line);
						line = reader.readLine();
					}
				} finally {
					reader.close();
				}
				result = strBuilder.toString();
			} catch (Exception ex) {
				Log.e("CLOUDCAST", "DeviceAct.SearchTask.doInBackground", ex);
			} finally {
				// Runs on every path, including the early return for a bad status, so the client's
				// connections are released.
				client.getConnectionManager().shutdown();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if (result == null)
				Toast.makeText(DeviceAct.this, R.string.unable_connect, Toast.LENGTH_LONG).show();
			else if ("storeKey".equals(action)) {
				// For storeKey, "valid" means the server kept the key and it is shown; any other
				// reply calls generateKey again, which takes the next id slice and sends a new
				// request.
				if ("valid".equals(result))
					dialog = new AlertDialog.Builder(DeviceAct.this).setPositiveButton(R.string.close, null).setTitle(R.string.pairing_key)
							.setMessage(Html.fromHtml(getString(R.string.enter_key_expire, key))).show();
				else
					generateKey();
			} else if ("deleteKey".equals(action)) {
				// For deleteKey, "invalid" reopens key entry; a reply equal to this device's own
				// id refuses self pairing; any other reply is used as the peer's registration id.
				if ("invalid".equals(result)) {
					Toast.makeText(DeviceAct.this, R.string.unable_find_key, Toast.LENGTH_LONG).show();
					showKeyDialog();
				} else if (app.deviceId.equals(result))
					Toast.makeText(DeviceAct.this, R.string.no_self_pair, Toast.LENGTH_LONG).show();
				else {
					Toast.makeText(DeviceAct.this, R.string.wait_respond, Toast.LENGTH_LONG).show();
					// The pair message carries this device's name and registration id, which the
					// peer's checkIntent reads as ccDev and ccReg.
					new Sender().send(result, "{\"ccDev\" : \"" + app.deviceName + "\", \"ccAct\" : \"pair\", \"ccReg\" : \"" + app.deviceId + "\"}");
				}
			}
		}
	}

	/**
	 * Task to load devices in BG thread.
	 */
	private class LoadDevicesTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Rows are read into this private list first so the shared list is only touched on the UI
		 * thread.
		 */
		private List<Device> devices = new ArrayList<Device>();

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = true;
			DbDevice dbDevice = new DbDevice(DeviceAct.this);
			try {
				dbDevice.open();
				devices = dbDevice.getDevices();
			} catch (Exception ex) {
				success = false;
				Log.e("CLOUDCAST", "DeviceAct.GetDevicesTask.app", ex);
			} finally {
				dbDevice.close();
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				// The list is refilled in place because the adapter holds this same list object;
				// replacing it would leave the adapter on the old one.
				app.devices.clear();
				app.devices.addAll(devices);
				devices.clear();
				adapter.notifyDataSetChanged();
				// An empty result puts the no-devices text in the empty view.
				if (app.devices.isEmpty())
					utils.setTextFromResource(DeviceAct.this, R.id.devStatus, R.string.no_devices);
			} else
				utils.setTextFromResource(DeviceAct.this, R.id.devStatus, R.string.error_loading_devices);
		}
	}

	/**
	 * Task to handle adding devices in BG thread.
	 */
	private class AddDeviceTask extends AsyncTask<Device, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Device... params) {
			boolean success = true;
			DbDevice dbDevice = new DbDevice(DeviceAct.this);
			try {
				dbDevice.open();
				// The in-memory device list is passed to saveDevice along with the edited device.
				dbDevice.saveDevice(params[0], app.devices);
			} catch (Exception ex) {
				Log.e("CLOUDCAST", "DeviceAct.AddDeviceTask.app", ex);
				success = false;
			} finally {
				dbDevice.close();
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// On failure nothing is shown and the list is not reloaded.
			if (success)
				new LoadDevicesTask().execute();
		}
	}
}
