/*
 * Wraps an already inflated header: it finds a title text view and two image buttons under the
 * given root and controls their visibility and content. buttonMode 1 shows only the first button,
 * 2 shows both, and any other value hides the whole button row. The title text shows only in
 * portrait; in landscape the setters clear it, and an icon is drawn above the title rather than to
 * its left. When root is null no views are bound and each setter does nothing.
 */
package me.fenvoza.simplephone.ui;

import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import me.fenvoza.simplephone.R;


public class HeaderView {
	
	private int buttonMode;
	private View root;
	
	private TextView title;
	private ImageButton[] buttons;
	private LinearLayout buttonsRoot;
	
	public HeaderView(View root) {
		this.root = root;
		bindViews(0);
	}
	
	/**
	 * Called with 0 from the constructor, so a new header starts with its button row hidden.
	 */
	private void bindViews(int buttonMode) {
		this.buttonMode = buttonMode;
		if (root != null) {
			title = (TextView) root.findViewById(R.id.header_textview);
			buttons = new ImageButton[2];
			buttonsRoot = (LinearLayout) root.findViewById(R.id.header_btns_root);
			buttons[0] = (ImageButton) root.findViewById(R.id.header_button_1);
			buttons[1] = (ImageButton) root.findViewById(R.id.header_button_2);
			title.setSelected(true);//Help with marquee
		}
		setButtonMode(buttonMode);
	}
	
	public void setButtonMode(int buttonMode) {
		this.buttonMode = buttonMode;
		if (buttonsRoot == null) return;
		switch(buttonMode) {
		case 1:
			buttonsRoot.setVisibility(View.VISIBLE);
			buttons[0].setVisibility(View.VISIBLE);
			buttons[1].setVisibility(View.GONE);
			break;
		case 2:
			buttonsRoot.setVisibility(View.VISIBLE);
			buttons[0].setVisibility(View.VISIBLE);
			buttons[1].setVisibility(View.VISIBLE);
			break;
		default:
			buttonsRoot.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * Null when the header was built with a null root.
	 */
	public ImageButton[] getButtons() {
		return buttons;
	}
	
	public TextView getTitleView() {
		return title;
	}
	
	/**
	 * color goes to setBackgroundColor, so it must be a color value, not a resource id.
	 */
	public void setBackground(int color) {
		if(root != null)
			root.setBackgroundColor(color);
	}

	/**
	 * Use R.drawable.[image]
	 */
	public void setTitleIcon(int res) {
		if (title != null) {
			if (root.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				title.setCompoundDrawablesWithIntrinsicBounds(res, 0, 0, 0);
			}
			else {
				title.setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0);
				title.setText(null);
			}
		}
	}
	
	/**
	 * @param textRes string resource shown in portrait orientation
	 */
	public void setTitleResource(int textRes) {
		if (title != null) {
			if (root.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				title.setText(textRes);
			}
			else {
				title.setText(null);
			}
		}
	}
	
	public void setTitle(CharSequence title) {
		if (this.title != null) {
			if (root.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				this.title.setText(title);
			} else {
				this.title.setText(null);
			}
		}
	}

}
