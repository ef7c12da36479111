/*
 * Shows an eight-button screen with its first two rows hidden, so only the four buttons from index
 * 4 are used. They are labelled, and buttons 4, 5 and 7 are disabled. A shared ClickListener sends
 * clicks back to the activity through a weak reference. Button 6 opens the home URL in a browser
 * via openWebURL. A long-click help is attached to button 6 only when the package name has the
 * prefix checked in onCreate; otherwise the footer help button's long-click listener is cleared.
 */
package me.fenvoza.library.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.EightButtonActivity;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;

/**
 * sends user to the web site and offers a long click help for its button
 */
public class Links extends EightButtonActivity {

        private Button[] mainButtons;
        private FooterController footer;
        private HeaderView header;
        private SharedPreferences defaultPreferences;
        /**
         * Read from the default preferences in onCreate. It is true when the key is absent, and it
         * decides whether the long-click help is shown.
         */
        private boolean showHelp = true;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                showHelp = defaultPreferences.getBoolean("show_help", true);

                // hide unused main buttons
                for (int i = 0; i < 2; i++) {
                        // Hides rows 0 and 1, which leaves buttons from index 4 onward as the
                        // visible ones.
                        hideRow(i);
                }
                // This array is indexed by button position, so the indices 4 to 7 below refer to
                // the lower two rows.
                mainButtons = getButtons();

                //header.xml
                header = getHeader();
                header.setBackground(getResources().getColor((SetTheme.getAttributeID(getTheme(), R.attr.dark_blue))));
                header.setTitleIcon(R.drawable.header_icon_settings);
                header.setTitleResource(R.string.links);

                //button text
                int row2 = 4;
                // row2 is the index of the first visible button, so the four labels go to indices
                // 4, 5, 6 and 7.
                mainButtons[row2 + 0].setText(R.string.sm_apps);
                mainButtons[row2 + 1].setText(R.string.rate_app);
                mainButtons[row2 + 2].setText(R.string.seniors_phone);
                mainButtons[row2 + 3].setText(R.string.mobili);

                //button listeners
                ClickListener clickListener = new ClickListener(this);
                // One listener instance serves every visible button and tells them apart by view
                // id.
                for (int i = 4; i < mainButtons.length; i++) {
                        mainButtons[i].setOnClickListener(clickListener);
                }
                // Indices 4, 5 and 7 are disabled, which leaves index 6 as the only enabled main
                // button.
                disableButton(row2 + 0);
                disableButton(row2 + 1);
                disableButton(row2 + 3);

                //footer
                footer = getFooter();
                footer.removeLine(0);
                // Made invisible rather than gone, so the other footer buttons keep their
                // positions.
                footer.getButton(2).setVisibility(View.INVISIBLE);
                // The help long-click goes on button 6 and is built with the showHelp preference
                // read above.
                if (getApplicationContext().getPackageName().startsWith("me.fenvoza.simplephone")) {
                        mainButtons[6].setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_links_fenvoza,
                                                                                                     showHelp));
                } else {
                        // With any other package name, long-pressing the footer help button does
                        // nothing.
                        footer.getHelpButton().setOnLongClickListener(null);
                }
        }

        @Override
        protected void onResume() {
                super.onResume();
                View rootLayout = findViewById(R.id.layout_eight_button_root);
                adjustTextSizes(rootLayout);
        }

        /**
         * Holds the activity weakly so the listener does not keep a destroyed Links alive; a click
         * after collection is ignored.
         */
        private static class ClickListener implements View.OnClickListener {

                private WeakReference<Links> linksRef;

                public ClickListener(Links l) {
                        linksRef = new WeakReference<Links>(l);
                }

                @Override
                public void onClick(View v) {
                        Links l = linksRef.get();
                        if (l != null) {
                                // Haptic feedback is given for every click on a live activity,
                                // before the id is checked.
                                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                                // Matches on the clicked view's id. Only this branch takes an
                                // action.
                                if (v.getId() == R.id.layout_eight_button_6) { // Senior Phone... open home url with browser
                                        l.openWebURL(l.getString(R.string.home_url));
                                } else if (v.getId() == R.id.layout_eight_button_4
                                           || v.getId() == R.id.layout_eight_button_5) {
                                        // Simply Mobile Apps
                                        // Rate the app
                                } else if (v.getId() == R.id.layout_eight_button_7) { // Simply Mobili

                                } else if (v.getId() == R.id.footer_btn_3) {

                                }
                        }
                }
        }

        /**
         * Builds an ACTION_VIEW intent from the parsed URL and lets the system pick a handler. If
         * no app can handle it, startActivity throws ActivityNotFoundException.
         */
        public void openWebURL(String url) {
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                startActivity(browse);
        }
}
