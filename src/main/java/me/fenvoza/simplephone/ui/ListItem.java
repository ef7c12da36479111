package me.fenvoza.simplephone.ui;

/**
 * An entry of a settings page: type 0 is text only, type 1 a toggle whose on/off state is shown.
 */
public abstract class ListItem {

	private int type;
	private String title;
	private boolean state;

	public ListItem(int type, String title, boolean state) {
		this.type = type;
		this.title = title;
		this.state = state;
	}

	/**
	 * Runs the entry's action when its button is clicked
	 */
	public abstract void execute(boolean state);

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean getState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}
}
