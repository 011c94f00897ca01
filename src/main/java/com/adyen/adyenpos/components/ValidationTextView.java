package com.adyen.adyenpos.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

/**
 * Text field that answers rejected input by shaking sideways, e.g. the amount field when a key
 * would make the amount too long or leaves it at zero.
 */
public class ValidationTextView extends TextView {

	/** Sideways swing of the shake in dp. */
	private static final float SHAKE_DISTANCE_DP = 8f;
	private static final long SHAKE_DURATION_MILLIS = 400;
	private static final float SHAKE_CYCLES = 4f;

	public ValidationTextView(Context context) {
		super(context);
	}

	public ValidationTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ValidationTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Swings the view left and right a few times around its place; the text is not touched. A
	 * shake that is still running starts again from the beginning.
	 */
	public void shake() {
		float distance = SHAKE_DISTANCE_DP * getResources().getDisplayMetrics().density;
		TranslateAnimation shake = new TranslateAnimation(0, distance, 0, 0);
		shake.setDuration(SHAKE_DURATION_MILLIS);
		shake.setInterpolator(new CycleInterpolator(SHAKE_CYCLES));
		startAnimation(shake);
	}
}
