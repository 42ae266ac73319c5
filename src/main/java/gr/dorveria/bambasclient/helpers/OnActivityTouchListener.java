/*
 * Callback contract that hands a raw MotionEvent to its implementer.
 */
package gr.dorveria.bambasclient.helpers;

import android.view.MotionEvent;

public interface OnActivityTouchListener
{
	public void getTouchCoordinates(MotionEvent ev);
}
