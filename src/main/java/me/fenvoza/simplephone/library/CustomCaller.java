/*
 * Full-screen call screen that shows the other party's name or number and offers answer, reject or
 * end-call buttons. onCreate registers a call-state listener, obtains the hidden ITelephony object
 * by reflection, and picks the button layout from a direction extra: 1 shows only end call, 2
 * shows answer and reject. The listener closes the screen when the line goes idle, switches to
 * end-call-only when off hook, and updates the caller text while ringing. A preference flag marks
 * the screen as active from onCreate until onDestroy, which also removes the stored outgoing
 * number.
 */
package me.fenvoza.simplephone.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Locale;

import com.android.internal.telephony.ITelephony;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

public class CustomCaller extends SimplePhoneActivity {
  private HeaderView header;
  private TextView callingText;
  private Button answerButton, rejectButton, endCallButton;
  private TelephonyManager telephonyManager;
  /**
   * Set by connectTelephony. It stays null when the reflective lookup fails.
   */
  private ITelephony telephonyService;
  /**
   * One listener serves every button. It tells them apart by view id and holds this activity
   * weakly.
   */
  private CallerButtonListener buttonListener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.caller_activity);

    /* Set up the telephony manager for call state detection */
    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // The listener keeps only a weak reference, so a destroyed screen is not kept alive by
    // telephony callbacks.
    telephonyManager.listen(new CallStateListener(this), PhoneStateListener.LISTEN_CALL_STATE);
    connectTelephony();
    buttonListener = new CallerButtonListener(this);

    header = new HeaderView(findViewById(R.id.header_root));
    header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.sc_light_green)));
    header.setTitleIcon(R.drawable.header_icon_call);
    header.setTitleResource(R.string.call);

    callingText = (TextView) findViewById(R.id.tv_caller_calling);
    endCallButton = (Button) findViewById(R.id.btn_caller_dismiss);
    answerButton = (Button) findViewById(R.id.btn_caller_answer);
    rejectButton = (Button) findViewById(R.id.btn_caller_dismiss);

    // When an outgoing number is stored under this key, its contact name (or the number itself) is
    // shown in upper case.
    if(PreferenceManager.getDefaultSharedPreferences(this).getString("custom_caller_outgoing_phone_num", null) != null) {
      String numberOut = PreferenceManager.getDefaultSharedPreferences(this).getString("custom_caller_outgoing_phone_num", null);
      if(numberOut != null){
        callingText.setText(PhoneStore.getContactNameOrNumber(getApplicationContext(), numberOut, true).toUpperCase(Locale.getDefault()));
      }
    }

    // Any value other than 1 or 2, or a missing extra, leaves the layout's default buttons and
    // listeners untouched.
    if(getIntent().hasExtra("me.fenvoza.simplephone.library.CallInterceptor.EXTRA_CALL_DIRECTION")){
      if(getIntent().getIntExtra("me.fenvoza.simplephone.library.CallInterceptor.EXTRA_CALL_DIRECTION", -1) == 1){
        showEndCallOnly();
      }else if(getIntent().getIntExtra("me.fenvoza.simplephone.library.CallInterceptor.EXTRA_CALL_DIRECTION", -1) == 2){
        answerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_call));
        endCallButton.setVisibility(View.GONE);
        rejectButton.setVisibility(View.VISIBLE);
        answerButton.setOnClickListener(buttonListener);
        rejectButton.setOnClickListener(buttonListener);
      }
    }
    // commit writes synchronously, so other readers see the active flag as soon as onCreate
    // returns.
    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("custom_caller_is_currently_active", true).commit();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    // The stored outgoing number is removed so that a later opening of this screen does not show
    // it again.
    if(sp.getString("custom_caller_outgoing_phone_num", null) != null) {
      sp.edit().remove("custom_caller_outgoing_phone_num").commit();
    }

    sp.edit().putBoolean("custom_caller_is_currently_active", false).commit();

    unbindDrawables(findViewById(R.id.caller_activity_root));
  }

  @Override
  protected void onResume() {
    super.onResume();
    adjustTextSizes(findViewById(R.id.caller_activity_root));

  }


  /**
   * Looks up the non-public getITelephony method on the TelephonyManager's runtime class, makes it
   * accessible and invokes it. Any failure is only logged.
   */
  private void connectTelephony() {
    try {
      Class<?> c = Class.forName(telephonyManager.getClass().getName());
      Method m = c.getDeclaredMethod("getITelephony");
      m.setAccessible(true);
      telephonyService = (ITelephony) m.invoke(telephonyManager);
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("SimplePhone", "FATAL ERROR: could not connect to telephony subsystem");
      Log.e("SimplePhone", "Exception object: " + e);
    }
  }

  private void answerCall() {
    Log.v("CustomCaller", "answer call");

/* answer only when it IS ringing */
    if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_RINGING) {
      Log.v("CustomCaller", "not ringing");
      return;
    }

    // Silences the ringer and then accepts the call through TelecomManager. Any exception falls
    // back to a simulated headset button press.
    try {
      ((android.telecom.TelecomManager) getSystemService(Context.TELECOM_SERVICE)).silenceRinger();
      ((android.telecom.TelecomManager) getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
    } catch (Exception e) {
      e.printStackTrace();
      Log.d("SimplePhone", "Error trying to answer using telephony service. Falling back to headset.");
      simulateHeadsetAnswer();
    }
  }

  /**
   * Simulates a click on the headset button to answer the call.
   */
  private void simulateHeadsetAnswer() {
    // Sends a headset-hook key down and then a key up as two ordered broadcasts, received only by
    // receivers holding CALL_PRIVILEGED.
    Intent downEvent = new Intent(Intent.ACTION_MEDIA_BUTTON);
    downEvent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
    sendOrderedBroadcast(downEvent, "android.permission.CALL_PRIVILEGED");

    Intent upEvent = new Intent(Intent.ACTION_MEDIA_BUTTON);
    upEvent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
    sendOrderedBroadcast(upEvent, "android.permission.CALL_PRIVILEGED");
  }

  private void showEndCallOnly() {
    // Replaces the answer button's background with the theme placeholder, hides the reject button
    // and wires up end call.
    answerButton.setBackgroundDrawable(getResources().getDrawable(SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder)));
    rejectButton.setVisibility(View.GONE);
    endCallButton.setVisibility(View.VISIBLE);
    endCallButton.setOnClickListener(buttonListener);
  }

  private static class CallerButtonListener implements View.OnClickListener {
    private WeakReference<CustomCaller> callerRef;

    public CallerButtonListener(CustomCaller caller) {
      this.callerRef = new WeakReference<CustomCaller>(caller);
    }

    @Override
    public void onClick(View v) {
      Log.v("CustomCaller", "on click");
      CustomCaller caller = callerRef.get();
      if (caller != null) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (v.getId() == R.id.btn_caller_answer) {
          Log.v("CustomCaller", "answer pressed");
          caller.answerCall();
        } else if (v.getId() == R.id.btn_caller_dismiss) {
          // If ending the call fails, the error is logged and the screen is still closed.
          try {
            ((android.telecom.TelecomManager) caller.getSystemService(Context.TELECOM_SERVICE)).endCall();
          } catch (Exception e) {
            Log.e("SimplePhone", "FATAL ERROR: Could not use the telephony service! (Trying to endCall())");
            e.printStackTrace();
          }
          caller.finish();
        }
      }
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returning true swallows the menu key.
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * An empty override disables back, so the screen closes only through a button or the call going
   * idle.
   */
  @Override
  public void onBackPressed() {
  }

  /**
   * Reacts to call-state changes and does nothing once the activity has been collected.
   */
  private static class CallStateListener extends PhoneStateListener {
    private WeakReference<CustomCaller> callerRef;

    public CallStateListener(CustomCaller caller) {
      this.callerRef = new WeakReference<CustomCaller>(caller);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      CustomCaller caller = callerRef.get();
      if (caller != null) {
        if (state == TelephonyManager.CALL_STATE_IDLE) {
          Log.v("CustomCaller", "state: idle");
          caller.finish();
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
          /* Offhook state is reached when a call that was answered is
           * established, or when a call is dialed (i.e. initialized). */
          Log.v("CustomCaller", "state: offhook");
          /* e.g. in call */
          caller.showEndCallOnly();
        } else if (state == TelephonyManager.CALL_STATE_RINGING) {
          // The incoming number is formatted before the contact lookup, and the result is shown in
          // upper case.
          String cleanedNumber = PhoneNumberUtils.formatNumber(incomingNumber);
          caller.callingText.setText(PhoneStore.getContactNameOrNumber(caller.getApplicationContext(), cleanedNumber, true).toUpperCase(Locale.getDefault()));
        }
      }
    }
  }
}
