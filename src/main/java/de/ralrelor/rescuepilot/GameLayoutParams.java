/*
 * Plain layout parameters that pass width and height, given directly or read from XML attributes,
 * to the base class.
 */
package de.ralrelor.rescuepilot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class GameLayoutParams extends ViewGroup.LayoutParams {
	public GameLayoutParams(int width, int height) {
		super(width, height);
	}
	
	public GameLayoutParams(Context context, AttributeSet attributes) {
		super(context, attributes);
	}
}
