/*
 * GridView that reports a finger lifted over empty grid space, where pointToPosition finds no
 * item, to a listener set through setOnTouchBlankPositionListener; without a listener it behaves
 * as a plain GridView.
 */
package com.zalletia.ecloudbrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class extendGridview extends GridView {
	private OnBlankTouchListener blankListener;
	
	public extendGridview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public extendGridview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public extendGridview(Context context) {
        super(context);
    }

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if(null != blankListener && !isEnabled()){
			boolean clickable = isClickable();
			boolean longclickable = isLongClickable();
			// a disabled view still consumes touches when it is clickable
			if(clickable || longclickable){
				return true;
			}else{
				return false;
			}
		}
		
		// Only ACTION_UP is checked, so presses and moves still reach GridView; on a blank lift
		// the listener's result is returned and super never sees that ACTION_UP.
		if (null != blankListener && event.getActionMasked() == MotionEvent.ACTION_UP) {
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			int position = pointToPosition(x, y);
			if (position == INVALID_POSITION) {
				return blankListener.onBlankTouch();
			}
		}

		return super.onTouchEvent(event);

	}

	public void setOnTouchBlankPositionListener(OnBlankTouchListener listener) {
		blankListener = listener;
	}

	public static interface OnBlankTouchListener {
		public boolean onBlankTouch();
	}
}
