/*
 * Runs the settings menu as a screen of eight buttons plus a footer, with every button opening
 * another screen or ending the menu. onCreate reads the intent extras and preferences, styles the
 * header and calls setupButtons; onResume runs setupButtons again. Each button gets a
 * MenuButtonListener that carries an index: 0–7 for the main buttons and 10 plus the slot for
 * footer buttons. A switch on that index picks the Intent to start. The result stays
 * RESULT_CANCELED unless the footer help button or Exit sets another code before finishing.
 */
package me.fenvoza.simplephone.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import me.fenvoza.library.gui.DetectInactivity;
import me.fenvoza.library.gui.Feedback;
import me.fenvoza.library.gui.GetDocsActivity;
import me.fenvoza.library.gui.Info;
import me.fenvoza.library.gui.Links;
import me.fenvoza.library.gui.QuickStartActivity;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.EightButtonActivity;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;

public class Menu extends EightButtonActivity {
    private HeaderView header;
    private FooterController footer;
    private SharedPreferences prefs;
    private boolean showExitButton;
    private boolean showHelp = true;
    private boolean fromPwdScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that any way of closing the screen reports cancelled unless a later step
        // sets another code.
        setResult(RESULT_CANCELED);
        // Only read by the help button: when true, closing reports the 85145 code instead of
        // RESULT_CANCELED.
        fromPwdScreen = getIntent().getBooleanExtra("from_pwd_screen", false);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // With no extra the value is false, so the Exit button is disabled further down.
        showExitButton = getIntent().getBooleanExtra("exit_btn", false);
        showHelp = prefs.getBoolean("show_help", true);

        header = getHeader();
        footer = getFooter();
        header.setBackground(getResources().getColor(
                SetTheme.getAttributeID(getTheme(),
                        R.attr.dark_blue)));
        header.setTitleIcon(R.drawable.header_icon_settings);
        header.setTitleResource(R.string.menu);

