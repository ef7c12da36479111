package me.fenvoza.simplephone.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Locale;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.library.gui.ImageFetc;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.PhoneStore;

/**
 * Encapsulates a button, the button's icon and the button's label,
 * as these components have to be changed / laid out depending on what 
 * they should display.
 */
public class LauncherButton {
	private Button button;
	private TextView label;
	private ImageView icon;
	private SharedPreferences prefs;
	
	/**
	 * Resolved once, when the class loads.
	 */
	public static final String testImagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/test.jpg";
	/**
	 * Static, and every constructor replaces it. All buttons share the fetcher and sample size of
	 * the last one built.
	 */
	public static ImageFetc imageFetcher;
	/**
	 * The launcher data this button is bound to, if any
	 */
	private LauncherAppData launcherAppData;

	/**
	 * Constructs a new Launcher Button from three UI components
	 * 
	 * @param button
	 * @param icon
	 * @param label
	 */
	public LauncherButton(Button button, ImageView icon, TextView label) {
		this.button = button;
		this.icon = icon;
		this.label = label;
		prefs = PreferenceManager.getDefaultSharedPreferences(button.getContext());
		
		// The button's context must be an Activity, or this cast throws.
		Display display = ((Activity)button.getContext()).getWindowManager().getDefaultDisplay();
		
		int sampleSize;
		if(button.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			// 42% of the width in portrait and of the height in landscape. For example, 720 px
			// gives 302.
			sampleSize = (int)(display.getWidth() * 0.42f);
		} else {
			sampleSize = (int)(display.getHeight() * 0.42f);
		}
		
        imageFetcher = new ImageFetc(button.getContext(), sampleSize);
        imageFetcher.setImageFadeIn(false);
	}

	/**
	 * @return the label
	 */
	public TextView getLabel() {
		return label;
	}

