// Stand-in for the support library's AppCompatActivity: the platform Activity, whose own action bar
// (setActionBar/getActionBar) serves as the support one.
package android.support.v7.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Window;

public class AppCompatActivity extends Activity {

	/** The support bar replaces the platform's title bar, as with the support library's themes. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}

	/** The toolbar becomes this activity's action bar. */
	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	/** The action bar, or null for none. */
	public ActionBar getSupportActionBar() {
		return ActionBar.of(getActionBar());
	}
}
