// Stand-in for Play services' availability helper (com.google.android.gms.common.GooglePlayServicesUtil):
// Play services always count as present here; the error dialog is a plain AlertDialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/** 0 (success): Play services are present. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return 0;
	}

	/** True for 1 (missing), 2 (update required) and 3 (disabled). */
	public static boolean isUserRecoverableError(int code) {
		return code == 1 || code == 2 || code == 3;
	}

	/** A plain dialog naming the error code, with an OK button. */
	public static Dialog getErrorDialog(int code, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + code).setPositiveButton(android.R.string.ok, null).create();
	}
}
