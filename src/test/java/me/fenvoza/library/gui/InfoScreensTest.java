/*
 * Opens each reading screen with Robolectric and checks what it shows and where its buttons lead.
 * ExitScreen either shows a full text or counts down to home, LongClickHelp shows its text, and
 * Info shows the version. Links opens the home page, GetDocs mails a typed request, and Feedback
 * takes its text from WriteFeedback. Result intents between screens are passed back by hand with
 * receiveResult, and timed behaviour is driven by idling the main looper by fixed amounts.
 */
package me.fenvoza.library.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import me.fenvoza.simplephone.R;

/** The screens the menu and the home screen open for reading: ExitScreen, LongClickHelp, Info, Links, GetDocs, Feedback. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		// Sets the class on the given intent, so a test can pass an intent holding only extras;
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void exitScreenShowsTheFullTextOrCountsDownToHome() {
		ExitScreen full = open(ExitScreen.class, new Intent().putExtra(ExitScreen.EXTRA_ACTIVITY_TYPE, ExitScreen.TYPE_DISPLAY_FULL)
				.putExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT, "MISSED CALL FROM ANN AT 10:00"));
		assertEquals("MISSED CALL FROM ANN AT 10:00", text(full, R.id.helpText));
		// Six seconds pass and the full-text screen is still open, so this type does not count
		// down within that time.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertFalse(full.isFinishing());

		ExitScreen exit = open(ExitScreen.class, new Intent().putExtra(ExitScreen.EXTRA_ACTIVITY_TYPE, ExitScreen.TYPE_APP_EXIT));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// One second in, the countdown text reads 3 seconds.
		assertEquals(app.getString(R.string.exit_app) + " 3 " + app.getString(R.string.seconds), text(exit, R.id.helpText));
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// Five more seconds end the countdown, which sets result code 16777217, finishes, starts a
		// home-category activity and writes the in-car flag.
		assertEquals(16777217, shadowOf(exit).getResultCode());
		assertTrue(exit.isFinishing());
		assertTrue(shadowOf(exit).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		// The default passed is true, so reading false proves the screen stored false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("incar_is_incar_mode", true));
	}

	@Test
	public void longClickHelpShowsItsText() {
		LongClickHelp help = open(LongClickHelp.class, new Intent().putExtra(LongClickHelp.EXTRA_LONGCLICK_HELP, "Press to call your carer"));
		// The shown text is the extra upper-cased.
		assertEquals("PRESS TO CALL YOUR CARER", text(help, R.id.helpText));
		help.findViewById(R.id.footer_btn_3).performLongClick(); // no help on the help screen's back button
		assertNull(shadowOf(help).getNextStartedActivity());
		help.findViewById(R.id.footer_btn_3).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void infoShowsTheVersionAndLinksOpensTheHomePage() {
		Info info = open(Info.class, new Intent());
		// The version string is expected to be exactly "v1.0".
		assertEquals("v1.0", text(info, R.id.tv_info_text));
		assertEquals(app.getString(R.string.app_name) + "\n" + app.getString(R.string.home_url), text(info, R.id.tv_credits_text));

		Links links = open(Links.class, new Intent());
		// Button 4 is disabled on Links; button 6 opens the home URL with ACTION_VIEW.
		assertFalse(links.findViewById(R.id.layout_eight_button_4).isEnabled());
		links.findViewById(R.id.layout_eight_button_6).performClick();
		Intent web = shadowOf(links).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(app.getString(R.string.home_url), web.getDataString());
	}

	@Test
	public void getDocsMailsTheRequestTypedOnTheAppKeyboard() {
		// show_keyboard is stored false before opening, so GetDocs shows its own key buttons,
		// which the test clicks.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("me.fenvoza.simplephonelibrary.show_keyboard", false).commit();
		GetDocsActivity docs = open(GetDocsActivity.class, new Intent());
		Button key = docs.findViewById(R.id.btn_sms_keyboard_0_0);
		key.performClick();
		key.performClick();
		String typed = text(docs, R.id.et_email_input_text);
		// Two clicks of the same key give two characters; only the length is checked, not which
		// character.
		assertEquals(2, typed.length());
		docs.findViewById(R.id.footer_btn_2).performClick();
		// The started intent wraps the mail intent under EXTRA_INTENT, the way a chooser intent
		// does.
		Intent mail = shadowOf(docs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("GET DOCS " + app.getPackageName(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(typed, mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(docs.isFinishing());
	}

	@Test
	public void feedbackTextIsWrittenInWriteFeedbackThenSent() {
		Feedback feedback = open(Feedback.class, new Intent());
		// Sending with no text written shows the no_feedback toast and keeps the screen open.
		feedback.findViewById(R.id.footer_btn_2).performClick();
		assertEquals(app.getString(R.string.no_feedback),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.simple_phone_toast_text)).getText().toString());
		assertFalse(feedback.isFinishing());

		feedback.findViewById(R.id.feedbackText).performClick();
		// Tapping the text area starts WriteFeedback for a result under
		// FEEDBACK_REQUEST_TEXT_CODE.
		IntentForResult edit = shadowOf(feedback).getNextStartedActivityForResult();
		assertEquals(Feedback.FEEDBACK_REQUEST_TEXT_CODE, edit.requestCode);
		WriteFeedback write = Robolectric.buildActivity(WriteFeedback.class, edit.intent).setup().get();
		((EditText) write.findViewById(R.id.et_email_input_text)).append("Bigger buttons, please");
		write.findViewById(R.id.footer_btn_2).performClick();
		assertTrue(write.isFinishing());
		// WriteFeedback's result code and intent are handed back by hand, which puts the typed
		// text into Feedback.
		shadowOf(feedback).receiveResult(edit.intent, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
		assertEquals("Bigger buttons, please", text(feedback, R.id.feedbackText));
		feedback.findViewById(R.id.footer_btn_2).performClick();
		assertTrue(feedback.isFinishing());
	}
}
