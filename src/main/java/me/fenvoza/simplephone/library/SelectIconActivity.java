/*
 * Settings page where the user picks where a picture comes from, the gallery or a new photo.
 * Tapping a row registers a one-shot receiver and starts the camera MainActivity with an extra
 * naming that source; when the matching broadcast arrives with the picture name, the name is
 * written to default shared preferences under pic and the page closes. The stored pic value is
 * emptied each time the page is created.
 */
package me.fenvoza.simplephone.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.brinetra.camera.MainActivity;
import me.fenvoza.library.core.RowItem;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.ListItem;
import me.fenvoza.simplephone.ui.SettingsPageActivity;

public class SelectIconActivity extends SettingsPageActivity {
    /**
     * Shared by onCreate and both receivers; each put is committed immediately, so no change waits
     * in the editor.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Registered only when the photo row is tapped; it stores the picture name and its
     * orientation, which defaults to 1 when the extra is missing, then unregisters itself and
     * closes the page, so each registration handles one broadcast.
     */
    private BroadcastReceiver cameraReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String picName = intent.getStringExtra("picName");
            int picOrient = intent.getIntExtra("picOrient", 1);
            prefsEditor.putString("pic", picName).commit();
            prefsEditor.putInt("picOrient", picOrient).commit();
            unregisterReceiver(this);
            finish();
        }
    };

    /**
     * Works like the camera receiver, but the gallery broadcast is not read for an orientation, so
     * picOrient keeps its stored value.
     */
    private BroadcastReceiver galleryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String picName = intent.getStringExtra("picName");
            prefsEditor.putString("pic", picName).commit();
            unregisterReceiver(this);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefsEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

        HeaderView header = new HeaderView(findViewById(R.id.header_root));
        header.setBackground(getResources().getColor(R.color.sc_dark_blue));
        header.setTitleIcon(R.drawable.header_icon_settings);
        header.setTitleResource(R.string.select_icon);
        FooterController footer = new FooterController(this);
        footer.removeLine(0);
        footer.disableButton(2, true);

        // pic is emptied on opening and only becomes non-empty again when one of the receivers
        // stores a picture name.
        prefsEditor.putString("pic", "").commit();
    }

    @Override
    protected ArrayList<ListItem> getList() {
        ArrayList<ListItem> list = new ArrayList<>();
        list.add(new PictureSourceItem(this, new RowItem(R.drawable.gallery, getString(R.string.gallery), getString(R.string.gallery_desc))));
        list.add(new PictureSourceItem(this, new RowItem(R.drawable.camera, getString(R.string.take_photo), getString(R.string.take_photo_desc))));
        return list;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // the menu key is consumed
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void setHelp() {
    }

    private static class PictureSourceItem extends ListItem {

        private RowItem rowItem;
        /**
         * Held weakly so a list item does not keep a closed activity in memory; execute does
         * nothing once it is gone.
         */
        private WeakReference<SelectIconActivity> activityRef;

        public PictureSourceItem(SelectIconActivity activity, RowItem rowItem) {
            super(0, rowItem.getTitle(), true);

            this.rowItem = rowItem;
            this.activityRef = new WeakReference<SelectIconActivity>(activity);
        }

        @Override
        public void execute(boolean state) {
            SelectIconActivity activity = activityRef.get();
            // The row is identified by comparing its title with the gallery and take photo
            // strings, so those titles decide which source is launched.
            if (activity != null)
                if (this.rowItem.getTitle().equals(activity.getString(R.string.gallery))) {

                    // The receiver is registered before the activity is started, so it is already
                    // listening when the picked picture is broadcast.
                    activity.registerReceiver(activity.galleryReceiver, new IntentFilter("get.picture.from.gallery"));
                    Intent mainActivity = new Intent(activity, MainActivity.class);
                    mainActivity.putExtra("fromGallery", true);
                    activity.startActivity(mainActivity);

                } else if (this.rowItem.getTitle().equals(activity.getString(R.string.take_photo))) {

                    activity.registerReceiver(activity.cameraReceiver, new IntentFilter("get.taken.picture"));
                    Intent mainActivity = new Intent(activity, MainActivity.class);
                    mainActivity.putExtra("takePicture", true);
                    activity.startActivity(mainActivity);

                }
        }
    }
}
