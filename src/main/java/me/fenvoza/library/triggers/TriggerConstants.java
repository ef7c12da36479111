package me.fenvoza.library.triggers;

/**
 * Names shared by the in-car trigger screens and InCarTriggerService. The EXTRA_ and ACTION_ values
 * that start with a dot are appended to the package name, as the callers spell them.
 */
public class TriggerConstants {

	/** Device chosen in BluetoothTrigger, returned to SelectInCarTrigger. */
	public static final String EXTRA_DEVICE_NAME = ".EXTRA_DEVICE_NAME";
	public static final String EXTRA_DEVICE_ADDRESS = ".EXTRA_DEVICE_ADDRESS";

	/** Command broadcast of the trigger service, sent by the screens of the app. */
	public static final String ACTION_COMMAND_TRIGGER_SERVICE = "me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE";
	/** true while a screen of the app is shown, false once it is paused. */
	public static final String EXTRA_IN_APP = "me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP";
	public static final String EXTRA_CURRENTLY_SELECTED_TRIGGER = ".EXTRA_CURRENTLY_SELECTED_TRIGGER";
	public static final String EXTRA_RESET_BLUETOOTH_LOOPS = ".EXTRA_RESET_BLUETOOTH_LOOPS";
	public static final String EXTRA_PUBLISH_NFC_TRIGGER_STATUS = ".EXTRA_PUBLISH_NFC_TRIGGER_STATUS";
	public static final String EXTRA_STOP_MAGNETIC_FIELD_SERVICE = ".EXTRA_STOP_MAGNETIC_FIELD_SERVICE";
	/** Reply to NfcSilentDetector. */
	public static final String ACTION_NFC_DETECTOR_COMMAND = ".ACTION_NFC_DETECTOR_COMMAND";
	public static final String EXTRA_NFC_DETECTOR_ENABLED = ".EXTRA_NFC_DETECTOR_ENABLED";

	/** Magnetic field in microtesla at or above which the magnet trigger fires, stored as a String. */
	public static final String PREF_MAGNET_TRESHOLD = "incar_mode_magnet_treshold";
	public static final String DEFAULT_MAGNET_TRESHOLD = "200";
}
