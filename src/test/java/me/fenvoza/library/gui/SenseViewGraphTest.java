/*
 * Checks the home launcher's sensor buttons and the peers, Mytech and heart-rate graph screens
 * under Robolectric. sensed() writes SQLite files into a BrineTra folder on external storage, and
 * the home buttons and the heart-rate graph show values from those files. The home test rewrites
 * the saved launcher apps, then pauses and resumes the activity before reading the button texts.
 * The graph tests read the span or sensor choice back from the default shared preferences after
 * each footer click.
 */
package me.fenvoza.library.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.simplephone.HostProviders;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.library.HomeLauncherActivity;
import me.fenvoza.simplephone.ui.PhoneStore;

/**
 * The sensor values the home screen's launcher buttons show and the graph screens they open. The SenseView apps' databases
 * under BrineTra are the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class SenseViewGraphTest {

	final Application app = RuntimeEnvironment.getApplication();

	/** A SenseView app's database: table data(val, time), one row per value. */
	static void sensed(String name, double... vals) {
		// mkdirs() returns false when the folder already exists, and that result is ignored, so
		// repeated calls are fine.
		File dir = new File(Environment.getExternalStorageDirectory(), "BrineTra");
		dir.mkdirs();
		try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, name + ".sqlite"), null)) {
			db.execSQL("CREATE TABLE IF NOT EXISTS data (val REAL, time INTEGER)");
			// Each time value is the row count taken before the insert, so rows get times 0, 1, 2
			// and so on. For example, sensed("BCNAPRDS", 1200, 3456) stores (1200, 0) and (3456,
			// 1). Because of IF NOT EXISTS, a later call appends rows to the table that is already
			// there.
			for (double v : vals) db.execSQL("INSERT INTO data VALUES (?, (SELECT count(*) FROM data))", new Object[] {v});
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * This returns null when the key has never been written, and myTechGraphSwitchesSensor relies
	 * on that before its first click.
	 */
	String pref(int key) {
		return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(key), null);
	}

	@Test
	public void homeButtonsShowTheSensedValuesAndOpenTheirGraphs() throws Exception {
		HostProviders.install();
		// Every permission the package requests is granted and overlays are allowed, so that none
		// of them is missing when the home screen is built.
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		ShadowSettings.setCanDrawOverlays(true);
		sensed("BCNAPRDS", 1200, 3456);
		// The reading 72.9 is later shown as "HR: 72", so the value is cut to a whole number, not
		// rounded.
		sensed("LEHHRMHR", 72.9);
		ActivityController<HomeLauncherActivity> first = Robolectric.buildActivity(HomeLauncherActivity.class).setup();
		// The launcher's first two app buttons set to the SenseView apps, as LauncherAppEditor stores them
		ArrayList<LauncherAppData> apps = PhoneStore.getSavedLauncherApps(app);
		apps.set(0, new LauncherAppData(R.string.peers_steps, "", R.drawable.launcher_app_icon_peers_steps2, 0,
				"si.mobili.senseview.serviceblebeacons.START", "si.mobili.senseview.serviceblebeacons"));
		apps.set(1, new LauncherAppData(R.string.heart_rate, "", R.drawable.launcher_app_icon_peers_steps2, 0,
				"si.mobili.senseview.servicebleheartrate.START", "si.mobili.senseview.servicebleheartrate"));
		PhoneStore.saveLauncherApps(app, apps);
		// The pause and resume happen after saveLauncherApps, and then the looper is idled so that
		// posted work runs before the button texts are read.
		HomeLauncherActivity home = first.pause().resume().get();
		ShadowLooper.idleMainLooper();
		// The button shows the last row's value, 3456, not the first row's 1200.
		assertEquals("Steps: 3456", text(home, R.id.layout_launcher_button_1_tv));
		assertEquals("HR: 72", text(home, R.id.layout_launcher_button_2_tv));

		home.findViewById(R.id.layout_launcher_button_1).performClick();
		assertEquals(SenseViewGraphPeers.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.layout_launcher_button_2).performClick();
		assertEquals(SenseViewGraphHR.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void peersGraphCyclesDayWeekMonth() {
		SenseViewGraphPeers peers = Robolectric.setupActivity(SenseViewGraphPeers.class);
		// The peers graph starts on the key BCNAPRDS, and its span button names the span that
		// comes next, Week.
		assertEquals("BCNAPRDS", pref(R.string.preference_key_current_activepers_graph));
		assertEquals("Peers Steps", text(peers, R.id.header_textview));
		Button span = peers.findViewById(R.id.footer_btn_1);
		assertEquals("Week", span.getText().toString());
		span.performClick();
		// One click stores BCNAPRWS and the label moves on to Month. Two more clicks return to
		// BCNAPRDS, so the span cycles through three states.
		assertEquals("BCNAPRWS", pref(R.string.preference_key_current_activepers_graph));
		assertEquals("Month", span.getText().toString());
		span.performClick();
		span.performClick();
		assertEquals("BCNAPRDS", pref(R.string.preference_key_current_activepers_graph));
		// On the peers graph footer button 2 is disabled; on the Mytech graph the same button
		// switches the sensor.
		assertFalse(peers.findViewById(R.id.footer_btn_2).isEnabled());
	}

	@Test
	public void spanLabelNamesTheNextSpanAfterAPause() {
		// Both graph types share the span button's behaviour, so one loop checks each of them.
		List<ActivityController<? extends Activity>> graphs = Arrays.asList(Robolectric.buildActivity(SenseViewGraphPeers.class).setup(),
				Robolectric.buildActivity(SenseViewGraphMyTech.class).setup());
		for (ActivityController<? extends Activity> graph : graphs) {
			graph.get().findViewById(R.id.footer_btn_1).performClick();
			// After one click the label reads Month, and the pause and resume must leave it there.
			graph.pause().resume();
			assertEquals("Month", text(graph.get(), R.id.footer_btn_1));
		}
	}

	@Test
	public void myTechGraphSwitchesSensor() {
		SenseViewGraphMyTech mytech = Robolectric.setupActivity(SenseViewGraphMyTech.class);
		Button sensor = mytech.findViewById(R.id.footer_btn_2);
		assertEquals("Mytech diastolic blood pressure", sensor.getText().toString());
		// No sensor key is stored before the first click, even though the button already names the
		// diastolic sensor.
		assertNull(pref(R.string.preference_key_current_mytech_graph));
		sensor.performClick();
		// The first click stores MYTDIA, and two more clicks reach MYTSYS.
		assertEquals("MYTDIA", pref(R.string.preference_key_current_mytech_graph));
		sensor.performClick();
		sensor.performClick();
		assertEquals("MYTSYS", pref(R.string.preference_key_current_mytech_graph));
	}

	@Test
	public void heartRateGraphShowsTheLastReading() {
		SenseViewGraphHR hr = Robolectric.setupActivity(SenseViewGraphHR.class);
		// The screen is built before this test writes any heart-rate reading, and it shows 0.
		assertEquals("HR: 0", text(hr, R.id.header_textview));
		sensed("LEHHRMHR", 64, 81.5);
		// The rows are written after the screen is built, and footer button 0 shows the newest
		// value: 81.5 appears as 81.
		hr.findViewById(R.id.footer_btn_0).performClick();
		assertEquals("HR: 81", text(hr, R.id.header_textview));
	}
}
