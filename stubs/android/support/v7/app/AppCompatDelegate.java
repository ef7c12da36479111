// Stand-in for the support library's AppCompatDelegate: hands the activity's content views,
// menu inflater and action bar to the platform's own window and action bar (Activity.setActionBar/getActionBar).
// Its callers override the activity's setContentView, addContentView, getMenuInflater and invalidateOptionsMenu to
// come here, so it calls none of those back.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class AppCompatDelegate {
	private final Activity activity;
	private MenuInflater menuInflater;

	private AppCompatDelegate(Activity activity) {
		this.activity = activity;
	}

	/** The delegate for the activity; the callback is not used. */
	public static AppCompatDelegate create(Activity activity, Object callback) {
		return new AppCompatDelegate(activity);
	}

	/** The platform's own views are used, so there is nothing to install. */
	public void installViewFactory() {
	}

	/** The support bar replaces the platform's title bar, as with the support library's themes. */
	public void onCreate(Bundle savedInstanceState) {
		activity.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	}

	/** Nothing left to set up. */
	public void onPostCreate(Bundle savedInstanceState) {
	}

	/** The action bar, or null for none. */
	public ActionBar getSupportActionBar() {
		return ActionBar.of(activity.getActionBar());
	}

	/** The toolbar becomes the activity's action bar. */
	public void setSupportActionBar(Toolbar toolbar) {
		activity.setActionBar(toolbar);
	}

	public MenuInflater getMenuInflater() {
		if (menuInflater == null) {
			menuInflater = new MenuInflater(activity);
		}
		return menuInflater;
	}

	public void setContentView(int layoutResID) {
		activity.getWindow().setContentView(layoutResID);
	}

	public void setContentView(View view) {
		activity.getWindow().setContentView(view);
	}

	public void setContentView(View view, ViewGroup.LayoutParams params) {
		activity.getWindow().setContentView(view, params);
	}

	public void addContentView(View view, ViewGroup.LayoutParams params) {
		activity.getWindow().addContentView(view, params);
	}

	/** The platform bar needs nothing. */
	public void onPostResume() {
	}

	/** The platform's onTitleChanged already hands it to the action bar. */
	public void setTitle(CharSequence title) {
	}

	/** The platform bar follows by itself. */
	public void onConfigurationChanged(Configuration newConfig) {
	}

	/** Nothing to stop. */
	public void onStop() {
	}

	/** Nothing to release. */
	public void onDestroy() {
	}

	public void invalidateOptionsMenu() {
		activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
	}
}