        setupButtons();
        footer.disableButton(1, false);
    }

    /**
     * Called from both onCreate and onResume. setOnClickListener and setOnLongClickListener
     * replace any earlier listener, so calling this again does not stack handlers. It rebuilds the
     * help long-clicks with the current showHelp value.
     */
    private void setupButtons() {
        // The loop position is the only thing the listener keeps to tell buttons apart, so the
        // switch cases depend on the order of getButtons().
        for (int i = 0; i < getButtons().length; i++)
            getButton(i).setOnClickListener(new MenuButtonListener(this, i));

        // The offset of 10 keeps footer indices from colliding with main indices 0–7: footer slot
        // 0 is case 10, slot 1 is case 11, slot 2 is case 12.
        for (int i = 0; i < footer.getButtons().length; i++)
            footer.getButton(i).setOnClickListener(new MenuButtonListener(this, 10 + i));

        getButton(0).setText(getResources().getString(R.string.contacts).toUpperCase());
        getButton(0).setOnLongClickListener(PhoneStore.createHelpLongClickListener(Menu.this, R.string.btn_help_contact, showHelp));

        getButton(1).setText(R.string.settings);
        getButton(1).setOnLongClickListener(PhoneStore.createHelpLongClickListener(Menu.this, R.string.btn_help_settings, showHelp));

        getButton(2).setText(R.string.tools);
        getButton(2).setOnLongClickListener(PhoneStore.createHelpLongClickListener(Menu.this, R.string.btn_help_tools, showHelp));

        getButton(3).setText(R.string.get_docs);
        getButton(3).setOnLongClickListener(PhoneStore.createHelpLongClickListener(Menu.this, R.string.btn_help_settings_get_docs, showHelp));

        getButton(4).setText(R.string.info);
        getButton(4).setOnLongClickListener(PhoneStore.createHelpLongClickListener(Menu.this, R.string.btn_help_info, showHelp));

        getButton(5).setText(R.string.feedback);
        getButton(5).setOnLongClickListener(PhoneStore.createHelpLongClickListener(Menu.this, R.string.btn_help_feedback, showHelp));

        getButton(6).setText(R.string.links);
        getButton(6).setOnLongClickListener(PhoneStore.createHelpLongClickListener(Menu.this, R.string.btn_help_links, showHelp));

        getButton(7).setText(R.string.exit);
        getButton(7).setOnLongClickListener(PhoneStore.createHelpLongClickListener(Menu.this, R.string.btn_help_exit, showHelp));

        // Exit keeps its text and help long-click but is disabled unless the caller passed
        // exit_btn=true.
        if (!showExitButton) disableButton(7);

        //Footer
        footer.getButton(0).setText(R.string.quick_start);
        footer.getButton(0).setOnLongClickListener(PhoneStore.createHelpLongClickListener(Menu.this, R.string.btn_help_settings_quick_start, showHelp));
        // The help button closes the menu in one of three ways, checked in this order, so a
        // temperature mismatch takes priority over the password-screen result.
        footer.getHelpButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Go home when the temperature setting was changed, otherwise just close the menu
                if (prefs.getBoolean(getString(R.string.preference_key_settings_temperature), false) != prefs.getBoolean("temperature_on_off_check", true)) {
                    goHomeMethod();
                } else if (fromPwdScreen) {
                    // Tells a caller that opened the menu from the password screen that it was
                    // left through this button rather than cancelled.
                    setResult(85145);
                    Menu.this.finish();
                } else
                    Menu.this.finish();
            }
        });
    }

    /**
     * Re-reads show_help before rebuilding the buttons, so a change made on a screen opened from
     * here takes effect when the menu comes back to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showHelp = prefs.getBoolean("show_help", true);
        setupButtons();
        footer.disableButton(2, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Menu key closes the screen with whatever result has been set, normally
        // RESULT_CANCELED.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows a toast built from the app's own layout, with 30sp text and vertical centring, in
     * place of the default toast.
     */
    @Override
    public void createCustomToast(CharSequence text, int duration) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.simple_phone_toast,
                (ViewGroup) findViewById(R.id.simple_phone_toast_root));

        TextView tvToastText = (TextView) layout.findViewById(R.id.simple_phone_toast_text);
        tvToastText.setTextSize(30);
        tvToastText.setText(text);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Back does nothing. The screen is left through the help button, the Menu key or Exit.
     */
    @Override
    public void onBackPressed() {
        // disable back button
    }

    /**
     * Static, and holding the activity only through a WeakReference, so a listener does not keep a
     * finished Menu alive. If the activity has been collected, a click does nothing.
     */
    private static class MenuButtonListener implements View.OnClickListener {

        private WeakReference<Menu> menuRef;
        private int buttonIndex = -1;

        public MenuButtonListener(Menu menu, int buttonIndex) {
            menuRef = new WeakReference<Menu>(menu);
            this.buttonIndex = buttonIndex;
        }

        public void onClick(View v) {
            Menu menu = menuRef.get();
            if (menu != null) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                Intent mIntent = null;
                switch (buttonIndex) {
                    case 0:
                        mIntent = new Intent(menu, ContactSelectionActivity.class);
                        // Opens contacts in menu mode, with carer selection turned off.
                        mIntent.putExtra("me.fenvoza.simplephone.library.ACTION_SELECT_CARERS", false);
                        mIntent.putExtra("carerListactivity_menu", true);
                        break;
                    case 1:
                        // The advanced-settings preference, whose default comes from a resource
                        // boolean, decides which settings screen opens.
                        if (menu.prefs.getBoolean(menu.getString(R.string.preference_key_screen_settings_advanced_setts), menu.getResources().getBoolean(R.bool.preference_default_advanced_setts)))
                            mIntent = new Intent(menu, AdvancedSettings.class);
                        else
                            mIntent = new Intent(menu, Settings.class);
                        break;
                    case 2:
                        mIntent = new Intent(menu, ToolsActivity.class);
                        break;
                    case 3:
                        mIntent = new Intent(menu, GetDocsActivity.class);
                        break;
                    case 4:
                        mIntent = new Intent(menu, Info.class);
                        break;
                    case 5:
                        mIntent = new Intent(menu, Feedback.class);
                        break;
                    case 6:
                        mIntent = new Intent(menu, Links.class);
                        break;
                    case 7:
                        // If this app is the default home screen, clearing its preferred
                        // activities removes that default before leaving.
                        if (PhoneStore.isDefaultHomeApp(menu.getApplicationContext())) {
                            menu.getPackageManager().clearPackagePreferredActivities(menu.getPackageName());
                        }
                        // Settings are restored only when toggle_application_mode is exactly 1; -1
                        // is used when the key is missing.
                        if (menu.prefs.getInt("toggle_application_mode", -1) == 1)
                            menu.setSettingsBackToPrevious();
                        // Exit returns code 16777217 and starts nothing, which is why mIntent
                        // stays null here.
                        menu.setResult(16777217);
                        menu.finish();
                        break;
                    case 10:
                        // A package name equal to me.fenvoza.securityphone gets a toast and no
                        // quick-start screen. mIntent stays null, so nothing is launched.
                        if (menu.getApplicationContext().getPackageName().compareTo("me.fenvoza.securityphone") == 0)
                            menu.createCustomToast(menu.getString(R.string.qs_no_qguide), Toast.LENGTH_SHORT);
                        else
                            mIntent = new Intent(menu, QuickStartActivity.class);
                        break;
                    case 11:
                        mIntent = new Intent(menu, DetectInactivity.class);
                        break;
                    // When this app is not the default home, case 12 does nothing at all.
                    case 12:
                        //ClearDefaultLauncher & back to Home Screen
                        if (PhoneStore.isDefaultHomeApp(menu.getApplicationContext())) {
                            menu.getPackageManager().clearPackagePreferredActivities(menu.getPackageName());
                            // After the default is cleared, a plain ACTION_MAIN / CATEGORY_HOME
                            // intent lets the system resolve the home screen again.
                            mIntent = new Intent();
                            mIntent.setAction(Intent.ACTION_MAIN);
                            mIntent.addCategory(Intent.CATEGORY_HOME);
                        }
                        break;
                }

                // Cases that finish or show a toast leave mIntent null, and so does an index with
                // no case.
                if (mIntent != null) {
                    menu.startActivity(mIntent);
                }
            }
        }
    }

}
