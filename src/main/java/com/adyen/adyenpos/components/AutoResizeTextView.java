package com.adyen.adyenpos.components;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Single-line TextView that shrinks its text until it fits its width and height, e.g. a long
 * currency symbol or code. The text size from the layout is the largest size used; it never
 * shrinks below MIN_TEXT_SIZE_SP.
 */
public class AutoResizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE_SP = 8f;

	/** Largest text size in px: the size the view was created with. */
	private final float maxTextSize;
	private final float minTextSize;
	private boolean resizing = false;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		maxTextSize = getTextSize();
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
		setSingleLine(true);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		resizeText(getWidth(), getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			resizeText(w, h);
		}
	}

	/**
	 * Steps down from the largest size one px at a time until the text's width and line height
	 * fit inside the padding. Before the first layout (no size yet) nothing is done.
	 */
	private void resizeText(int width, int height) {
		int availableWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int availableHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
		// maxTextSize is still 0 while the superclass constructor sets the first text
		if (resizing || availableWidth <= 0 || availableHeight <= 0 || maxTextSize <= 0) {
			return;
		}
		String text = getText() == null ? "" : getText().toString();
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		while (size > minTextSize) {
			paint.setTextSize(size);
			float textHeight = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;
			if (paint.measureText(text) <= availableWidth && textHeight <= availableHeight) {
				break;
			}
			size -= 1f;
		}
		if (size != getTextSize()) {
			resizing = true;
			setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minTextSize));
			resizing = false;
		}
	}
}
