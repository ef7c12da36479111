package me.fenvoza.simplephone.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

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

/**
 * Settings page listing a single delete-contacts action. Footer button 2 is turned into a help
 * button.
 */
public class ToolsActivity extends SettingsPageActivity {

    private SharedPreferences prefs;
    private boolean showHelp = true;

    private String TEST = "BrineTraRabbitTest";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An unset "show_help" counts as true. The value is handed to every help listener built in
        // setHelp.
        showHelp = prefs.getBoolean("show_help", true);

        HeaderView hv = getHeader();
        hv.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
        hv.setTitleIcon(R.drawable.header_icon_settings);
        hv.setTitleResource(R.string.settings);

        FooterController fv = getFooter();
        fv.enableButton(2, false);
        fv.getButton(2).setText(R.string.help);
        fv.getButton(2).setOnClickListener(new SettingsHelpClickListener(this));
    }

    /**
     * Static and holding only a weak reference, so the footer keeps the activity alive no longer
     * than it would otherwise live. A click after the activity is gone does nothing.
     */
    private static class SettingsHelpClickListener implements View.OnClickListener {
        private WeakReference<ToolsActivity> activityRef;

        public SettingsHelpClickListener(ToolsActivity activity) {
            this.activityRef = new WeakReference<ToolsActivity>(activity);
        }

        @Override
        public void onClick(View v) {
            ToolsActivity activity = activityRef.get();
            if (activity != null) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                Intent i = new Intent(activity, SettingsHelp.class);
                i.putExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN", "Settings");
                activity.startActivity(i);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Help listeners are reattached on every resume, not only at creation.
        setHelp();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // unregister from the message API
        if (messageApi != null) {
            // A failure to unregister is only printed, so onPause still completes.
            try {
                messageApi.unregister();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes only when both codes match. Any other result leaves the page open.
        if (requestCode == 562147 && resultCode == 741265) {
            // the expected result came back, finish this activity
            finish();
        }
    }

    @Override
    protected void setHelp() {
        SettingButton[] btns = getButtons();
        String btn_text = btns[0].getTextButton().getText().toString();

        // Picks a help set by matching the first button's text against list titles,
        // case-insensitively in the default locale. This branch needs at least four buttons.
        if (btn_text.toLowerCase(Locale.getDefault()).equals(getList().get(0).getTitle().toLowerCase(Locale.getDefault()))) {
            btns[0].setLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_phone, showHelp));
            btns[1].setLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_sms, showHelp));
            btns[2].setLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_user_interface, showHelp));
            btns[3].setLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_other, showHelp));
        } else if (getList().size() > 4 && btn_text.toLowerCase(Locale.getDefault()).equals(getList().get(4).getTitle().toLowerCase(Locale.getDefault()))) {
            btns[0].setLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_edit_launcher, showHelp));
            btns[1].setLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_phone_setts, showHelp));
            btns[2].setLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_sensor, showHelp));
        }
    }

    @Override
    protected ArrayList<ListItem> getList() {
        // Builds fresh items on every call, and setHelp calls it too.
        ArrayList<ListItem> actions = new ArrayList<ListItem>();

        actions.add(new WeakActionItem<ToolsActivity>(this, 0, getString(R.string.delete_contacts), true) {
            @Override
            protected void performAction(ToolsActivity activity, boolean state) {
                PhoneStore.clearContacts();
                activity.createCustomToast(R.string.contacts_deleted, Toast.LENGTH_LONG);
            }
        });

        return actions;
    }

    private MessageAPI messageApi;
    private RabbitMqPublisher connection = null;
    private String SRV_ADDRESS = "203.0.113.17";

    /**
     * Holds its target weakly. execute does nothing once the target has been collected.
     */
    public abstract static class WeakActionItem<T> extends ListItem {
        private WeakReference<T> targetRef;
        public WeakActionItem(T target, int type, String title, boolean enabled) {
            super(type, title, enabled);
            this.targetRef = new WeakReference<T> (target);
        }

        @Override
        public void execute(boolean state) {
            T target = targetRef.get();
            if (target != null) {
                performAction(target, state);
            }
        }

        protected abstract void performAction(T target, boolean state);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the menu key so no options menu opens.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
