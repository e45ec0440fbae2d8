/*
 * Makes a TextView report itself as always focused, so a marquee set on it keeps scrolling without
 * the view holding real focus. The three constructors only pass their arguments to TextView.
 */
package com.tv.gazer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AlwaysMarqueeTextView extends TextView {

	public AlwaysMarqueeTextView(Context context) {
		super(context);
	}

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs,
                                 int defStyle) {
		super(context, attrs, defStyle);
	}

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused()// 返回true，因为始终选择
	{
		return true;
	}

}
