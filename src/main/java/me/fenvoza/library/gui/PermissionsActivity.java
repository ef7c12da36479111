/*
 * Shows one toggle row per permission name passed in the intent extra, lets the user request each
 * one, and moves on to the app's start action only once every listed permission is granted.
 * Runtime permissions are requested through ActivityCompat with a request code derived from the
 * row's position, and the result callback maps that code back to the row to update its state. The
 * draw-over-apps entry instead opens the system overlay settings screen and is read back when that
 * screen returns. The grant check used by the Finish button is public and static, so it needs only
 * a Context and a list.
 */
package me.fenvoza.library.gui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import me.fenvoza.simplephone.ui.ListItem;
import me.fenvoza.simplephone.ui.SettingsPageActivity;

public class PermissionsActivity extends SettingsPageActivity {
	/**
	 * Sentinel entry for the extra's list; it is not an Android permission string, so both the
	 * grant check and the row building branch on it before calling checkSelfPermission.
	 */
	public static final String PERMISSION_DRAW_OVER_APPS = "permission_draw_over_apps";
	/**
	 * Request code for the overlay settings screen; onActivityResult matches on it.
	 */
	private static final int REQUEST_CODE_OVERLAY = 2156;
	/**
	 * Intent extra key holding an ArrayList<String> of permission names, read once in onCreate.
	 */
	public static final String EXTRA_PERMISSION_LIST = "permission_list";

	/**
	 * The order of this list fixes both row order and request codes; getList and
	 * handlePermissionsResult both rely on entry i being row i.
	 */
	private ArrayList<String> permissions;

	// Runtime permission request codes are REQUEST_START + position in the list
	private static final int REQUEST_START = 1000;

