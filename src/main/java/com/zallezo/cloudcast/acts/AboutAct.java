/*
 * Fills the about screen with a title, the installed version and tappable links, and answers a
 * share URI delivered to the running activity by opening a chooser for a plain-text share message.
 */
package com.zallezo.cloudcast.acts;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zallezo.cloudcast.App;
import com.zallezo.cloudcast.R;

/**
 * The activity to show the about dialog.
 */
public class AboutAct extends Activity {

	/**
	 * Closes the about dialog.
	 * 
	 * @param view
	 *            the view that triggered this
	 */
	public void close(View view) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the lookups below, or findViewById returns null; the App
		// object's connected flag then swaps in the alternate title, otherwise the layout's own
		// title stays.
		setContentView(R.layout.about_dlg);
		
		// Show the unlimited title if enabled
		if(((App) getApplication()).connected)
			((TextView) findViewById(R.id.txtApp)).setText(R.string.unlimited_title);
		
		// Set the application version
		String version = "1.0";
		// version keeps "1.0" when the package manager cannot find this app's own package.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e("CLOUDCAST", "SettingsAct.onCreate.getPackageInfo", ex);
		}
		((TextView) findViewById(R.id.txtVersion)).setText(getString(R.string.version, version));
		

		TextView txtLinks = (TextView) findViewById(R.id.txtLinks);
		// The links string is parsed as HTML, and the link movement method makes its anchors
		// respond to taps.
		txtLinks.setText(Html.fromHtml(getString(R.string.links)));
		txtLinks.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			String scheme = intent.getDataString();
			// Only an exact match of the whole data string starts the share; a null data string
			// fails equals and nothing happens.
			if ("com.zallezo.cloudcast://shareApp".equals(scheme)) {
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_sub));
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_msg));
				startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
			}
		} catch (Exception ex) {
			Log.e("CLOUDCAST", "AboutAct.onNewIntent", ex);
		}
	}

}
