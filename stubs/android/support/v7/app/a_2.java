// Stand-in for the support library's ActionBar under an obfuscated name: wraps the platform's android.app.ActionBar.
package android.support.v7.app;

import android.app.ActionBar;

public class a_2 {
	private final ActionBar actionBar;

	a_2(ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	/** Shows the Up button. */
	public void a(boolean showHomeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void a(CharSequence title) {
		actionBar.setTitle(title);
	}

	public void setTitle(CharSequence title) {
		actionBar.setTitle(title);
	}

	/** The bar wrapped, or null for none. */
	static a_2 of(ActionBar actionBar) {
		return actionBar == null ? null : new a_2(actionBar);
	}
}
