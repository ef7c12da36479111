/*
 * Shows no content: it asks the window to turn the screen on, then finishes at once in onCreate.
 */
package me.fenvoza.simplephone.customcallscreen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

public class BlankCallActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );


		finish();
	}


}
