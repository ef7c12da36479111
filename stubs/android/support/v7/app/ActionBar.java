// Stand-in for the support library's ActionBar: wraps the platform's android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	/** Shows the Up button. */
	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setTitle(CharSequence title) {
		actionBar.setTitle(title);
	}

	/** The bar wrapped, or null for none. */
	static ActionBar of(android.app.ActionBar actionBar) {
		return actionBar == null ? null : new ActionBar(actionBar);
	}
}
