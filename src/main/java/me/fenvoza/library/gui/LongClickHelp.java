/*
 * Shows a help text passed in the starting intent under a blue header and a footer. onCreate reads
 * the text and the from-settings flag, then sets up the header and footer. It shows the text in
 * upper case, parsed as HTML only when the flag is set.
 */
package me.fenvoza.library.gui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

public class LongClickHelp extends SimplePhoneActivity {

        private HeaderView header;
        private TextView helpTxt;
        private FooterController footer;
        /**
         * Intent extra keys. The first carries the help string, and the second a boolean that is
         * false when absent.
         */
        public static final String EXTRA_LONGCLICK_HELP = "me.fenvoza.simplephone.LongClickHelp";
        public static final String EXTRA_LONGCLICK_HELP_FROM_SETTINGS = "me.fenvoza.simplephone.LongClickHelp.FromSettings";
        private String helpString;
        private boolean fromSetts = false;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_layout_blue_bg);

                helpString = getIntent().getStringExtra(EXTRA_LONGCLICK_HELP);
                // Read before setHelpText runs, because that method picks the HTML branch from
                // this flag.
                fromSetts = getIntent().getBooleanExtra(EXTRA_LONGCLICK_HELP_FROM_SETTINGS, false);
                //header.xml
                header = new HeaderView(findViewById(R.id.header_root));
                header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
                header.setTitleIcon(R.drawable.header_icon_settings);
                header.setTitleResource(R.string.help);

                helpTxt = (TextView) findViewById(R.id.helpText);

                //footer.xml
                footer = new FooterController(this);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        footer.hideLine(0);
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        footer.removeLine(0);
                }
                footer.disableButton(2, true);
                // Turns off the long-click help on this screen's footer.
                footer.updateHelpLongClick(false);
                setHelpText(helpString);

                LinearLayout rootLayout = (LinearLayout) findViewById(R.id.activity_layout_blue_bg_root);
                adjustTextSizes(rootLayout);
        }

        public void setHelpText(String text) {
                if (fromSetts) {
                        // The whole string is upper-cased in the default locale before HTML
                        // parsing, so tags are upper-cased too.
                        Spanned html = Html.fromHtml(text.toUpperCase(Locale.getDefault()));
                        helpTxt.setText(html);
                } else {
                        helpTxt.setText(text.toUpperCase(Locale.getDefault()));
                }
        }
}
