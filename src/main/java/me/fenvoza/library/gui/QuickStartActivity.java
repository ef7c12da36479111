/*
 * Walks the user through a fixed-length run of quick-start images, then leaves through backBtn.
 * setTransl picks the image count and the first drawable from the package name and the system
 * language, keeping both in static fields shared by every instance. The footer's next button
 * advances the run, and on the last image the same button exits. On first launch, exiting records
 * that the intro was seen and opens the app's start action.
 */
package me.fenvoza.library.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Locale;

import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

import me.fenvoza.simplephone.R;

/**
 * Steps through NUMBER_OF_ALL_IMAGES quick-start images. The displayed image changes by
 * looking up the drawable of the same language set with the next number.
 */
public class QuickStartActivity extends SimplePhoneActivity {
	private FooterController footer;
	/**
	 * Static and overwritten by setTransl on every onCreate; the value 5 holds only until then.
	 */
	private static int NUMBER_OF_ALL_IMAGES = 5;
	private SharedPreferences defaultPreferences;
	private ImageView qsImage;
	/**
	 * Static id of the drawable on screen; setTransl resets it to image 1 of the chosen set, and
	 * each Next tap replaces it.
	 */
	private static int resourceid;
	/**
	 * 1-based position in the run, compared against NUMBER_OF_ALL_IMAGES.
	 */
	private int currentImage = 1;
	private Button btnMoreInfo;
	private boolean showHelp = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_quick_start);

		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Passed on to the long-click help listener set on the Next button.
		showHelp = defaultPreferences.getBoolean("show_help", true);

		btnMoreInfo = (Button) findViewById(R.id.btn_more_info);
		btnMoreInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-help.example/user-manual#Lock_Unlock")));
			}
		});

		HeaderView header = new HeaderView(findViewById(R.id.header_root));
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setTitleResource(R.string.quick_start_long);

		footer = new FooterController(this);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			footer.hideLine(0);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			footer.removeLine(0);
		}
		footer.getButton(2).setText(R.string.next);
		footer.getButton(2).setOnClickListener(clickListener);
		footer.getHelpButton().setOnClickListener(clickListener);
		// Long-press help on Next is set only for packages under this prefix; for others the help
		// button's long-click listener is cleared.
		if (getApplicationContext().getPackageName().startsWith("me.fenvoza.simplephone")) {
			footer.getButton(2).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_quickstart_next, showHelp));
		} else {
			footer.getHelpButton().setOnLongClickListener(null);
		}

		// Must run before the image is set, since it chooses the image count and first drawable
		// for this package and locale.
		setTransl(getApplicationContext().getPackageName());

		qsImage = (ImageView) findViewById(R.id.image_qs);
		qsImage.setImageResource(resourceid);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.quick_start_root));
		// Reapplies the current step's image after resume.
		qsImage.setImageResource(resourceid);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (v.getId() == R.id.footer_btn_2) {
				// While images remain, advance by one; once the last is shown, the same button
				// exits.
				if (currentImage < NUMBER_OF_ALL_IMAGES) {
					btnMoreInfo.setVisibility(View.GONE);
					if (getPackageName().equals("me.fenvoza.simplephone")) {
						// Checked before the increment, so the more-info button shows with image 5
						// and is hidden again on the next tap.
						if (currentImage == 4) {
							btnMoreInfo.setVisibility(View.VISIBLE);
						}
					}

					currentImage++;

					String lang = Locale.getDefault().getLanguage();
					Log.d("SimplePhone", "getting qs_image_" + (lang.equals("en") ? "" : lang + "_") + currentImage);

					// The next image of the same language set, looked up by its name
					resourceid = getResources().getIdentifier(getResources().getResourceEntryName(resourceid).replaceAll("\\d+$", "" + currentImage), "drawable", getPackageName());
					qsImage.setImageResource(resourceid);
					// Relabels the button on the final image, so the next tap goes to backBtn.
					if (currentImage == NUMBER_OF_ALL_IMAGES) {
						footer.getButton(2).setText(R.string.finish);
					}
				} else if (currentImage == NUMBER_OF_ALL_IMAGES) {
					backBtn();
				}
			} else if (v.getId() == R.id.footer_btn_3) {
				backBtn();
			}
		}
	};

	/**
	 * Returns true for the recognised package ids and false for any other, which gets a single
	 * default image; the flags passed to setImagesSources say which of the sl, de and zh sets that
	 * app may use.
	 */
	public static boolean setTransl(String appID) {
		if (appID.equals("me.fenvoza.simplephone")) {
			NUMBER_OF_ALL_IMAGES = 11;
			setImagesSourcesBrineTra();
			return true;
		} else if (appID.equals("me.fenvoza.simplephone.grounded")) {
			NUMBER_OF_ALL_IMAGES = 6;
			setImagesSources(true, true, false);
			return true;
		} else if (appID.equals("me.fenvoza.simplephone.incar")) {
			NUMBER_OF_ALL_IMAGES = 8;
			setImagesSources(false, true, false);
			return true;
		} else if (appID.equals("me.fenvoza.outofarea")) {
			NUMBER_OF_ALL_IMAGES = 6;
			setImagesSources(false, true, false);
			return true;
		} else if (appID.equals("me.fenvoza.btsignal")) {
			NUMBER_OF_ALL_IMAGES = 4;
			setImagesSources(false, false, false);
			return true;
		} else {
			NUMBER_OF_ALL_IMAGES = 1;
			resourceid = R.drawable.qs_image_1;
			return false;
		}
	}

	/**
	 * Tries the device language in the order sl, de, zh, using a set only if its flag allows it,
	 * and otherwise falls back to the default set.
	 */
	private static void setImagesSources(boolean allowSL, boolean allowDE, boolean allowZH) {
		if ((Locale.getDefault().getLanguage().equals("sl")) && (allowSL)) {
			resourceid = R.drawable.qs_image_sl_1;
		} else if (Locale.getDefault().getLanguage().equals("de") && (allowDE)) {
			resourceid = R.drawable.qs_image_de_1;
		} else if (Locale.getDefault().getLanguage().equals("zh") && (allowZH)) {
			resourceid = R.drawable.qs_image_zh_1;
		} else {
			resourceid = R.drawable.qs_image_1;
		}
	}

	/**
	 * Only the language code is compared, so regional variants share a set; languages not listed
	 * fall back to the default images.
	 */
	private static void setImagesSourcesBrineTra() {
		if (Locale.getDefault().getLanguage().equals("sl")) {
			resourceid = R.drawable.qs_image_sl_1;
		} else if (Locale.getDefault().getLanguage().equals("cs")) {
			resourceid = R.drawable.qs_image_cs_1;
		} else if (Locale.getDefault().getLanguage().equals("es")) {
			resourceid = R.drawable.qs_image_es_1;
		} else if (Locale.getDefault().getLanguage().equals("fr")) {
			resourceid = R.drawable.qs_image_fr_1;
		} else if (Locale.getDefault().getLanguage().equals("it")) {
			resourceid = R.drawable.qs_image_it_1;
		} else if (Locale.getDefault().getLanguage().equals("ja")) {
			resourceid = R.drawable.qs_image_ja_1;
		} else if (Locale.getDefault().getLanguage().equals("ko")) {
			resourceid = R.drawable.qs_image_ko_1;
		} else if (Locale.getDefault().getLanguage().equals("nl")) {
			resourceid = R.drawable.qs_image_nl_1;
		} else if (Locale.getDefault().getLanguage().equals("pl")) {
			resourceid = R.drawable.qs_image_pl_1;
		} else if (Locale.getDefault().getLanguage().equals("pt")) {
			resourceid = R.drawable.qs_image_pt_1;
		} else if (Locale.getDefault().getLanguage().equals("ru")) {
			resourceid = R.drawable.qs_image_ru_1;
		} else if (Locale.getDefault().getLanguage().equals("sr")) {
			resourceid = R.drawable.qs_image_sr_1;
		} else if (Locale.getDefault().getLanguage().equals("de")) {
			resourceid = R.drawable.qs_image_de_1;
		} else if (Locale.getDefault().getLanguage().equals("zh")) {
			resourceid = R.drawable.qs_image_zh_1;
		} else {
			resourceid = R.drawable.qs_image_1;
		}
	}

	/**
	 * The first-start flag defaults to true; on first run it is cleared with commit, which writes
	 * synchronously, and ForceResetExtra is forwarded to the package's start action. Later runs
	 * just close.
	 */
	public void backBtn() {
		Boolean firstRun = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("app_first_start", true);
		if (firstRun) {
			finish();
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("app_first_start", false).commit();
			startActivity(new Intent(getApplicationContext().getPackageName() + ".START").putExtra("ForceResetExtra", getIntent().getBooleanExtra("ForceResetExtra", false)));
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(findViewById(R.id.quick_start_root));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
