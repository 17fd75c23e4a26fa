/*
 * Stand-in for the support library's GestureDetectorCompat, which Maven Central does not serve
 * (its support-v4 is r7, without this class). It keeps the constructor and onTouchEvent that the
 * screens call and hands both on to android.view.GestureDetector.
 */
package android.support.v4.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureDetectorCompat {

	private final GestureDetector mDetector;

	public GestureDetectorCompat(Context context, GestureDetector.OnGestureListener listener) {
		mDetector = new GestureDetector(context, listener);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}
}
