/*
 * LinearLayout that keeps the system window insets handed to it and, once its children are drawn,
 * covers the top, bottom, left and right inset strips with a scrim drawable. It reads that
 * drawable from index 0 of the ScrimInsetsFrameLayout styleable. Drawing is enabled only after
 * insets arrive and only when a drawable is set.
 */
package com.dradatec.karamna;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
/**
 * Single Rect reused across draw calls for each strip's bounds.
 */
private Rect tempBounds;

public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
	super(context, attrs);
	tempBounds = new Rect();
	applyAttributes(context, attrs, 0);
}

public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	tempBounds = new Rect();
	applyAttributes(context, attrs, defStyle);
}

public static interface OnInsetsCallback {
}

private Drawable scrimDrawable;
private Rect insets;
private OnInsetsCallback insetsCallback;

private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
	final TypedArray a = context.obtainStyledAttributes(
		attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
	if(a == null) return;

	scrimDrawable = a.getDrawable(0);
	a.recycle();
	// Stays off until fitSystemWindows switches drawing on for a non-null drawable.
	setWillNotDraw(true);
}

@Override
public void draw(Canvas canvas) {
	super.draw(canvas);
	int width  = getWidth();
	int height = getHeight();
	if(insets != null && scrimDrawable != null) {
		int saveCount = canvas.save();
		// Translating by the scroll offset pins the strips to the visible edges.
		canvas.translate(getScrollX(), getScrollY());

		// System bar insets
		tempBounds.set(0, 0,     width, insets.top           );
		scrimDrawable.setBounds(tempBounds);
		scrimDrawable.draw(canvas);
		// Worked example: width 720, height 1280, insets top 48 and bottom 96 give a top strip of
		// (0,0,720,48) and a bottom strip of (0,1184,720,1280). The side strips cover 48 to 1184,
		// leaving the corners to the top and bottom strips.
		tempBounds.set(0, height - insets.bottom,  width, height);
		scrimDrawable.setBounds(tempBounds);
		scrimDrawable.draw(canvas);

		tempBounds.set(0,            insets.top, insets.left, height - insets.bottom);
		scrimDrawable.setBounds(tempBounds);
		scrimDrawable.draw(canvas);
		tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
		scrimDrawable.setBounds(tempBounds);
		scrimDrawable.draw(canvas);

		canvas.restoreToCount(saveCount);
	}
}

@Override
protected boolean fitSystemWindows(Rect insets) {
	// A private copy, so the caller's Rect can change freely. Returning true marks the insets
	// consumed, so no default padding is applied.
	this.insets = new Rect(insets);
	setWillNotDraw(scrimDrawable == null);
	android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
	return true;
}

@Override
protected void onAttachedToWindow() {
	super.onAttachedToWindow();
	// Lets the drawable request redraws of this view while attached; detaching clears the link.
	if(scrimDrawable != null) scrimDrawable.setCallback(this);
}

@Override
protected void onDetachedFromWindow() {
	super.onDetachedFromWindow();
	if(scrimDrawable != null) scrimDrawable.setCallback(null);
}

public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
	this.insetsCallback = insetsCallback;
}

}
