/*
 * Shows a list of items four at a time on four colored buttons, with a footer Next button that
 * pages forward and wraps back to the first page. Subclasses supply the list through fetchItems,
 * build their page in setupPage (called at the end of onCreate) and handle taps in onButtonClick;
 * the list is fetched again and redrawn on every resume. showPage fills each slot from items,
 * optionally with a contact photo or a default call or SMS icon, and outlines the slot that holds
 * selectedIndex. pageOffset and selectedIndex survive recreation through the saved instance state.
 */
package me.fenvoza.simplephone.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.SimpleListable;
import me.fenvoza.library.gui.ImageFetc;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;


public abstract class ContactPageActivity extends SimplePhoneActivity {

	private HeaderView header;
	private FooterController footer;
	/**
	 * The four parallel arrays are indexed by slot 0 to 3; slot n holds the views found under the
	 * ids layout_four_button_n with the suffixes _outline, _iv and _tv.
	 */
	private Button[] buttons;
	private LinearLayout[] outlines;
	private ImageView[] images;
	private TextView[] labels;
	
	private ArrayList<SimpleListable> items;
	
	private SharedPreferences preferences;
	private ImageFetc imageFetcher;
	
	/**
	 * When false, showPage never re-enables the Next button, so the list stays on its current
	 * page.
	 */
	private boolean nextEnabled = true;
	/**
	 * Absolute list index of the first item on the page; it moves only in steps of buttons.length
	 * from 0, so it stays a multiple of four, and slot index plus pageOffset addresses the shown
	 * item.
	 */
	private int pageOffset = 0;
	/**
	 * Absolute list index of the highlighted item, or -1 for none; it is a list position, not a
	 * slot number.
	 */
	private int selectedIndex = -1;
	private boolean selectMode = false;
	private boolean showPhotos = false;
	private boolean smsMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_four_button_main);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		header = new HeaderView(findViewById(R.id.header_root));
		
		footer = new FooterController(this);
		footer.getButton(0).setText(R.string.next);
		footer.getButton(0).setOnClickListener(new NextPageListener(this));
		
		buttons = new Button[4];
		outlines = new LinearLayout[4];
		images = new ImageView[4];
		labels = new TextView[4];
		for (int i = 0; i < buttons.length; i++) {
			// Ids are looked up by name at run time, so the layout must define each slot id for
			// every suffix, or findViewById returns null and setSelected below throws.
			buttons[i] = (Button) findViewById(getResources().getIdentifier("layout_four_button_" + i, "id", getPackageName()));
			outlines[i] = (LinearLayout) findViewById(getResources().getIdentifier("layout_four_button_" + i + "_outline", "id", getPackageName()));
			images[i] = (ImageView) findViewById(getResources().getIdentifier("layout_four_button_" + i + "_iv", "id", getPackageName()));
			labels[i] = (TextView) findViewById(getResources().getIdentifier("layout_four_button_" + i + "_tv", "id", getPackageName()));
			buttons[i].setSelected(true); //so marquee works
		}
		
		if(savedInstanceState != null){
			// Restored before setupPage and the first refresh, so the user comes back to the same
			// page and selection.
			pageOffset = savedInstanceState.getInt("currentPageOffset", 0);
			selectedIndex = savedInstanceState.getInt("currentlySelectedIndex", -1);
		}
	
		imageFetcher = new ImageFetc(getApplicationContext(), 210);
		// Photos load without a fade-in, so they appear straight away when pages change.
		imageFetcher.setImageFadeIn(false);
	
		setupPage();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putInt("currentPageOffset", pageOffset);
        savedInstanceState.putInt("currentlySelectedIndex", selectedIndex);
        super.onSaveInstanceState(savedInstanceState);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.layout_four_button_main_root));
		// Items are fetched again on every resume, but pageOffset is kept, so the list is redrawn
		// at the same page, or at the first one when the list no longer reaches that page.
		refresh();
	}
	
	protected void refresh() {
		// fetchItems must not return null, since its size is read right away.
		items = fetchItems();
        Log.i("list", items.size() + "");
        if (pageOffset >= items.size()) pageOffset = 0;
        showPage(pageOffset);
	}
	
	public ArrayList<SimpleListable> getItems() {
		return items;
	}
	
	protected abstract ArrayList<SimpleListable> fetchItems();
	
	protected FooterController getFooter() {
		return footer;
	}
	
	protected HeaderView getHeader() {
		return header;
	}
	
	protected Button[] getButtons() {
		return buttons;
	}
	
	/**
	 * Read only in showPage, so a change shows at the next redraw.
	 */
	protected void setShowPhotos(boolean showPhotos) {
		this.showPhotos = showPhotos;
	}
	
	protected void setSmsMode(boolean smsMode) {
		this.smsMode = smsMode;
	}
	
	/**
	 * Maps slot 0 to 3 to the theme's green, yellow, blue and red button backgrounds, and any
	 * other index to the placeholder, so a slot keeps the same color on every page.
	 */
	public int getColorResource(int index){		
		if (index == 0) {
			Log.e("index", "" + index + SetTheme.getAttributeID(getTheme(), R.attr.btngreen));
			return SetTheme.getAttributeID(getTheme(), R.attr.btngreen);
		} else if (index == 1) {
			return SetTheme.getAttributeID(getTheme(), R.attr.btnyellow);
		} else if (index == 2) {
			return SetTheme.getAttributeID(getTheme(), R.attr.btnblue);
		} else if (index == 3) {
			return SetTheme.getAttributeID(getTheme(), R.attr.btnred);
		} else {
			return SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder);
		}
	}
	
	private void showPage(int itemOffset) {
		// Next state: more items past this page enable it; a list that fits on the first page
		// disables it; on the last page of a longer list it stays enabled so a tap wraps to the
		// start. With 10 items, offsets 0 and 4 enable Next and offset 8 leaves it as it was.
		int end = itemOffset + buttons.length;
		if (end < items.size()) {//show a next button
			if (nextEnabled) {
				footer.enableButton(0, false);
				footer.getButton(0).setText(R.string.next);
			}
		} else if (itemOffset < buttons.length) {//disable next button on a single page
			footer.disableButton(0, false);
		}
		// Outlines are cleared first and only the slot holding selectedIndex is outlined again
		// below, so a highlight never sticks to a slot of another page.
		clearOutlines();
		int i;
		for (i = itemOffset; i < itemOffset + buttons.length && i < items.size(); i++) {
			// Since itemOffset is a multiple of four, index + itemOffset equals i; offset 8 and i
			// 9 give slot 1 and item 9.
			int index = i % buttons.length;
			clearButton(index);
			buttons[index].setClickable(true);
			buttons[index].setBackgroundResource(getColorResource(index));
			buttons[index].setText(items.get(index + itemOffset).list());
			// The listener keeps the absolute index i, not the slot, so onButtonClick and
			// selectIndex receive the list position.
			buttons[index].setOnClickListener(new ButtonClickListener(this, i));

			if (showPhotos) {

				LinearLayout.LayoutParams ivparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				// The last item of the list is left out of both branches and keeps the plain
				// colored text button set above; every other item must be a Contact here, as it is
				// cast.
				if (preferences.getBoolean("show_carers_photo", true) && (index + itemOffset !=items.size()-1)) {

					Contact c = (Contact) items.get(index + itemOffset);
					String path = c.getPicPath();

					// A missing or blank path skips loadPhoto and shows the call icon above the
					// name.
					if (path == null || path.equals("") || path.equals(" ")) {
						Log.i("SimplePhone", "no img on path : " + path + " / " + c.getContactID());
						ivparam.gravity = Gravity.CENTER;
						images[index].setLayoutParams(ivparam);

						bindButton(buttons[index],
								images[index],
								labels[index],
								items.get(index + itemOffset).list(),
								index, R.drawable.call_launcher);

					} else {// show image and label
						Log.i("SimplePhone", "path : " + path + " / " + c.getContactID());
						images[index].setScaleType(ImageView.ScaleType.FIT_XY);
						ivparam.setMargins(7, 4, 4, 5);
						ivparam.gravity = Gravity.CENTER;
						images[index].setLayoutParams(ivparam);
						// loadPhoto also returns false when it has set a default icon itself, so
						// bindButton runs in that case too and puts the call icon in its place.
						boolean noPic = !loadPhoto(images[index], path, c.getContactID());
						if (noPic) {// no photo loaded
							bindButton(buttons[index], images[index], labels[index], items.get(index + itemOffset).list(), index, R.drawable.call_launcher);
						}
						else{
							// With a photo, the name moves to the label at the bottom of the image
							// and scrolls as a marquee, and the button is blanked with the
							// placeholder background so only photo and label show.
							labels[index].setText(items.get(index + itemOffset).list());
							labels[index].setVisibility(View.VISIBLE);
							labels[index].setGravity(Gravity.BOTTOM | Gravity.CENTER);
							images[index].setVisibility(View.VISIBLE);

							layoutLabel(labels[index], images[index]);
							labels[index].setSelected(true);labels[index].setEllipsize(TextUtils.TruncateAt.MARQUEE);labels[index].setMarqueeRepeatLimit(-1);labels[index].setHorizontallyScrolling(true);labels[index].setSingleLine();
							buttons[index].setText("");//clear button
							buttons[index].setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder));
						}

					}

				}else if (!preferences.getBoolean("show_carers_photo", true) && (index + itemOffset !=items.size()-1)) {

					// Without photos the slot shows the SMS or call icon above the name, chosen by
					// smsMode.
					if(smsMode){
						bindButton(buttons[index], images[index], labels[index], items.get(index + itemOffset).list(), index, R.drawable.sms_launcher);
					}else{
						bindButton(buttons[index], images[index], labels[index], items.get(index + itemOffset).list(), index, R.drawable.call_launcher);
					}


				}

			}
			
			if (i == selectedIndex) {
				outlines[index].setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnblue));
			}
		}
		// Blanks the slots after the last item on a partial last page. Six items at offset 4 end
		// with i 6 and index 2, so slots 2 and 3 are cleared; a full page gives index 0 and clears
		// nothing.
		if (i == items.size()) {//at the end, and need to blank out remainder of page
			int index = i % buttons.length;
			if (index != 0){
				for (int j = 0; j < buttons.length - index; j++) {
					clearButton(j + index);
				}
			}
		}
	}
	
	/**
	 * Shows icon ico in the image view sized by sizeImage, hides the label and puts the text at
	 * the bottom of the button. Slot 0 keeps the background it already has; other slots get their
	 * color from getColorResource again.
	 */
	private void bindButton(Button b, ImageView i, TextView l, String text, int index, int ico) {
		b.setEnabled(true);
		i.setImageResource(ico);
		i.setVisibility(View.VISIBLE);
		sizeImage(b,i);
		l.setVisibility(View.GONE);
		b.setText(text);
		b.setGravity(Gravity.BOTTOM | Gravity.CENTER);
		if (index != 0) {
			b.setBackgroundResource(getColorResource(index));
		}
	}

	/**
	 * Makes the icon a square one fifth of the screen width in portrait or of the height in
	 * landscape; a 1080-pixel-wide portrait screen gives 216 by 216, with the fraction truncated
	 * by the int cast.
	 */
	private void sizeImage(Button b, ImageView i) {
		int width, height;
		int multiplier = 5;
		Display display = ((Activity)b.getContext()).getWindowManager().getDefaultDisplay();
		if (b.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			width = (int) (display.getWidth() * (1f/multiplier));
			height = width;
		} else {
			width = (int) (display.getHeight() * (1f/multiplier));
			height = width;
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.width = width;
		params.height = height;
		params.gravity = Gravity.CENTER;
		i.setLayoutParams(params);
	}
	
	/**
	 * Pins the label to the bottom of its parent with margins 5, 0, 5, 15 in either orientation;
	 * the params are RelativeLayout ones, matching a RelativeLayout parent.
	 */
	private void layoutLabel(TextView label, ImageView itemImage) {
		RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			rlparams.setMargins(5, 0, 5, 15);
		else
			rlparams.setMargins(5, 0, 5, 15);
		label.setLayoutParams(rlparams);
	}

	/**
	 * Returns a slot to its empty state: no text, placeholder background, not clickable, with
	 * label and image hidden and the image drawable dropped.
	 */
	private void clearButton(int index) {
		buttons[index].setText("");
		buttons[index].setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder));
		buttons[index].setClickable(false);
		
		labels[index].setVisibility(View.GONE);
		images[index].setImageResource(0);
		images[index].setImageDrawable(null);
		images[index].setVisibility(View.GONE);
	}
		
	/**
	 * @return false if an image could not be loaded
	 */
	public boolean loadPhoto(ImageView imageView, String photoPath, long photoID) {
		// photoPath must not be null, since both the File constructor and trim use it.
		File source = new File(photoPath);

		// A blank path or missing file falls back to the photo the Contacts provider holds for
		// photoID as a contact id; an id of 0 sets the default SMS or call icon and returns false.
		if (photoPath.trim().equals("") || !source.exists()) {//no picture set by user
			if (photoID != 0) {
				Log.i("SimplePhone", "image doesn't exist, but have contactID");
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, photoID);
				InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
				// A null stream means the contact has no photo; that case and a load failure both
				// end in false.
				if (photoDataStream != null) {
					try {
						imageFetcher.loadImage(photoDataStream, imageView);
						return true;
					} catch (Exception e) {
						e.printStackTrace();						
					}
				}
			}else{
				Log.i("SimplePhone", "no cutsom image");
				if(smsMode){
					imageView.setImageResource(R.drawable.sms_launcher);
				}else{
					imageView.setImageResource(R.drawable.call_launcher);
				}
			}
		} else {//user selected picture
			Log.i("SimplePhone", "image exists");
			imageView.setVisibility(View.VISIBLE);
			try {
				imageFetcher.loadImage(photoPath, imageView);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	protected abstract void setupPage();
	
	protected abstract void onButtonClick(View v, int index);
	
	/**
	 * Advances pageOffset by one page when more items follow, otherwise wraps to 0; 10 items at
	 * offset 8 go back to 0. The weak reference does not keep the activity alive, and once it is
	 * cleared a tap does nothing.
	 */
	private static class NextPageListener implements View.OnClickListener {

		private WeakReference<ContactPageActivity> pageRef;
			
		public NextPageListener(ContactPageActivity page) {
			pageRef = new WeakReference<ContactPageActivity>(page);
		}
		
		@Override
		public void onClick(View v) {
			ContactPageActivity page = pageRef.get();
			if (page != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				if (page.pageOffset + page.buttons.length < page.items.size()) {//a next page exists
					page.pageOffset = page.pageOffset + page.buttons.length;
					page.showPage(page.pageOffset);
				} else {
					page.pageOffset = 0;
					page.showPage(page.pageOffset);
				}
			}
		}
		
	}
	
	/**
	 * Routes a tap on a slot to onButtonClick, or to selectIndex in select mode, with the absolute
	 * list index fixed when showPage built the listener.
	 */
	private static class ButtonClickListener implements View.OnClickListener {

		private WeakReference<ContactPageActivity> pageRef;
		private int index = -1;
		
		public ButtonClickListener(ContactPageActivity page, int index) {
			this.pageRef = new WeakReference<ContactPageActivity>(page);
			this.index = index;
		}
		
		@Override
		public void onClick(View v) {
			ContactPageActivity page = pageRef.get();
			if (page != null) {
				if (page.selectMode == false) {
					page.onButtonClick(v, index);
				} else {
					page.selectIndex(index);
				}
			}
		}
		
		
	}
	
	/**
	 * Disabling takes effect at once; enabling only shows again at the next showPage.
	 */
	protected void setNextEnabled(boolean enabled) {
		this.nextEnabled = enabled;
		if (!this.nextEnabled) {
			footer.disableButton(0, false);
		}
	}
	
	/**
	 * Moves the outline from the old item's slot to the new one's, the slot being index modulo
	 * four, so index 6 lights slot 2. Selecting the current index again changes nothing.
	 */
	public void selectIndex(int index) {
		if (index != selectedIndex) {
			if (selectedIndex != -1) {
				outlines[selectedIndex % buttons.length].setBackgroundResource(0);
			}
			selectedIndex = index;
			outlines[index % buttons.length].setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnblue));
		}
	}
	
	private void clearOutlines() {
		for (LinearLayout ll : outlines) {
			ll.setBackgroundResource(0);
		}
	}
	
}
