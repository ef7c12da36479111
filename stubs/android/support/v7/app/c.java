// Stand-in for the support library's AppCompatActivity under an obfuscated name: the platform Activity, whose own
// action bar (setActionBar/getActionBar) serves as the support one.
package android.support.v7.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Window;

public class c extends Activity {

	/** The support bar replaces the platform's title bar, as with the support library's themes. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}

	/** setSupportActionBar: the toolbar becomes this activity's action bar. */
	public void a(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	/** getSupportActionBar, or null for none. */
	public a_2 b() {
		return a_2.of(getActionBar());
	}
}
