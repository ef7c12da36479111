package me.fenvoza.simplephone.library;

import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import java.util.ArrayList;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

/**
 * Provides a TabHost with two tabs containing
 * - Edit and Send Message screen
 * - Received Messages screen
 */
public class TextMessagesTabs extends SimplePhoneActivity {
    /**
     * Hosts the tab content activities. Every run of setupTabs destroys its activities and the
     * receivers' registrations, replaces it with a new one and feeds that the stored bundle.
     */
    private LocalActivityManager activityManager;
    private TabHost tabHost;
    /**
     * Kept from onCreate so that the rebuilds in onResume and onConfigurationChanged pass the same
     * bundle to dispatchCreate.
     */
    private Bundle savedState;
    private ArrayList<TabSpec> tabSpecs;
    private TabSpec messageTab;
    private TabSpec receivedTab;
    private int count;
    /**
     * Last selected tab, written by the tab listener and reapplied after a configuration change. 0
     * is the write tab.
     */
    private int index=0;
    private HeaderView header;

    /**
     * On creation
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        savedState = savedInstanceState;
        setupTabs(savedState);
    }

    /**
     * Sets up a TabHost with the edit/send message tab and the received messages tab
     *
     * @param savedInstanceState
     */
    private void setupTabs(Bundle savedInstanceState){
        setContentView(R.layout.tabhost_layout);

        tabSpecs = new ArrayList<TabSpec>();
        header = new HeaderView(findViewById(R.id.header_root));
        header.setTitleIcon(R.drawable.header_icon_text);
        header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow)));
        header.setTitleResource(R.string.text_message);

        if (activityManager != null) {
            activityManager.dispatchDestroy(true);
            // A rebuild registers the receivers below again
            unregisterReceiver(recipientDataReceiver);
            unregisterReceiver(smsReceiver);
        }
        // The second argument, false, lets several tab activities stay alive at once instead of
        // only one.
        activityManager = new LocalActivityManager(this, false);
        activityManager.dispatchCreate(savedInstanceState);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // Must run before tabs with Intent content are added. TabHost throws on Intent content
        // without a LocalActivityManager.
        tabHost.setup(activityManager);

        messageTab = tabHost.newTabSpec(getString(R.string.write));
        messageTab = messageTab.setIndicator(getString(R.string.write));
        Intent msgScreenIntent;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // An unset preference counts as advanced, so the advanced editor is the default.
        boolean isAdvanced = prefs.getBoolean(getString(R.string.preference_key_settings_advanced_mode), true);

        if (isAdvanced) {
            msgScreenIntent = new Intent(this,	TextMessagesAdvancedActivity.class);
        } else {
            msgScreenIntent = new Intent(this,	TextMessagesSimpleActivity.class);
        }

        messageTab = messageTab.setContent(msgScreenIntent);

        receivedTab = tabHost.newTabSpec(getString(R.string.received));
        receivedTab = receivedTab.setIndicator(getString(R.string.received));
        Intent receiveListIntent = new Intent(this,	ReadMessagesTab.class);
        receivedTab = receivedTab.setContent(receiveListIntent);

        if (tabSpecs.size() > 0) {
            tabSpecs.remove(0);
        }

        // Empties the host before the tabs are re-added, so repeated setupTabs calls do not stack
        // duplicate tabs.
        tabHost.clearAllTabs();
        // Order matters: index 0 is the write tab and index 1 is the received tab. The margins,
        // setCurrentTab(1) and index all rely on it.
        tabSpecs.add(0, messageTab);
        tabSpecs.add(1, receivedTab);

        for (TabSpec tabspec : tabSpecs) {
            tabHost.addTab(tabspec);
        }

        tabHost.setOnTabChangedListener(tabChangeListener);

        // Tabs design
        for(int i=0;i<tabHost.getTabWidget().getChildCount();i++) {
            // Every tab starts yellow. The selected one is turned green afterwards.
            tabHost.getTabWidget().getChildAt(i).setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnyellow)); // unselected
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
            tv.setTextColor(getResources().getColor(R.color.sc_white));
            tv.setTextSize(30);
            tv.setGravity(Gravity.CENTER);
            tv.setTypeface(null, Typeface.BOLD);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tabHost.getTabWidget().getChildAt(i).getLayoutParams();
            // Two tabs get 10 on their inner edge only, so there are 20 between them and none at
            // the outer edges. Any further tab gets 10 on both sides.
            if (i == 0) {
                lp.setMargins(0, 5, 10, 5);
            } else if (i==1) {
                lp.setMargins(10, 5, 0, 5);
            } else {
                lp.setMargins(10, 5, 10, 5);
            }

        }
        // The host starts on tab 0. If tab 1 is selected below, the change listener recolours the
        // tabs.
        tabHost.getTabWidget().getChildAt(0).setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btngreen));

        // Counts rows matching read=0. Any such row adds an asterisk to the title.
        Cursor curs = getContentResolver().query(ReadMessagesTab.smsInboxUri, null, "read=0", null, null);
        count = curs.getCount();
        curs.close();
        if (count > 0) {
            header.setTitle(getString(R.string.text_message) + "*");
        }

        registerReceiver(recipientDataReceiver, new IntentFilter("get.recipient.data"));
        registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        {
            Intent intent = getIntent();
            String status = intent.getStringExtra(ReadMessagesTab.statusKey);

            // Opens on the received tab only when the extra equals "sms". A missing extra keeps
            // the write tab.
            if((status != null) && (status.equals("sms"))){
                tabHost.setCurrentTab(1);
            }
        }

        configureTabTitles();
    }

    /*
     * On configuration changes: recreate the tabs and restore the selected tab
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding resets the selection to tab 0 (or the tab the intent asks for), so the
        // remembered index is restored afterwards.
        int selected = index;
        setupTabs(savedState);
        tabHost.setCurrentTab(selected);
    }

    public TabHost getTabHost(){
        return tabHost;
    }


    /**
     * Defining the action to be taken if a new SMS is received while the app is running
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This only ever adds the asterisk. Only the tab change listener removes it.
            Log.i("msg", "new one");
            Cursor curs = getContentResolver().query(ReadMessagesTab.smsInboxUri, null, "read=0", null, null);
            count = curs.getCount();
            curs.close();

            if (count > 0) {
                header.setTitle(getString(R.string.text_message) + "*");
            }
        }
    };

    /**
     Unregistering the receivers
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityManager.dispatchDestroy(isFinishing());
        unregisterReceiver(smsReceiver);
		unregisterReceiver(recipientDataReceiver);
    }

    /**
     * Defining the action to be taken if a new recipient has been retrieved from the phone book
     */
    private BroadcastReceiver recipientDataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The same boolean as in setupTabs; unset counts as advanced.
            if (prefs.getBoolean(getString(R.string.preference_key_settings_advanced_mode), true)) {

                TextMessagesAdvancedActivity.updateRecipientDisplay(context);

            } else {

                TextMessagesSimpleActivity.refreshRecipient();
                TextMessagesSimpleActivity.loadMessages(context, true);
            }
        }
    };



    private OnTabChangeListener tabChangeListener = new OnTabChangeListener() {

        @Override
        public void onTabChanged(String tabId) {
            for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
                tabHost.getTabWidget().getChildAt(i).setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnyellow));

            // Recolour all tabs yellow, then only the current one green.
            tabHost.getTabWidget().getChildTabViewAt(tabHost.getCurrentTab()).setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btngreen));
            index=tabHost.getCurrentTab();

            Cursor curs = getContentResolver().query(ReadMessagesTab.smsInboxUri, null, "read=0", null, null);
            count = curs.getCount();
            curs.close();

            // The asterisk is cleared only when no rows with read=0 remain.
            if (count == 0) {
                header.setTitleResource(R.string.text_message);
            }
        }
    };

    /**
     * Ensures that the tab titles are all visible at the same time and not too large text
     *
     */
    private void configureTabTitles() {
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            View tabView = tabHost.getTabWidget().getChildTabViewAt(i);
            if (tabView == null) {
                continue;
            }

            View childView = tabView.findViewById( android.R.id.title );
            if ((childView != null) && (childView instanceof TextView)) {
                TextView tabTextView = (TextView) childView;
                tabTextView.setGravity(Gravity.CENTER);
                // Keeps each title on one line so both titles stay visible at text size 30.
                tabTextView.setSingleLine( true );
                childView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                childView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
    }

    /**
     * Ensures correct font sizes depending on screen dimensions
     */
    @Override
    protected void onResume() {
        super.onResume();
        LinearLayout root = (LinearLayout)findViewById(R.id.tabhost_layout_root);
        adjustTextSizes(root);
        // This runs setupTabs again, so on first start the tabs are built twice: once here and
        // once in onCreate. The tab the user left is selected again, as after a configuration change.
        int selected = index;
        setupTabs(savedState);
        tabHost.setCurrentTab(selected);
    }
}
