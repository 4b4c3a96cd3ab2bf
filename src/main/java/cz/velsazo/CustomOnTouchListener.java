/*
 * Dims a view's background to alpha 80 out of 255 while it is pressed and restores full opacity on
 * release.
 */
package cz.velsazo;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

@SuppressLint("ClickableViewAccessibility")
public class CustomOnTouchListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			Drawable d = v.getBackground();
			d.setAlpha(80);
			v.setBackgroundDrawable(d);
			
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			Drawable d = v.getBackground();
			d.setAlpha(255);
			v.setBackgroundDrawable(d);
		}
		
		
		// Returning false leaves the event unconsumed, so the view's own touch and click handling
		// still runs.
		return false;
	}

}
