// Stand-in for the support library's AppCompatDelegate under an obfuscated name: hands the activity's content views,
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

public class e {
	private final Activity activity;
	private MenuInflater menuInflater;

	private e(Activity activity) {
		this.activity = activity;
	}

	/** create: the delegate for the activity; the callback is not used. */
	public static e a(Activity activity, Object callback) {
		return new e(activity);
	}

	/** installViewFactory: the platform's own views are used, so there is nothing to install. */
	public void h() {
	}

	/** onCreate: the support bar replaces the platform's title bar, as with the support library's themes. */
	public void a(Bundle savedInstanceState) {
		activity.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	}

	/** onPostCreate: nothing left to set up. */
	public void b(Bundle savedInstanceState) {
	}

	/** getSupportActionBar, or null for none. */
	public a_2 a() {
		return a_2.of(activity.getActionBar());
	}

	/** setSupportActionBar: the toolbar becomes the activity's action bar. */
	public void a(Toolbar toolbar) {
		activity.setActionBar(toolbar);
	}

	/** getMenuInflater */
	public MenuInflater b() {
		if (menuInflater == null) {
			menuInflater = new MenuInflater(activity);
		}
		return menuInflater;
	}

	/** setContentView(int) */
	public void b(int layoutResID) {
		activity.getWindow().setContentView(layoutResID);
	}

	/** setContentView(View) */
	public void a(View view) {
		activity.getWindow().setContentView(view);
	}

	/** setContentView(View, LayoutParams) */
	public void a(View view, ViewGroup.LayoutParams params) {
		activity.getWindow().setContentView(view, params);
	}

	/** addContentView */
	public void b(View view, ViewGroup.LayoutParams params) {
		activity.getWindow().addContentView(view, params);
	}

	/** onPostResume: the platform bar needs nothing. */
	public void e() {
	}

	/** setTitle: the platform's onTitleChanged already hands it to the action bar. */
	public void a(CharSequence title) {
	}

	/** onConfigurationChanged: the platform bar follows by itself. */
	public void a(Configuration newConfig) {
	}

	/** onStop: nothing to stop. */
	public void d() {
	}

	/** onDestroy: nothing to release. */
	public void g() {
	}

	/** invalidateOptionsMenu */
	public void f() {
		activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
	}
}
