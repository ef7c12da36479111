/*
 * Controls the footer of a SimplePhoneActivity: three text buttons, two button lines and an image
 * button that closes the activity. The constructor finds the views by id through a weak reference
 * to the activity and reads show_help to set up the image button's long-click listener. If the
 * activity is already gone at construction, no views are bound, and the line and button methods
 * return early on the null arrays. Disabling a button saves its text for enableButton to restore,
 * and setResultOnFinish decides whether the close button sets a result code before finishing.
 */
package me.fenvoza.simplephone.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;


import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;

public class FooterController
{
   private SharedPreferences prefs;
   private boolean finishWithResult = false;
   /**
    * Read by FinishClickListener; resultCode matters only when finishWithResult is true.
    */
   private int resultCode;
   private boolean showHelp = true;

   /**
    * Weak, so the controller does not keep the activity alive.
    */
   private WeakReference<SimplePhoneActivity> activityRef;

   /**
    * The Footer Button Controls
    */
   private LinearLayout footerRoot;
   private Button[] buttons;
   private CharSequence[] buttonTexts;
   private LinearLayout[] footerLines;
   private ImageButton helpButton;

   /**
    * FooterController constructor
    */
   public FooterController(SimplePhoneActivity activity)
   {
      activityRef = new WeakReference<>(activity);
      SimplePhoneActivity context = activityRef.get();
      // If the reference is already empty, prefs and every view field stay null and showHelp keeps
      // its default of true.
      if(context != null)
      {
         prefs = PreferenceManager.getDefaultSharedPreferences(context);
         showHelp = prefs.getBoolean("show_help", true);

         buttons = new Button[3];
         buttonTexts = new CharSequence[buttons.length];
         footerRoot = (LinearLayout)activityRef.get().findViewById(R.id.footer_root);
         footerLines = new LinearLayout[2];
         footerLines[0] = (LinearLayout)activityRef.get().findViewById(R.id.footer_btnline_top);
         footerLines[1] = (LinearLayout)activityRef.get().findViewById(R.id.footer_btnline_bottom);
         for(int i = 0; i < buttons.length; ++i)
         {
            // Ids footer_btn_0 to footer_btn_2 are looked up by name; footer_btn_3 is the image
            // button found next.
            buttons[i] = (Button)activityRef.get().findViewById(activityRef.get().getResources().getIdentifier("footer_btn_" + i, "id", activityRef.get().getPackageName()));
            buttons[i].setSelected(true);
         }
         helpButton = (ImageButton)activityRef.get().findViewById(activityRef.get().getResources().getIdentifier("footer_btn_3", "id", activityRef.get().getPackageName()));
         helpButton.setOnClickListener(new FinishClickListener(this));
         // The listener uses the show_help value read at construction; updateHelpLongClick
         // replaces it when that setting changes.
         helpButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(activity, R.string.btn_help_back, showHelp));
      }
   }

   /**
    * Methods for hiding and showing footer lines
    */
   public void hideLine(int index)
   {
      // GONE here removes the line from the layout, while removeLine uses INVISIBLE and keeps its
      // space.
      if(footerLines != null) footerLines[index].setVisibility(View.GONE);
   }

   public void removeLine(int index)
   {
      if(footerLines != null) footerLines[index].setVisibility(View.INVISIBLE);
   }

   public void showLine(int index)
   {
      if(footerLines != null) footerLines[index].setVisibility(View.VISIBLE);
   }

   @SuppressWarnings("deprecation") // setBackgroundResource
   public void disableButton(int index, boolean removeLayout)
   {
      if(buttons == null) return;
      // Clickability serves as the enabled flag, so disabling twice keeps the first saved text;
      // removeLayout hides the button even if it was already disabled.
      if(buttons[index].isClickable())
      {
         buttons[index].setClickable(false);
         buttons[index].setEnabled(false);
         buttons[index].setBackgroundResource(SetTheme.getAttributeID(activityRef.get().getTheme(), R.attr.btnplaceholder));
         buttonTexts[index] = buttons[index].getText();
         buttons[index].setText(null);
      }

      if(removeLayout) buttons[index].setVisibility(View.INVISIBLE);
   }

   @SuppressWarnings("deprecation") // setBackgroundResource
   public void enableButton(int index, boolean forceEnable)
   {
      if(buttons == null) return;
      if(!buttons[index].isClickable())
      {
         buttons[index].setClickable(true);
         buttons[index].setEnabled(true);
         // Unlike EightButtonActivity, the style index is the button index itself, 0 to 2.
         buttons[index].setBackgroundResource(PhoneStore.getButtonStyleId(index, activityRef.get()));
         buttons[index].setText(buttonTexts[index]);
      }

      // Runs whether or not the button was just enabled, undoing an earlier removeLayout.
      if(forceEnable) buttons[index].setVisibility(View.VISIBLE);
   }

   // Reapply the help long-click listener
   public void updateHelpLongClick(boolean newShowHelp)
   {
      SimplePhoneActivity activity = activityRef.get();
      // Nothing changes if the activity is gone.
      if(activity != null) helpButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(activity, R.string.btn_help_back, newShowHelp));
   }

   /**
    * Set the result code for the {@link SimplePhoneActivity} if it is finished with the footer
    */
   public void setResultOnFinish(boolean finishWithResult, int resultCode)
   {
      // Takes effect on the next close-button click and may be changed any time before it.
      this.finishWithResult = finishWithResult;
      this.resultCode = resultCode;
   }

   /**
    * Accessors
    */
   public Button[] getButtons()
   {
      return buttons;
   }

   public Button getButton(int btn)
   {
      return buttons[btn];
   }

   public ImageButton getHelpButton()
   {
      return helpButton;
   }

   /**
    * Listens when the Finish Button is clicked and closes the activity
    */
   private class FinishClickListener implements View.OnClickListener
   {
      public FinishClickListener(FooterController footer) { }

      @Override
      public void onClick(View v)
      {
         // The haptic feedback plays even if the activity is gone and nothing else happens.
         v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

         SimplePhoneActivity activity = activityRef.get();

         if(activity == null) return;

         // setResult must run before finish for the code to reach the caller.
         if(finishWithResult) activity.setResult(resultCode);

         activity.finish();
      }
   }
}
