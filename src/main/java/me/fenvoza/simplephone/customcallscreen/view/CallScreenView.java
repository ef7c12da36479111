/*
 * Overlay view for an incoming call, made of a text line for the number or caller name, a contact
 * image, and answer and dismiss buttons. The setters rely on the child views found in
 * onFinishInflate, so the view must be inflated from a layout that holds those IDs. Answer starts
 * AcceptCallActivity, while dismiss ends the call directly through rejectCall.
 */
package me.fenvoza.simplephone.customcallscreen.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Method;

import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.customcallscreen.activity.AcceptCallActivity;

public class CallScreenView extends RelativeLayout implements View.OnClickListener {

    TextView callingText;
    ImageView contactImage;
    Button answerButton;
    Button dismissButton;

    public CallScreenView(Context context) {
        this(context, null);
    }

    public CallScreenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CallScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        callingText = (TextView) findViewById(R.id.tv_caller_calling);
        contactImage = (ImageView) findViewById(R.id.contact_image);
        answerButton = (Button) findViewById(R.id.btn_caller_answer);
        dismissButton = (Button) findViewById(R.id.btn_caller_dismiss);

        // This view handles both clicks itself in onClick.
        answerButton.setOnClickListener(this);
        dismissButton.setOnClickListener(this);

    }

    /**
     * A hidden button uses INVISIBLE, not GONE, so the layout keeps its space. It is also disabled
     * so it cannot be clicked.
     */
    public void setAnswerButtonShown(boolean show) {
        answerButton.setEnabled(show);
        answerButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void setDismissButtonShown(boolean show) {
        dismissButton.setEnabled(show);
        dismissButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shares callingText with setPhoneNumber, so whichever runs last is shown. The service's
     * contact lookup sets the name after the number.
     */
    public void setCallerName(String name) {
        callingText.setText(name);
    }

    public void setPhoneNumber(String phoneNumber) {
        Log.d("CallScreen","phone number: " + phoneNumber);
        String formatted = PhoneNumberUtils.formatNumber(phoneNumber);
        callingText.setText(formatted);
    }

    /**
     * The path is a file or content URI string. The circle background sits behind the placeholder
     * and is dropped once Picasso loads the image. On error the phonebook image stays on the
     * circle.
     */
    public void setContactImage(String path) {
        contactImage.setBackgroundResource(R.drawable.blue_circle_pressed);
        Picasso.with(getContext()).load(path).placeholder(R.drawable.phonebook).error(R.drawable.phonebook).into(contactImage, new Callback.EmptyCallback() {
                    @Override
                    public void onSuccess() {
                        // image loaded, drop the placeholder background
                        contactImage.setBackgroundResource(0);
                    }
                });
    }

    /**
     * Shows the default phonebook image on the same circle background used while a photo is
     * loading.
     */
    public void resetContactImage() {
        contactImage.setBackgroundResource(R.drawable.blue_circle_pressed);
        Picasso.with(getContext()).load(R.drawable.phonebook).into(contactImage);
    }

    @Override
    public void onClick(View v) {
        Log.v("CallScreen", "button clicked");
        // View.equals compares identity, so only the two buttons found in onFinishInflate react,
        // and any other view does nothing.
        if (v.equals(answerButton)) {
            Log.v("CallScreen", "answer call");
            acceptCall();
        } else if (v.equals(dismissButton)) {
            rejectCall();
        }
    }

    public void acceptCall() {
        Intent intent = new Intent(getContext(), AcceptCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // When this view is inflated by the service its context is not an activity, and starting
        // an activity from such a context requires FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Log.v("CallScreen", "start Accept Call Activity");
        getContext().startActivity(intent);
    }

    /**
     * Ends the current call through a hidden method reached by reflection, or from API 28 (where
     * that method is gone) through TelecomManager. Any failure is only logged.
     */
    public void rejectCall() {
        try {

            // Get the TelephonyManager
            TelephonyManager telephonyManager =
                    (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

            // Get the getITelephony() method
            Class classTelephony = Class.forName(telephonyManager.getClass().getName());
            Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");

            // Ignore that the method is supposed to be private
            methodGetITelephony.setAccessible(true);

            // Invoke getITelephony() to get the ITelephony interface
            Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);

            // Get the endCall method from ITelephony
            Class telephonyInterfaceClass =
                    Class.forName(telephonyInterface.getClass().getName());
            Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");
            // Invoke endCall()
            methodEndCall.invoke(telephonyInterface);

        } catch (Exception e) { // Many things can go wrong with reflection calls
            e.printStackTrace();
            // The TelecomManager fallback is tried only from API 28. On older versions a
            // reflection failure leaves the call running, and a failure here is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) try {
                ((TelecomManager) getContext().getSystemService(Context.TELECOM_SERVICE)).endCall();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