	@SuppressLint("NewApi")
	public static boolean allPermissionsEnabled(Context c, ArrayList<String> permissions) {
		for (String permission : permissions) {
			if (permission.equals(PERMISSION_DRAW_OVER_APPS)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(c))
					return false;
			} else if (!permitted(c, permission)) {
				return false;
			}
		}
		return true;
	}

	private static boolean permitted(Context c, String permission) {
		return ContextCompat.checkSelfPermission(c, permission) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Filled before super.onCreate so getList never iterates null, even if the base class
		// builds its list during setup; a missing extra yields an empty list, which lets Finish
		// succeed at once.
		permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSION_LIST);
		if (permissions == null)
			permissions = new ArrayList<String>();
		super.onCreate(savedInstanceState);

		getHeader().setTitle("PERMISSIONS");
		getFooter().getButton(2).setText("FINISH");
		getFooter().getButton(2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks live grants rather than row states, so a permission revoked meanwhile
				// still blocks Finish.
				if (!allPermissionsEnabled(v.getContext(), permissions)) {
					createCustomToast("Enable all permissions to use the app", Toast.LENGTH_SHORT);
				} else {
					// The start action is built from the package name, so each app using this
					// class launches its own entry screen.
					PermissionsActivity.this.startActivity(new Intent(getApplicationContext().getPackageName() + ".START"));
					PermissionsActivity.this.finish();
				}
			}
		});
	}

	@Override
	protected ArrayList<ListItem> getList() {
		ArrayList<ListItem> list = new ArrayList<ListItem>();

		// Incremented for every entry, overlay included, so request codes stay aligned with row
		// indices.
		int counter = 0;
		for (final String permission : this.permissions) {
			if (permission.equals(PERMISSION_DRAW_OVER_APPS)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					addDrawOverAppsPermission(list);
				} else {
					// Below M there is no overlay check to make, so the row starts on and a tap
					// only shows a toast.
					list.add(new ListItem(1, "Draw over apps", true) {
						@Override
						public void execute(boolean state) {
							createCustomToast("Permission already granted", Toast.LENGTH_SHORT);
						}
					});
				}
			} else {
				addPermission(list, permissionLabel(permission), permission, REQUEST_START + counter);
			}

			counter++;
		}

		return list;
	}

	private void addPermission(ArrayList<ListItem> list, String label, final String permission, final int requestCode) {
		// The initial state reflects the grant at build time; execute re-checks because the grant
		// may have changed since, and requests only this one permission under the row's code.
		list.add(new ListItem(1, label, permitted(this, permission)) {
			@Override
			public void execute(boolean state) {
				if (!permitted(PermissionsActivity.this, permission)) {
					ActivityCompat.requestPermissions(PermissionsActivity.this, new String[]{permission}, requestCode);
				} else {
					createCustomToast("Permission already granted", Toast.LENGTH_SHORT);
				}
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void addDrawOverAppsPermission(ArrayList<ListItem> list) {
		list.add(new ListItem(1, "Draw over apps", Settings.canDrawOverlays(this)) {
			@Override
			public void execute(boolean state) {
				if (!Settings.canDrawOverlays(PermissionsActivity.this)) {
					// Opens the system overlay settings for this package; the outcome arrives in
					// onActivityResult, not onRequestPermissionsResult.
					final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, REQUEST_CODE_OVERLAY);
				} else {
					createCustomToast("Permission already granted", Toast.LENGTH_SHORT);
				}
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is read because each request carries one permission; an empty
		// array, as from a cancelled request, counts as denied.
		handlePermissionsResult(requestCode, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_OVERLAY) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// The settings screen's result code is ignored; the grant is read back directly
				// and written to row 0.
				getListInstance().get(0).setState(Settings.canDrawOverlays(this));
			} else {
				getListInstance().get(0).setState(true);
			}
		}
	}

	private void handlePermissionsResult(int requestCode, boolean on) {
		// Converts the request code back to a row index, e.g. 1002 - 1000 = row 2.
		getListInstance().get(requestCode - REQUEST_START).setState(on);
	}

	@Override
	public void onBackPressed() {
		// Back only closes this screen, without the completeness check that Finish applies.
		finish();
	}

	/**
	 * Several related permissions share one label, and any name not listed, including custom
	 * permissions, reads "Unknown permission".
	 */
	private String permissionLabel(String permission) {

		switch (permission) {
			case android.Manifest.permission.READ_CALENDAR:
			case android.Manifest.permission.WRITE_CALENDAR:
				return "Calendar allowed";
			case android.Manifest.permission.CAMERA:
				return "Camera allowed";
			case android.Manifest.permission.READ_CONTACTS:
			case android.Manifest.permission.WRITE_CONTACTS:
			case android.Manifest.permission.GET_ACCOUNTS:
				return "Contacts allowed";
			case android.Manifest.permission.ACCESS_COARSE_LOCATION:
			case android.Manifest.permission.ACCESS_FINE_LOCATION:
				return "Location allowed";
			case android.Manifest.permission.RECORD_AUDIO:
				return "Recording allowed";
			case android.Manifest.permission.READ_PHONE_STATE:
			case android.Manifest.permission.ADD_VOICEMAIL:
			case android.Manifest.permission.USE_SIP:
			case android.Manifest.permission.PROCESS_OUTGOING_CALLS:
			case android.Manifest.permission_group.PHONE:
				return "Phone allowed";
			case android.Manifest.permission.CALL_PHONE:
				return "Call Phone allowed";
			case android.Manifest.permission.ANSWER_PHONE_CALLS:
				return "Answer Call allowed";
			case android.Manifest.permission.MODIFY_PHONE_STATE:
				return "Modify state allowed";
			case android.Manifest.permission.BODY_SENSORS:
				return "Sensors allowed";
			case android.Manifest.permission.SEND_SMS:
			case android.Manifest.permission.RECEIVE_SMS:
			case android.Manifest.permission.RECEIVE_WAP_PUSH:
			case android.Manifest.permission.RECEIVE_MMS:
				return "SMS allowed";
			case android.Manifest.permission.READ_SMS:
				return "SMS READ allowed";
			case android.Manifest.permission.READ_EXTERNAL_STORAGE:
			case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
				return "Storage allowed";
			case android.Manifest.permission.READ_CALL_LOG:
				return "READ CALL LOG allowed";
			case android.Manifest.permission.WRITE_CALL_LOG:
				return "WRITE CALL LOG allowed";
		}

		return "Unknown permission";
	}

	@Override
	protected void setHelp() {

	}
}
