/*
 * Abstract base screen with a header, a footer and eight main buttons laid out in four rows.
 * onCreate inflates the layout and finds buttons and rows by building resource id names from their
 * index, so the layout must define buttons 0 to 7 and rows 0 to 3. Subclasses reach the parts
 * through the getters and can remove, hide or show rows and disable or re-enable single buttons; a
 * disabled button keeps its text in mainButtonStrings so that enabling can restore it.
 */
package me.fenvoza.simplephone.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;


import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;

public abstract class EightButtonActivity extends SimplePhoneActivity
{
   /**
    * Instance of the header controller
    */
   private HeaderView header;

   /**
    * Instance of the footer controller
    */
   private FooterController footer;

   /**
    * Primary buttons
    */
   private Button[] mainButtons;
   /**
    * Text saved by disableButton for each button index and read back by enableButton.
    */
   private CharSequence[] mainButtonStrings;
   private LinearLayout[] rows;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // setup view
      setContentView(R.layout.activity_layout_eight_button);
      header = new HeaderView(this.findViewById(R.id.header_root));
      footer = new FooterController(this);

      mainButtons = new Button[8];
      mainButtonStrings = new CharSequence[mainButtons.length];
      rows = new LinearLayout[4];
      for(int i = 0; i < mainButtons.length; ++i)
      {
         // Ids are looked up by name, e.g. index 2 gives layout_eight_button_2.
         mainButtons[i] = (Button)findViewById(getResources().getIdentifier("layout_eight_button_" + i, "id", getPackageName()));
         mainButtons[i].setSelected(true);
      }

      for(int i = 0; i < rows.length; ++i)
         rows[i] = (LinearLayout)findViewById(getResources().getIdentifier("layout_eight_button_row_" + i, "id", getPackageName()));
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      // Frees the drawables of the whole layout after the base class's onDestroy.
      SimplePhoneActivity.unbindDrawables(findViewById(R.id.layout_eight_button_root));
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      // set text sizes
      adjustTextSizes(findViewById(R.id.layout_eight_button_root));
   }

   /**
    * Get a reference to the footer controller
    */
   protected FooterController getFooter()
   {
      return footer;
   }

   /**
    * Get a reference to the header controller
    */
   protected HeaderView getHeader()
   {
      return header;
   }

   /**
    * Get a reference to the main buttons
    */
   protected Button[] getButtons()
   {
      return mainButtons;
   }

   protected Button getButton(int index)
   {
      return mainButtons[index];
   }

   public void removeRow(int index)
   {
      // GONE drops the row from the layout, while hideRow makes only its children invisible so the
      // row keeps its space.
      rows[index].setVisibility(View.GONE);
   }

   public void hideRow(int index)
   {
      int rowcount = rows[index].getChildCount();
      for(int i = 0; i < rowcount; ++i)
         rows[index].getChildAt(i).setVisibility(View.INVISIBLE);
   }

   public void showRow(int index)
   {
      int rowcount = rows[index].getChildCount();
      for(int i = 0; i < rowcount; ++i)
         rows[index].getChildAt(i).setVisibility(View.VISIBLE);
   }

   @SuppressWarnings("deprecation")
   public void disableButton(int index)
   {
      // Clickability serves as the enabled flag, so a second disable is ignored and the saved text
      // is not overwritten by the null set below.
      if(mainButtons[index].isClickable())
      {
         mainButtons[index].setClickable(false);
         mainButtons[index].setEnabled(false);
         mainButtons[index].setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder));
         mainButtonStrings[index] = mainButtons[index].getText(); // temporarily store the string
         mainButtons[index].setText(null);
      }
   }

   @SuppressWarnings("deprecation")
   public void enableButton(int index, boolean force)
   {
      if(!mainButtons[index].isClickable())
      {
         mainButtons[index].setClickable(true);
         mainButtons[index].setEnabled(true);
         // The style is chosen by index % 4, e.g. buttons 1 and 5 both get style 1, so buttons 0
         // to 3 and 4 to 7 share styles.
         mainButtons[index].setBackgroundResource(PhoneStore.getButtonStyleId(index % 4, getApplicationContext()));
         mainButtons[index].setText(mainButtonStrings[index]);
      }
   }
}
