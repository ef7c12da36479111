/*
 * A KeyboardView subclass with only the inflation constructor, plus public mutable static ints for
 * key codes, a last-key value and two mode numbers.
 */
package me.android.fenvoza.verybigkeysboard;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class VeryBigKeysBoardView extends KeyboardView {

	public static int shiftKeyCode = 2501;
	public static int symbolKeyCode = 2502;
	public static int lastKeyCode = 0;
	public static int modeNormal = 1;
	public static int modeShifted = 2;

	public VeryBigKeysBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	
}
