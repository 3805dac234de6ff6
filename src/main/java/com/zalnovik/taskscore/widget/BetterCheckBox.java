/*
 * Checkbox that ignores a press while its View parent is pressed, so pressing the enclosing row
 * does not show the box pressed. Releases, and presses with no pressed View parent, reach the
 * normal CheckBox behavior.
 */
package com.zalnovik.taskscore.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

public class BetterCheckBox extends CheckBox {

	public BetterCheckBox(Context context) {
		super(context);
	}
	public BetterCheckBox(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	public BetterCheckBox(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	@Override
	public void setPressed (boolean pressed) {
		if (!pressed || !(getParent() instanceof View) || !((View)getParent()).isPressed())
			super.setPressed(pressed);
	}
}