	/**
	 * Resets all components to their default display
	 */
	@SuppressLint("NewApi")
	public void resetButton() {
		button.setBackgroundDrawable(button.getContext().getResources().getDrawable(R.drawable.btn_placeholder));
		button.setEnabled(false);
		button.setText(null);
		button.setPadding(5, 0, 5, 0);
		label.setVisibility(View.GONE);
		icon.setImageResource(0);
		icon.setImageDrawable(null);
		// INVISIBLE keeps the icon's space, unlike the label's GONE.
		icon.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows an icon resource and a label resource on the wrapped objects
	 * 
	 * @param buttonBackgroundResId
	 * @param drawableResId
	 * @param textResId
	 */
	public void showResourceItem(int buttonBackgroundResId, int drawableResId, int textResId) {
		button.setEnabled(true);
		icon.setImageResource(drawableResId);
		icon.setVisibility(View.VISIBLE);
		resizeIcon();
		
		label.setVisibility(View.VISIBLE);
		// The selected state is what lets a marquee-ellipsized TextView scroll.
		label.setSelected(true);
		layoutLabelBelowIcon(label, icon);
		
		// A 0 resource leaves the previous label text in place.
		if(textResId != 0){
			label.setText(button.getContext().getString(textResId).toUpperCase(Locale.getDefault()));
		}
		
		// Clears the button text so only the icon and label show.
		button.setText("");
		
		if(buttonBackgroundResId != 0){
			button.setBackgroundDrawable(button.getContext().getResources().getDrawable(buttonBackgroundResId));
		}
	}
	
	public ImageView getIcon() {
		return icon;
	}

	/**
	 * Shows an app's icon and title on the wrapped objects
	 * 
	 * @param launcherAppData
	 */
	public void showAppItem(LauncherAppData launcherAppData, int buttonBackgroundResId, Drawable icn) {
		button.setEnabled(true);
		
		icon.setVisibility(View.VISIBLE);
		icon.setImageDrawable(icn);
		resizeIcon();
		
		label.setVisibility(View.VISIBLE);
		label.setSelected(true);
		// titleString must be non-null.
		label.setText(launcherAppData.titleString.toUpperCase(Locale.getDefault()));
		this.launcherAppData = launcherAppData;
		
		layoutLabelBelowIcon(label, icon);
		
		button.setText("");

		if(buttonBackgroundResId != 0){
			button.setBackgroundDrawable(button.getContext().getResources().getDrawable(buttonBackgroundResId));
		}
	}

	private void resizeIcon() {
		int iconsize;
		Display display = ((Activity)button.getContext()).getWindowManager().getDefaultDisplay();

		if(button.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			// 20% of the relevant side. For example, 720 px gives a 144 px square icon.
			iconsize = (int)(display.getWidth() * 0.2f);
		} else {
			iconsize = (int)(display.getHeight() * 0.2f);
		}
		
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		parms.width = iconsize;
		parms.height = iconsize;
		parms.gravity = Gravity.CENTER;
		icon.setLayoutParams(parms);
	}

	/**
	 * Calls {@link Button#setBackgroundDrawable(android.graphics.drawable.Drawable)} on the wrapped object.
	 * If resId == 0 the background stays as it is; the text is cleared in any case.
	 * 
	 * @param resId
	 */
	public void setButtonBackground(int resId) {
		if(resId != 0){
			button.setBackgroundDrawable(button.getContext().getResources().getDrawable(resId));
		}
		button.setText("");
	}
	/**
	 * @return the button
	 */
	public Button getButton() {
		return button;
	}

	/**
	 * Calls {@link Button#setText(int)} on the wrapped object
	 * 
	 * @param textRes
	 */
	public void setButtonTextRes(int textRes) {
		button.setText(textRes);
	}
	
	/**
	 * Calls {@link Button#setText(CharSequence)} on the wrapped object
	 * 
	 * @param txt
	 */
	public void setButtonText(String txt) {
		button.setText(txt);
	}

	/**
	 * the launcherappdata this is based on, if available, null otherwise
	 * @return
	 */
	public LauncherAppData getAppData(){
		return launcherAppData;
	}
	
	public void bindAppData(LauncherAppData appData, int background) {
		// The FIT_XY scale type and fixed margins hold only for the picture branch. The other
		// branches call resizeIcon, which replaces these params.
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		icon.setScaleType(ImageView.ScaleType.FIT_XY);
		parms.setMargins(18, 15, 15, 18);
		icon.setLayoutParams(parms);

		launcherAppData = appData;
		// Contact pictures apply only to call launchers with a non-empty title. intentAction must
		// contain ":". For example, "tel:12345" yields "12345", and a value without ":" throws.
		if(launcherAppData.drawableResId == R.drawable.call_launcher && !launcherAppData.titleString.equals("")){
			Contact c = PhoneStore.getContactByNumberAndName(button.getContext(), launcherAppData.intentAction.split(":")[1], launcherAppData.titleString);
			// c and its path must be non-null here.
			String path = c.getPicPath();
			
			//check whether to show contact images or the default phone icon/number text
			boolean showIcons = prefs.getBoolean(button.getContext().getString(R.string.preference_key_settings_show_contacts_images), true);
			if(showIcons){
				// With a picture path the picture shows above the name label. Without one the
				// phone icon shows and the name becomes the button text.
				if(!path.equals("")){
					long longid = c.getID();

					button.setEnabled(true);
					
					loadContactPicture(icon, path, longid);
					
					label.setText(launcherAppData.titleString);
					label.setVisibility(View.VISIBLE);
					label.setGravity(Gravity.CENTER_HORIZONTAL);
					icon.setVisibility(View.VISIBLE);
					layoutLabelBelowIcon(label, icon);
					
					button.setText("");
					
					button.setBackgroundResource(R.drawable.btn_placeholder);
				} else {
					button.setEnabled(true);

					icon.setImageResource(R.drawable.call_launcher);
					icon.setVisibility(View.VISIBLE);
					resizeIcon();
					
					label.setVisibility(View.GONE);
					
					button.setText(launcherAppData.titleString);
					// 15 on the left, against 5 in the no-images branch.
					button.setPadding(15, 0, 5, 0);
					
					if(background != 0){
						button.setBackgroundResource(background);
					}
				}
				
			} else {
				Log.i("path", "no path");

				button.setEnabled(true);
				
				icon.setImageResource(R.drawable.call_launcher);
				icon.setVisibility(View.VISIBLE);
				resizeIcon();
				label.setVisibility(View.GONE);
				
				button.setPadding(5, 0, 5, 0);
				button.setText(launcherAppData.titleString);
					
				if(background != 0){
					button.setBackgroundResource(background);
				}
			}
		} else {
			showResourceItem(background, launcherAppData.drawableResId, launcherAppData.btnTitle);
		}
	}
	
	private void layoutLabelBelowIcon(TextView labelView,
			ImageView iconView) {
		Display display = ((Activity)button.getContext()).getWindowManager().getDefaultDisplay();
		
		// The label's parent must be a RelativeLayout, or this cast throws.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)labelView.getLayoutParams();
		
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		
		int margin_vertical, margin_horizontal;
		
		if(button.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			// 2.5% of the height in portrait and of the width in landscape. For example, 1280 px
			// gives 32 on the left, right and bottom, with 0 on top.
			margin_vertical =  (int)(display.getHeight() * 0.025);
			margin_horizontal =  margin_vertical;
			params.setMargins(margin_horizontal, 0, margin_horizontal, margin_vertical);
			
		} else {
			margin_vertical =  (int)(display.getWidth() * 0.025);
			margin_horizontal =  margin_vertical;
			params.setMargins(margin_horizontal, 0, margin_horizontal, margin_vertical);
		}
		
		labelView.setLayoutParams(params);
		labelView.setPadding(5, 0, 5, 0);
	}

	public void setClickListener(View.OnClickListener onClickListener) {
		button.setOnClickListener(onClickListener);
	}
	
	public void setLongClickListener(View.OnLongClickListener onClickListener) {
		button.setOnLongClickListener(onClickListener);
	}
	
	/**
	 * Prefers the file path, then the contact's stored photo when the id is nonzero, then the
	 * default call icon. path must be non-null.
	 */
	public void loadContactPicture(ImageView imgview, String path, long contactid){
		//check if an image path is available
        if(!path.trim().equals("")){
           	imgview.setVisibility(View.VISIBLE);
           	try {
				// Load failures are only printed and leave the view as it was.
				imageFetcher.loadImage(path, imgview);
			} catch (Exception e){
				e.printStackTrace();
			}
        } else {
			if(contactid != 0){
				InputStream is = PhoneStore.getContactDisplayPhoto(contactid, button.getContext());
				
				try {
					imageFetcher.loadImage(is, imgview);
				} catch (Exception e) {
					e.printStackTrace();
				}
            	
        	} else {
        		imgview.setImageResource(R.drawable.call_launcher);
        	}
        }
	}

}
