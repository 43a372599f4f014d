/*
 * EditText that reports a touch ending on its right compound drawable to an
 * OnDrawableClickListener; the touch still goes on to normal EditText handling.
 */
package ua.renlalix.console;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class ConsoleEdit extends EditText {
	private OnDrawableClickListener onDrawableClickListener;

	public ConsoleEdit(Context context) {
		super(context);
	}

	public ConsoleEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ConsoleEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (getCompoundDrawables()[2] != null) {
				// The drawable's strip lies between the right padding and the total right padding:
				// with width 300, total padding 60 and padding 10, x must fall between 240 and
				// 290.
				final boolean isInnerWidth = (event.getX() > getWidth() - getTotalPaddingRight()) && (event.getX() < getWidth() - getPaddingRight());

				if (isInnerWidth && onDrawableClickListener != null) {
					onDrawableClickListener.onClick();
				}
			}
		}

		return super.onTouchEvent(event);
	}

	public void setOnDrawableClickListener(final OnDrawableClickListener onDrawableClickListener) {
		this.onDrawableClickListener = onDrawableClickListener;
	}
}
