package me.fenvoza.simplephone.ui;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.simplephone.R;
import me.fenvoza.library.core.PredefinedMessage;
import me.fenvoza.library.gui.SetTheme;

/**
 * Class which contains the whole logic of the virtual sms keyboard
 * 
 */
public class SmsKeyboard {

    /**
     * The available keyboard modes.
     */
    public enum KeyboardMode {
        LETTERS, NUM_SYMBOLS
    };

    /**
     * Type of [Key].
     */
    public enum KeyType {
        KEY, NEXT_LETTERS, NEXT_NUMSYMS, SPACE, DONE, DEL
    };

    public interface KeyboardDoneListener {
        /**
         * 
         * Called when the User touches the "Send" button
         */
        void onDoneClick();
    }

    public interface LayoutChangeListener {
        /**
         * Called when user touches one of the Layout-switching buttons.<br />
         * Currently there are two layouts and therefore one is "next" from the other.<br />
         * No matter what layout the user is on, it is known what the next one will be.
         */
        void onNextLayout();
    }

    /**
     * A virtual key
     * 
     * 
     */
    public class Key {

        public Button button;
        public KeyType type;
        public KeyValue value;

        public Key() {
            button = null;
            type = null;
            value = new KeyValue("undefined");
        }

        /**
         * Associates an existing android button with a [Key]
         * 
         * @param _button
         *            the button
         * @param _type
         *            the [KeyType] of the button
         */
        public Key(Button _button, KeyType _type) {
            this.button = _button;
            type = _type;
            if (type == KeyType.SPACE) {
                value = new KeyValue(" ");
            }
            refresh();
            this.button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    // type and value are read at click time, so later changes made by showKeyPage
                    // take effect without a new listener.
                    switch (type) {
                        case KEY:
                        case SPACE:
                            insertValue(type);
                            break;
                        case DEL:
                            deleteChar();
                            break;
                        case NEXT_LETTERS:
                            switchMode(KeyboardMode.LETTERS);
                            if (layoutListener != null) {
                                layoutListener.onNextLayout();
                            }
                            break;
                        case NEXT_NUMSYMS:
                            switchMode(KeyboardMode.NUM_SYMBOLS);
                            if (layoutListener != null) {
                                layoutListener.onNextLayout();
                            }
                            break;
                        case DONE:
                            if (doneListener != null) {
                                doneListener.onDoneClick();
                            }
                            break;
                    }
                }
            });
        }

        /**
         * Causes the [Key] to switch to another [KeyboardMode]
         * 
         * @param _mode
         *            the new mode
         */
        protected void switchMode(KeyboardMode _mode) {
            // Each tap on the letters key moves one page of 10 forward. It starts again at page 0
            // when the offset passes the end, or when coming from symbol mode. mode only needs
            // setting in that branch, because otherwise it is already LETTERS. Example: with 26
            // letters the offsets run 0, 10, 20, then 30 wraps to 0.
            if (_mode == KeyboardMode.LETTERS) {
                lettersOffset += 10;
                if (lettersOffset >= lettersKeys.size() || mode == KeyboardMode.NUM_SYMBOLS) {
                    lettersOffset = 0;
                    mode = _mode;
                }
                showKeyPage(lettersKeys, lettersOffset);
                // The letters key previews the first three items of the page a further tap would
                // show.
                keys[2][0].button.setText(buildPreviewText(lettersKeys, lettersOffset));
            } else if (_mode == KeyboardMode.NUM_SYMBOLS) {
                symbolsOffset += 10;
                if (symbolsOffset >= symbolsKeys.size() || mode == KeyboardMode.LETTERS) {
                    symbolsOffset = 0;
                    mode = _mode;
                }
                showKeyPage(symbolsKeys, symbolsOffset);
                // Passing the list size puts every preview index out of range, so the preview
                // falls back to the first three letters. That is the page the letters key opens
                // from symbol mode, since that switch resets the offset to 0.
                keys[2][0].button.setText(buildPreviewText(lettersKeys, lettersKeys.size()));
            }
        }

        /**
         * Inserts the text for _type at current cursor position
         * 
         * @param _type
         *            the [KeyType] for which the character will be appended
         */
        protected void insertValue(KeyType _type) {
            if (inputField == null) {
                return;
            }
            if (_type == KeyType.KEY || _type == KeyType.SPACE) {
                // The text is rebuilt around the start of the selection, and the cursor is placed
                // after the inserted value. Example: "helo" with the cursor at 3 and value "l"
                // gives "hello" with the cursor at 4. Each setText also triggers InputWatcher.
                int pos = inputField.getSelectionStart();
                String first = inputField.getText().toString().substring(0, pos);
                String last = inputField.getText().toString()
                        .substring(pos, inputField.getText().toString().length());
                inputField.setText(first + value + last);
                inputField.setSelection(pos + value.text.length());
            }
        }

        /**
         * Deletes a character left to the current cursor position
         */
        protected void deleteChar() {
            if (inputField == null) {
                return;
            }
            if (inputField.getText().toString().length() > 0) {
                int pos = inputField.getSelectionStart();
                // At position 0 there is nothing to the left, so nothing is deleted.
                if (pos > 0) {
                    // Example: "hello" with the cursor at 5 becomes "hell" with the cursor at 4.
                    String first = inputField.getText().toString().substring(0, pos - 1);
                    String last = inputField.getText().toString()
                            .substring(pos, inputField.getText().toString().length());
                    inputField.setText(first + last);
                    inputField.setSelection(pos - 1);
                }
            }
        }

        protected void refresh() {
            if (applyTextSize) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, keyTextSize);
            }
            // DONE keys keep whatever text the layout gives them.
            switch (type) {
                case KEY:
                    button.setText("" + value);
                    break;
                case SPACE:
                    button.setText(" ");
                    break;
                case DEL:
                    button.setText("<");
                    break;
                case NEXT_LETTERS:
                    button.setText(buildPreviewText(lettersKeys, lettersOffset));
                    break;
                case NEXT_NUMSYMS:
                    button.setText("?12");
                    break;
            }
        }

    }

    /**
     * ImageKey extends Key so that buttons which would normally show a text have an image instead.
     * 
     * 
     */
    public class ImageKey extends Key {
        public ImageButton image;

        /**
         * Associates an existing android imagebutton with a [ImageKey]
         * 
         * @param _button
         *            the imagebutton
         * @param _type
         *            the [KeyType] of the button
         * 
         */
        public ImageKey(ImageButton _button, KeyType _type) {
            // The no-argument constructor leaves button null, so ImageKey overrides refresh and
            // never touches it. The text size from setKeyTextSize has no effect on these keys.
            super();
            image = _button;
            type = _type;
            if (type == KeyType.SPACE) {
                value = new KeyValue(" ");
            }
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    switch (type) {
                        case SPACE:
                            insertValue(type);
                            break;
                        case DEL:
                            // While the field is empty and the key shows the back icon, the same
                            // tap closes the activity instead of deleting.
                            if (!deleteIsBack) {
                                deleteChar();
                            } else {
                                SimplePhoneActivity activity = activityRef.get();
                                if (activity != null) {
                                    activity.finish();
                                }
                            }
                            break;
                        case DONE:
                            if (doneListener != null) {
                                doneListener.onDoneClick();
                            }
                            break;
                    }
                }
            });
            if (type.equals(KeyType.DEL)) {
                image.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        // Long clicking "Delete button" should delete all characters in the input field.
                        if (inputField != null) {
                            inputField.setText("");
                        }
                        // Returning true consumes the long click, so the normal click handler does
                        // not also run.
                        return true;
                    }
                });
            }
            refresh();
        }

        @Override
        protected void refresh() {
            // Without the activity the drawables cannot be loaded, so the key keeps its current
            // image.
            SimplePhoneActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (type) {
                case SPACE:
                    image.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_sms_sender_space_scaled));
                    break;
                case DEL:
                    image.setImageDrawable(activity.getResources().getDrawable(
                            R.drawable.btn_sms_sender_delete_scaled));
                    break;
                case DONE:
                    image.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_sms_sender_send));
                    break;
                case NEXT_LETTERS:
                    image.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_sms_sender_next));
                    break;
            }
        }

    }

    /**
     * Temporary storage for keys to be able to save them to an array
     * 
     * 
     */
    public class KeyValue {
        public String text;

        public KeyValue(String _text) {
            text = _text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Used to update the [DEL] button if the user has entered no text
     */
    private class InputWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // Runs on every change, including those made by the keyboard's own setText calls.
            if (deleteEnabled) {
                updateDeleteButton(s.length());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    private class KeyboardLayout {
        public String locale;
        public String[] layoutKeys = new String[3];

        public KeyboardLayout(String _locale) {
            locale = _locale;
        }

        public KeyboardLayout(KeyboardLayout other) {
            locale = other.locale;
            // The array is shared, not copied, so keys read into the parsed layout after this copy
            // is made also show up in the copy. loadKeyList relies on this because it copies at
            // the opening tag, before the letters, numbers and symbols text has been read.
            layoutKeys = other.layoutKeys;
        }
    }

    /**
     * Click listener for the predefined message buttons
     * 
     * 
     */
    private static class PredefClickListener implements OnClickListener {
        /**
         * The host is held weakly, so the buttons holding this listener do not keep the keyboard
         * reachable; clicks after it is collected do nothing.
         */
        int action = 0;
        private WeakReference<SmsKeyboard> hostRef;

        /**
         * Creates a new onClickListener for predefined messages
         * 
         * @param _action
         *            (0: previous; 1: next; 2: add current message)
         * 
         */
        public PredefClickListener(SmsKeyboard _host, int _action) {
            action = _action;
            hostRef = new WeakReference<SmsKeyboard>(_host);
        }

        @Override
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            SmsKeyboard host = hostRef.get();
            if (host == null) {
                return;
            }
            if (action == 0) {
                // The index may leave the valid range here, and showPredefMessage wraps it.
                // Example: with 4 messages, back from 0 gives -1 and shows message 3; next from 3
                // gives 4 and shows message 0.
                host.predefIndex--;
                host.showPredefMessage(host.predefIndex);
            } else if (action == 1) {
                host.predefIndex++;
                host.showPredefMessage(host.predefIndex);
            } else if (action == 2) {
                // Appends at the end and moves the cursor there, unlike the keys, which insert at
                // the cursor.
                host.inputField.setText(host.inputField.getText().toString() + host.predefButton.getText());
                host.inputField.setSelection(host.inputField.getText().length());
            }
        }

    }

    /*
     * Class fields
     */
    private KeyboardDoneListener doneListener = null;
    private LayoutChangeListener layoutListener = null;

    private EditText inputField;
    private int inputFieldId;

    private Key[][] keys;

    private KeyboardMode mode;

    private boolean[] disabledModes;
    private ArrayList<KeyValue> lettersKeys, symbolsKeys;
    private boolean deleteEnabled = false;
    private boolean deleteIsBack = false; // true if it shows the back icon
    private boolean applyTextSize = true;
    private boolean showPreview = true; 

    private int lettersOffset = 0;
    private int symbolsOffset = 0;

    // predefined message "selection"
    private Button predefButton, predefBackButton, predefNextButton;
    private LinearLayout predefLayout;
    private ArrayList<PredefinedMessage> predefMessages;
    private boolean predefVisible = false;
    private int predefIndex = 0;

    private float keyTextSize = 30;
    private SharedPreferences prefs;

    private boolean showHelp = true;

    private InputWatcher inputWatcher;

    private WeakReference<SimplePhoneActivity> activityRef;

    /**
     * Creates the sms keyboard for the given activity and input field.
     * 
     * @param _activity
     *            The {@link me.fenvoza.simplephone.ui.SimplePhoneActivity} the keyboard will be loaded to
     * @param _idInputField
     *            the view id of the input field
     */
    public SmsKeyboard(SimplePhoneActivity _activity, int _idInputField) {
        inputFieldId = _idInputField;
        // One flag per KeyboardMode.
        disabledModes = new boolean[2];
        inputWatcher = new InputWatcher();
        activityRef = new WeakReference<SimplePhoneActivity>(_activity);
    }

    /**
     * Set a custom text size for keys.
     * 
     * @param _dip
     *            the size in dip
     */
    public void setKeyTextSize(float _dip) {
        keyTextSize = _dip;
        // Requires the keys created by attachToActivity. refresh also resets each key's label.
        for (int y = 0; y < keys.length; y++) {
            for (int x = 0; x < keys[y].length; x++) {
                keys[y][x].refresh();
            }
        }
    }

    /**
     * Sets the [KeyboardDoneListener]. If a listener exists and the [SEND] button is pressed, then
     * {@link me.fenvoza.simplephone.ui.SmsKeyboard.KeyboardDoneListener#onDoneClick()}<br />
     * is called.
     * 
     * @param _doneListener
     *            the listener
     */
    public void setDoneListener(KeyboardDoneListener _doneListener) {
        doneListener = _doneListener;
    }

    /**
     * Sets the [LayoutChangeListener]. If a listener exists and the user switches to the next layout, then
     * {@link me.fenvoza.simplephone.ui.SmsKeyboard.LayoutChangeListener#onNextLayout()}<br />
     * is called.
     * 
     * @param _layoutListener
     *            the listener
     */
    public void setLayoutListener(LayoutChangeListener _layoutListener) {
        layoutListener = _layoutListener;
    }

    /**
     * Acquires references to resources and prepares them. <br />
     * Must be called after the root view is set.
     */
    @SuppressLint("NewApi")
    public void attachToActivity() {
        SimplePhoneActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        predefMessages = PhoneStore.loadPredefinedMessages(activity, false);
        // predefined message box
        predefLayout = (LinearLayout) activity.findViewById(R.id.ll_sms_predef_message_root);
        predefBackButton = (Button) activity.findViewById(R.id.btn_sms_predef_message_back);
        predefBackButton.setText("<");
        predefNextButton = (Button) activity.findViewById(R.id.btn_sms_predef_message_next);
        predefNextButton.setText(">");
        predefButton = (Button) activity.findViewById(R.id.btn_sms_predef_message);
        predefButton.setSelected(true);
        predefBackButton.setOnClickListener(new PredefClickListener(this, 0));
        predefNextButton.setOnClickListener(new PredefClickListener(this, 1));
        predefButton.setOnClickListener(new PredefClickListener(this, 2));

        // The predefined message views must be found before this call, since it shows or hides
        // predefLayout.
        showPredefMessage(predefIndex);

        // input field
        inputField = (EditText) activity.findViewById(inputFieldId);
        // Not focusable, so typing goes through this keyboard's keys rather than a system input
        // method.
        inputField.setFocusable(false);
        inputField.setFocusableInTouchMode(false);
        inputField.addTextChangedListener(inputWatcher);
        if (deleteEnabled) {
            updateDeleteButton(inputField.getText().toString().length());
        }

        // copy'n'paste only from HONEYCOMB on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            inputField.setRawInputType(InputType.TYPE_CLASS_TEXT);
            inputField.setTextIsSelectable(true);
        }

        // the following 2 lines extract a list of keys from the xml file
        lettersKeys = loadKeyList(KeyboardMode.LETTERS);
        symbolsKeys = loadKeyList(KeyboardMode.NUM_SYMBOLS);

        // Starts on the first letters page; a later restoreState with a saved bundle overrides
        // this.
        restoreState(null);
    }

    /**
     * Clears the input field.
     */
    public void clearInput() {
        if (inputField != null) {
            inputField.setText(null);
        }
    }

    /**
     * Restores the keyboard state from a [Bundle]
     * 
     * @param _icicle
     *            the bundle
     */
    public void restoreState(Bundle _icicle) {
        // -1 marks a missing entry. attachToActivity must have run first, since this uses the
        // loaded key lists and the predefined message views.
        if (_icicle != null) {
            if (_icicle.getInt("SimplePhoneKeyboard.keyboardMode", -1) != -1) {
                switch (_icicle.getInt("SimplePhoneKeyboard.keyboardMode", -1)) {
                    case 0:
                        this.mode = KeyboardMode.LETTERS;
                        break;

                    case 1:
                        this.mode = KeyboardMode.NUM_SYMBOLS;
                        break;
                }
            } else {
                this.mode = KeyboardMode.LETTERS;
            }

            // Saved offsets are used as they are. If one is at or past the end of the current
            // list, every key on that page is hidden until a tap on that mode's key wraps back to
            // page 0.
            if (_icicle.getInt("SimplePhoneKeyboard.kbLettersStart", -1) != -1) {
                this.lettersOffset = _icicle.getInt("SimplePhoneKeyboard.kbLettersStart");
            } else {
                this.lettersOffset = 0;
            }

            if (_icicle.getInt("SimplePhoneKeyboard.kbSymbolsStart", -1) != -1) {
                this.symbolsOffset = _icicle.getInt("SimplePhoneKeyboard.kbSymbolsStart");
            } else {
                this.symbolsOffset = 0;
            }

            for (int i = 0; i < this.disabledModes.length; i++) {
                disabledModes[i] = _icicle.getBoolean("SimplePhoneKeyboard.disabledModes_" + i, false);
            }

            predefIndex = _icicle.getInt("SimplePhoneKeyboard.predefMsgListIndex", 0);
            showPredefMessage(predefIndex);

        } else {
            this.mode = KeyboardMode.LETTERS;
            this.lettersOffset = 0;
            this.symbolsOffset = 0;
        }

        // Rebuilds every Key and its listeners, then shows the page for the restored mode and
        // offset.
        createKeys();
    }

    /**
     * Stores the current keyboard state to a given [Bundle]
     * 
     * @param _bundle
     *            the bundle
     * @return a Bundle containing the current keyboard state
     */
    public Bundle saveState(Bundle _bundle) {
        // The key names must match the ones read in restoreState. The mode is stored as 0 for
        // LETTERS and 1 for NUM_SYMBOLS.
        _bundle.putInt("SimplePhoneKeyboard.kbSymbolsStart", this.symbolsOffset);
        _bundle.putInt("SimplePhoneKeyboard.kbLettersStart", this.lettersOffset);

        switch (this.mode) {
            case LETTERS:
                _bundle.putInt("SimplePhoneKeyboard.keyboardMode", 0);
                break;

            case NUM_SYMBOLS:
                _bundle.putInt("SimplePhoneKeyboard.keyboardMode", 1);
                break;
        }

        for (int i = 0; i < this.disabledModes.length; i++) {
            _bundle.putBoolean("SimplePhoneKeyboard.disabledModes_" + i, this.disabledModes[i]);
        }

        _bundle.putInt("SimplePhoneKeyboard.predefMsgListIndex", predefIndex);

        return _bundle;
    }

    /**
     * Gets the array containing the keyboard keys
     * 
     * @return array of [Key]s
     */
    public Key[][] getKeys() {
        return keys;
    }

    /**
     * Sets the keyboard mode to a specific [KeyboardMode]
     * 
     * @param _mode
     *            the new mode
     */
    public void setMode(KeyboardMode _mode) {
        // Offsets are kept, so the mode resumes on the page it last showed. The preview on the
        // letters key is not updated here.
        mode = _mode;
        switch (mode) {
            case LETTERS:
                showKeyPage(lettersKeys, lettersOffset);
                break;

            case NUM_SYMBOLS:
                showKeyPage(symbolsKeys, symbolsOffset);
                break;
        }
    }

    /**
     * Marks a mode as disabled. <br/>
     * Use it in combination with setMode
     * 
     * @param _mode
     *            the mode
     */
    public void disableMode(KeyboardMode _mode) {
        // disabledModes uses index 0 for LETTERS and 1 for NUM_SYMBOLS, the same indexes saveState
        // writes.
        switch (_mode) {
            case LETTERS:
                this.disabledModes[0] = true;
                break;

            case NUM_SYMBOLS:
                this.disabledModes[1] = true;
                break;
        }

    }

    /**
     * Enables a keyboard mode. This reverses disableMode, if called before
     * 
     * @param _mode
     *            the mode
     */
    public void enableMode(KeyboardMode _mode) {
        switch (_mode) {
            case LETTERS:
                this.disabledModes[0] = false;
                break;

            case NUM_SYMBOLS:
                this.disabledModes[1] = false;
                break;
        }
    }

    /**
     * Loads a key list from the keyboards xml resource, preferring the layout of the current locale
     * 
     * @param _mode
     *            the key list [KeyboardMode]
     * @return the array of [KeyValue]s
     */
    private ArrayList<KeyValue> loadKeyList(KeyboardMode _mode) {
        ArrayList<KeyValue> kl = null;
        SimplePhoneActivity activity = activityRef.get();
        if (activity == null) {
            // Returns null when the activity has already been collected.
            return kl;
        }

        XmlResourceParser p = activity.getResources().getXml(R.xml.keyboards);
        KeyboardLayout fallbackLayout = null;
        KeyboardLayout appropLayout = null;

        try {
            // Steps past the start of the document to the first real event.
            p.next();
            int eventType = p.getEventType();
            boolean[] readNext = new boolean[3];
            KeyboardLayout tempLayout = null;

            // read until reaching the end
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // run as long as there are new elements
                if (eventType == XmlPullParser.START_TAG) {
                    if (p.getName().equalsIgnoreCase("spkeyboard")) {
                        // The first attribute is taken as the locale and compared, ignoring case,
                        // with the language code of the default locale.
                        tempLayout = new KeyboardLayout(p.getAttributeValue(0));

                        if (tempLayout.locale.equalsIgnoreCase("_default")) {
                            // Copied at the opening tag while it still has no keys; the lists fill
                            // in later through the shared array. A later layout with the same
                            // locale replaces an earlier one.
                            fallbackLayout = new KeyboardLayout(tempLayout);
                        } else if (tempLayout.locale.equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                            appropLayout = new KeyboardLayout(tempLayout);
                        }
                    } else if (p.getName().equalsIgnoreCase("letters")) {
                        readNext[0] = true;
                    } else if (p.getName().equalsIgnoreCase("numbers")) {
                        readNext[1] = true;
                    } else if (p.getName().equalsIgnoreCase("symbols")) {
                        readNext[2] = true;
                    }

                    // what should be read next, has been set, now read parsed text.
                } else if (eventType == XmlPullParser.TEXT) {
                    // Only the text event right after a letters, numbers or symbols start tag is
                    // stored, and every text event clears all flags. Index 0 is letters, 1
                    // numbers, 2 symbols.
                    for (int i = 0; i < readNext.length; i++) {
                        if (readNext[i] && tempLayout != null) {
                            tempLayout.layoutKeys[i] = p.getText();
                        }
                        readNext[i] = false;
                    }
                }
                eventType = p.next();
            }
        } catch (Exception e) {
            Log.e("SimplePhone", "getkeyboardlist error'd");
            e.printStackTrace();
        }

        // Each of the three lists falls back to the "_default" layout on its own, so a locale
        // layout may define only some of them. The resource must hold a "_default" layout with all
        // three lists. Numbers and symbols form one list, with the numbers first.
        switch (_mode) {
            case LETTERS:
                if (appropLayout == null || appropLayout.layoutKeys[0] == null) {
                    kl = splitKeys(fallbackLayout.layoutKeys[0]);
                } else {
                    kl = splitKeys(appropLayout.layoutKeys[0]);
                }
                break;

            case NUM_SYMBOLS:
                if (appropLayout == null || appropLayout.layoutKeys[1] == null) {
                    kl = splitKeys(fallbackLayout.layoutKeys[1]);
                } else {
                    kl = splitKeys(appropLayout.layoutKeys[1]);
                }
                if (appropLayout == null || appropLayout.layoutKeys[2] == null) {
                    kl.addAll(splitKeys(fallbackLayout.layoutKeys[2]));
                } else {
                    kl.addAll(splitKeys(appropLayout.layoutKeys[2]));
                }
                break;
        }

        return kl;
    }

    /**
     * Parses a long String containing elements separated by a space.<br />
     * !!!Currently ignores space as element!!!<br />
     * Its purpose is distributing single elements (the keys) into an ArrayList
     * 
     * @param _line
     *            a long string containing the elements, separated by space
     * @return an [ArrayList] of [KeyValue]s
     */
    private ArrayList<KeyValue> splitKeys(String _line) {
        ArrayList<KeyValue> kl = new ArrayList<KeyValue>();
        String key = "";
        boolean keyempty = true;
        // Runs of spaces count as one separator and leading or trailing spaces are dropped, so a
        // space can never become a key. Example: " a bc  d " gives "a", "bc", "d".
        for (int i = 0; i < _line.length(); i++) {
            if (_line.charAt(i) == ' ') {
                if (!keyempty) {
                    kl.add(new KeyValue(key));
                    key = "";
                    keyempty = true;
                }
            } else {
                key += _line.charAt(i);
                keyempty = false;
            }
        }
        if (!keyempty) {
            kl.add(new KeyValue(key));
        }

        return kl;
    }

    /**
     * Assigns positions in the keyboard to the [Key]s/buttons in the xml file
     */
    private void createKeys() {
        SimplePhoneActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        showHelp = prefs.getBoolean("show_help", true);
        // Rows 0 and 1 hold the ten character keys, found by the view id names
        // btn_sms_keyboard_<row>_<column>. Row 2 holds the fixed special keys. keys[2][4] must
        // stay an ImageKey, since updateDeleteButton and setDeleteEnabled cast it.
        keys = new Key[3][5];
        for (int y = 0; y < keys.length - 1; y++) {
            for (int x = 0; x < keys[y].length; x++) {
                int id = activityRef.get().getResources()
                        .getIdentifier("btn_sms_keyboard_" + y + "_" + x, "id", activityRef.get().getPackageName());
                keys[y][x] = new Key((Button) activityRef.get().findViewById(id), KeyType.KEY);
            }
        }
        keys[2][0] = new Key((Button) activityRef.get().findViewById(R.id.btn_sms_keyboard_2_0), KeyType.NEXT_LETTERS);
        keys[2][0].button.setSelected(true);
        keys[2][0].button.setBackgroundDrawable(activityRef.get().getResources()
                .getDrawable(SetTheme.getAttributeID(activity.getTheme(), R.attr.btnyellow)));
        keys[2][0].button
                .setOnLongClickListener(PhoneStore.createHelpLongClickListener(activityRef.get(),
                        R.string.btn_help_sms_keyboard_next, showHelp));
        keys[2][1] = new Key((Button) activityRef.get().findViewById(R.id.btn_sms_keyboard_2_1), KeyType.NEXT_NUMSYMS);
        keys[2][1].button.setBackgroundDrawable(activityRef.get().getResources()
                .getDrawable(SetTheme.getAttributeID(activity.getTheme(), R.attr.btnyellow)));
        keys[2][1].button
                .setOnLongClickListener(PhoneStore.createHelpLongClickListener(activityRef.get(),
                        R.string.btn_help_sms_keyboard_switch, showHelp));
        keys[2][2] = new ImageKey((ImageButton) activityRef.get().findViewById(R.id.btn_sms_keyboard_2_2),
                KeyType.SPACE);
        ((ImageKey) keys[2][2]).image
                .setOnLongClickListener(PhoneStore.createHelpLongClickListener(activityRef.get(),
                        R.string.btn_help_sms_keyboard_space, showHelp));
        keys[2][3] = new ImageKey((ImageButton) activityRef.get().findViewById(R.id.btn_sms_keyboard_2_3), KeyType.DONE);
        keys[2][4] = new ImageKey((ImageButton) activityRef.get().findViewById(R.id.btn_sms_keyboard_2_4), KeyType.DEL);

        // The character keys show "undefined" until this fills them from the current page. Both
        // the key lists and mode must be set before createKeys runs.
        switch (mode) {
            case LETTERS:
                showKeyPage(lettersKeys, lettersOffset);
                break;

            case NUM_SYMBOLS:
                showKeyPage(symbolsKeys, symbolsOffset);
                break;
        }
    }

    /**
     * Copies specified elements from a larger array into the [Key].value field of the keyboard.<br />
     * Keys without an element are hidden.
     * 
     * @param _list
     *            the key array
     * @param _offset
     *            the offset from the start of the array
     */
    private void showKeyPage(ArrayList<KeyValue> _list, int _offset) {
        int y = 0;
        int x = 0;
        // A page is ten keys: the first five go to row 0 and the next five to row 1. The column
        // uses i % 5, which matches x only while _offset is a multiple of 5; switchMode always
        // moves in steps of 10. Example: 26 letters at offset 20 show items 20 to 24 in row 0 and
        // item 25 in row 1 column 0, and hide the other four.
        for (int i = _offset; i < _offset + 10; i++) {
            if (x >= 5) {
                y = 1;
            }
            // INVISIBLE rather than GONE keeps the empty slot's space in the layout.
            if (i >= _list.size()) {
                keys[y][i % 5].button.setVisibility(View.INVISIBLE);
            } else {
                keys[y][i % 5].button.setVisibility(View.VISIBLE);
                keys[y][i % 5].value = _list.get(i);
                keys[y][i % 5].refresh();
            }
            x++;
        }
    }

    /**
     * Creates a Preview string of the three items following the current page <br/>
     * (the items at position + 10 to position + 12).<br />
     * If these are not available, the items 0-2 are shown instead.
     * 
     * @param _list
     *            the array
     * @param _pos
     *            the position (offset from start of the array)
     * @return a string containing 3 elements or null if the preview is disabled
     */
    private String buildPreviewText(ArrayList<KeyValue> _list, int _pos) {
        if (!this.showPreview) {
            return null;
        }

        boolean error = false;
        StringBuilder s = new StringBuilder();
        // Any index past the end stops the loop and the partial text is dropped. Example: 26
        // letters at offset 0 preview items 10 to 12. At offset 20, item 30 is missing, so items 0
        // to 2 are shown, which matches the wrap to page 0.
        for (int i = 0; i < 3; i++) {
            try {
                s.append(_list.get(_pos + 10 + i));
            } catch (Exception e) {
                error = true;
                break;
            }
        }
        if (error) {
            // The list needs at least three items, otherwise this throws as well.
            return _list.get(0) + "" + _list.get(1) + _list.get(2);
        }
        return s.toString();
    }

    /**
     * If the [predefButton] is enabled it will change to the specified predefined message.
     * 
     * @param _i
     *            the number of the predefined message entry
     */
    private void showPredefMessage(int _i) {
        if (predefVisible) {
            if (predefLayout.getVisibility() == View.GONE) {
                predefLayout.setVisibility(View.VISIBLE);
            }
            predefIndex = _i;
            // Any index past the end maps to the first message and any negative one to the last.
            // While visible, the list must hold at least one message.
            if (_i >= predefMessages.size()) {
                predefIndex = 0;
            } else if (_i < 0) {
                predefIndex = predefMessages.size() - 1;
            }

            predefButton.setText(predefMessages.get(predefIndex).getData());
        } else {
            if (predefLayout.getVisibility() == View.VISIBLE) {
                predefLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Defines if the predefined message buttons should be shown
     * 
     * @param _show
     *            if true, show the field with predefined message buttons else leave it out
     */
    public void setPredefVisible(boolean _show) {
        predefVisible = _show;
        showPredefMessage(predefIndex);
    }

    /**
     * Turns the delete button into a "back" button if the input field is empty and back into a delete button
     * otherwise
     * 
     * @param _length
     *            the number of characters the user has entered so far
     */
    private void updateDeleteButton(int _length) {
        SimplePhoneActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        ImageButton del = ((ImageKey) keys[2][4]).image;
        // deleteIsBack records the current look, so the drawables are only swapped when the field
        // changes between empty and non-empty. An empty field shows the red back button, otherwise
        // the blue delete button is shown.
        if (_length <= 0) {
            if (!deleteIsBack) {
                deleteIsBack = true;
                del.setBackgroundDrawable(activity.getResources().getDrawable(
                        SetTheme.getAttributeID(activity.getTheme(), R.attr.btnred)));
                del.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_sms_sender_back));
            }
        } else {
            if (deleteIsBack) {
                deleteIsBack = false;
                del.setBackgroundDrawable(activity.getResources().getDrawable(
                        SetTheme.getAttributeID(activity.getTheme(), R.attr.btnblue)));
                del.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_sms_sender_delete_scaled));
            }
        }
    }

    /**
     * Enables switching the delete button to a "back" button while the input field is empty
     * 
     * @param _enable
     *            true if it should be switched
     */
    public void setDeleteEnabled(boolean _enable) {
        deleteEnabled = _enable;
        SimplePhoneActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        if (deleteEnabled) {
            // Cleared first so an empty field always gets the back look applied, whatever the flag
            // held before.
            deleteIsBack = false;
            updateDeleteButton(inputField.getText().length());
        } else {
            // The key is a delete key again, so a tap deletes instead of leaving the screen.
            deleteIsBack = false;
            ImageButton del = ((ImageKey) keys[2][4]).image;
            del.setBackgroundDrawable(activity.getResources().getDrawable(
                    SetTheme.getAttributeID(activity.getTheme(), R.attr.btnblue)));
            del.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_sms_sender_delete_scaled));
        }
    }
}
