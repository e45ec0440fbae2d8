package com.zalletia.belnenex.tvremote;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * The keyboard screen's touch pad: a point of the pad is a point of the TV's screen (the TV
 * scales it by setScale), a drag moves the cursor and a tap clicks where it touched.
 */
public class TouchPadController implements View.OnTouchListener {
	private final RemoteControl remoteControl;
	private final int touchSlop;
	private float downX;
	private float downY;
	private boolean dragging;

	public TouchPadController(ImageView pad, RemoteControl remoteControl) {
		this.remoteControl = remoteControl;
		touchSlop = ViewConfiguration.get(pad.getContext()).getScaledTouchSlop();
		pad.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves within the touch slop still count as a tap.
			if (dragging || Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
				dragging = true;
				remoteControl.sendCursorPosition(x, y, 2);
			}
			break;
		case MotionEvent.ACTION_UP:
			// States as the air mouse sends them: 0 press, 1 release, 2 move.
			if (!dragging) {
				remoteControl.sendCursorPosition(downX, downY, 0);
				remoteControl.sendCursorPosition(downX, downY, 1);
			}
			break;
		}
		return true;
	}
}
