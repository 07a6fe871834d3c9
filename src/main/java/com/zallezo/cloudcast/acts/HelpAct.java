package com.zallezo.cloudcast.acts;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zallezo.cloudcast.R;

/**
 * The activity to show the help text.
 */
public class HelpAct extends Activity {

	/**
	 * Closes the help screen.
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
		setContentView(R.layout.help_act);
	}

}
