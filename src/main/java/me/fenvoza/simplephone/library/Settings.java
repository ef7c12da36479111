/*
 * Top-level settings menu. getList builds seven entries in a fixed order; each is a SettingsItem
 * whose onSelected opens either SettingsSubscreen with a section key extra, the launcher editor,
 * or the system settings. setHelp attaches long-press help to the buttons according to which part
 * of the list they show, found by comparing the first button's label with the titles of items 0
 * and 4. Footer button 2 opens SettingsHelp. The back key is ignored, so a subscreen started for
 * result can close this screen by returning a set result code.
 */
package me.fenvoza.simplephone.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.messaging.RabbitMqPublisher;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.ListItem;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SettingsPageActivity;


public class Settings extends SettingsPageActivity {

    private SharedPreferences preferences;
    /**
     * Loaded from the "show_help" preference in onCreate, default true, and passed to every help
     * long-click listener that setHelp creates.
     */
    private boolean showHelp = true;

    private MessageAPI messageApi;
    

	//RabbitMQ messagging
    private String rabbitTestName = "BrineTraRabbitTest";
    private RabbitMqPublisher rabbitPublisher = null;
    private String serverAddress = "203.0.113.10";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(Settings.this);
    	showHelp = preferences.getBoolean("show_help", true);

    	HeaderView header = getHeader();
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(this.getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setTitleResource(R.string.settings);

    	FooterController footer = getFooter();
    	footer.enableButton(2, false);
    	footer.getButton(2).setText(R.string.help);
    	footer.getButton(2).setOnClickListener(new HelpClickListener(this));
    }

    @Override
    public void onResume() {
    	// setHelp runs again on each resume, so the long-press listeners follow the buttons
    	// currently on screen.
    	super.onResume();

        setHelp();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	if (messageApi != null) {
    		try {
    			messageApi.unregister();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }

    /**
     * Left empty, so the back key does not leave this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 562147 is the request code used when the user-interface subscreen starts. This screen
        // finishes only when that subscreen returns 741265; any other result keeps it open.
        if (requestCode == 562147) {
            if (resultCode == 741265) {
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the menu key with true stops the parent from handling it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    // overrides
    @Override
    protected void setHelp() {
		// getList builds a new list on each call, and the titles are compared in lower case using
		// the default locale.
		SettingButton[] buttons = getButtons();

		// If button 0 shows item 0, buttons 0 to 3 get help for phone, messages, interface and
		// other, in list order. This needs at least four buttons.
		if (buttons[0].getTextButton().getText().toString().toLowerCase(Locale.getDefault()).equals(getList().get(0).getTitle().toLowerCase(Locale.getDefault()))) {
			buttons[0].setLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_phone, showHelp));
			buttons[1].setLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_sms, showHelp));
			buttons[2].setLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_user_interface, showHelp));
			buttons[3].setLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_other, showHelp));
		} else if (getList().size() > 4) {
			// If button 0 shows item 4, buttons 0 to 2 get help for items 4 to 6. For any other
			// label the existing listeners are left as they are.
			if (buttons[0].getTextButton().getText().toString().toLowerCase(Locale.getDefault()).equals(getList().get(4).getTitle().toLowerCase(Locale.getDefault()))) {
				buttons[0].setLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_edit_launcher, showHelp));
				buttons[1].setLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_phone_setts, showHelp));
				buttons[2].setLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_sensor, showHelp));
			}
		}
	}

    @Override
    protected ArrayList<ListItem> getList() {
        ArrayList<ListItem> l = new ArrayList<ListItem>();

        // All items are type 0 and enabled, and their order has to match the help mapping in
        // setHelp.
        l.add(new Settings.SettingsItem<Settings>(Settings.this, 0, getString(R.string.phone), true) {
            @Override
            public void onSelected(Settings settings, boolean execute) {
                final Intent i = new Intent(settings, SettingsSubscreen.class);

                i.putExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN", "Phone");

                startActivity(i);
            }
        });
        l.add(new Settings.SettingsItem<Settings>(Settings.this, 0, getString(R.string.text_message), true) {
            @Override
            public void onSelected(Settings settings, boolean execute) {
                final Intent i = new Intent(settings, SettingsSubscreen.class);

                i.putExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN", "SMS");

                startActivity(i);
            }
        });
        l.add(new Settings.SettingsItem<Settings>(Settings.this, 0, getString(R.string.user_interface), true) {
            @Override
            public void onSelected(Settings settings, boolean execute) {
                final Intent i = new Intent(settings, SettingsSubscreen.class);

                i.putExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN", "UserInterface");

                // Only this entry is started for result, so only the user-interface subscreen can
                // close this screen through onActivityResult.
                settings.startActivityForResult(i, 562147);
            }
        });
        l.add(new Settings.SettingsItem<Settings>(Settings.this, 0, getString(R.string.other), true) {
            @Override
            public void onSelected(Settings settings, boolean execute) {
                final Intent i = new Intent(settings, SettingsSubscreen.class);

                i.putExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN", "Other");

                startActivity(i);
            }
        });
        l.add(new Settings.SettingsItem<Settings>(Settings.this, 0, getString(R.string.edit_launcher), true) {
            @Override
            public void onSelected(Settings settings, boolean execute) {
                // Opens the launcher editor using the application context instead of the activity.
                settings.startActivity(new Intent(settings.getApplicationContext(), LauncherAppEditor.class));
            }
        });
        l.add(new Settings.SettingsItem<Settings>(Settings.this, 0, getString(R.string.phone_setts), true) {
            @Override
            public void onSelected(Settings settings, boolean execute) {
            	// Opens the device's own settings through the "android.settings.SETTINGS" action.
            	settings.startActivity(new Intent("android.settings.SETTINGS"));
            }
        });
        l.add(new Settings.SettingsItem<Settings>(Settings.this, 0, getString(R.string.sensors), true) {
            @Override
            public void onSelected(Settings settings, boolean execute) {
                final Intent i = new Intent(settings, SettingsSubscreen.class);

                i.putExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN", "Sensors");

                startActivity(i);
            }
        });

        return l;
    }

    /**
     * Static and holding the activity weakly, so the click listener does not keep a destroyed
     * Settings reachable. A click after collection does nothing.
     */
    private static class HelpClickListener implements View.OnClickListener {
    	private WeakReference<Settings> settingsRef;

    	public HelpClickListener(Settings settings) {
    		this.settingsRef = new WeakReference<Settings>(settings);
    	}

    	@Override
    	public void onClick(View v) {
    		Settings settings = settingsRef.get();

    		if (settings != null) {
    			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

    			final Intent i = new Intent(settings, SettingsHelp.class);

    			// The section key "Settings" tells SettingsHelp which help to show.
    			i.putExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN", "Settings");

    			settings.startActivity(i);
    		}
    	}
    }

    /**
     * Base item for this screen and SensorsStatusScreen. It holds the screen weakly and passes
     * execute to onSelected only while the screen is still reachable; once the screen is
     * collected, execute does nothing.
     */
    public static abstract class SettingsItem<T> extends ListItem {
    	private WeakReference<T> screenRef;

    	public SettingsItem(T screen, int type, String title, boolean enabled) {
    		super(type, title, enabled);
    		this.screenRef = new WeakReference<T>(screen);
    	}

    	@Override
    	public void execute(boolean control) {
    		T screen = screenRef.get();

    		if (screen != null) {
    			onSelected(screen, control);
    		}
    	}

    	/**
    	 * Subclasses get the live screen as an argument, so they do not need to hold their own
    	 * strong reference to it.
    	 */
    	abstract protected void onSelected(T screen, boolean control);
    }
}
