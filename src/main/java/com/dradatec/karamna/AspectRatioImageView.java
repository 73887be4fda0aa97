/*
 * Measures an ImageView so its content keeps the drawable's width-to-height proportion. The
 * constructor reads two adjustment flags, an ancestor id and two ratios from styled attributes.
 * onMeasure takes the spec sizes minus padding, optionally caps them at a ratio of the matching
 * ancestor's size, then turns the drawable's intrinsic size into EXACTLY specs for
 * ImageView.onMeasure.
 */
package com.dradatec.karamna;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 0 of the integer at index 0 enables width adjustment and bit 1 enables height
		// adjustment: 1 is width only, 2 height only, 3 both, and the default 0 neither.
		this.adjustWidth = (attr.getInt(0, 0) & 1) == 1;
		this.adjustHeight = (attr.getInt(0, 0) & 2) == 2;
		// View.NO_ID means no reference view, which turns off the size cap in onMeasure.
		this.referenceViewId = attr.getResourceId(2, View.NO_ID);
		// Both ratios default to 1; when both stay 1, onMeasure skips the ancestor cap even if a
		// reference id is set.
		this.widthRatio = attr.getFloat(3, 1);
		this.heightRatio = attr.getFloat(1, 1);
		attr.recycle();
	}


	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		
		// Content space is the spec size minus padding, which goes negative when padding exceeds
		// the spec size.
		double w = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double h = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// limit the size to a ratio of an ancestor view's size
		if (referenceViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			View referenceView = null;
			ViewParent parent = getParent();
			// Walks up the parents until one has the reference id; the loop ends with
			// referenceView still null once it reaches a parent that is not a View, at the top of
			// the hierarchy.
			while (parent instanceof View) {
				View view = (View) parent;
				if (view.getId() == referenceViewId) {
					referenceView = view;
					break;
				}
				parent = view.getParent();
			}
			
			if (null != referenceView) {
				// reference size
				ViewGroup.LayoutParams lp = referenceView.getLayoutParams();
				if (null != lp) {
					// A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
					// are negative, so the ancestor's last measured width is used instead.
					// Example: width 400, widthRatio 0.5 and padding 20 give refW 180.
					double refW = lp.width > 0 ? lp.width : referenceView.getMeasuredWidth();
					refW *= widthRatio;
					refW -= paddingWidth;

					double refH = lp.height > 0 ? lp.height : referenceView.getMeasuredHeight();
					refH *= heightRatio;
					refH -= paddingHeight;
					
					// A cap only ever shrinks the space, and a non-positive cap, as from an
					// ancestor not yet measured, is ignored.
					if (refW > 0 && w > refW) {
						w = refW;
					}
					if (refH > 0 && h > refH) {
						h = refH;
					}
				}				
			}
		}
		
		final Drawable d = this.getDrawable();
		if (null != d) {
			// aspect ratio
			if (this.adjustWidth && this.adjustHeight) {
				double dW = d.getIntrinsicWidth();
				double dH = d.getIntrinsicHeight();
				if (dW > 0 && dH > 0) {
					// The smaller scale fits the drawable inside w by h: w 300, h 200 and a 100 by
					// 50 drawable give factor min(3, 4) = 3, so 300 by 150; adding 0.5 makes the
					// int cast round.
					double factor = Math.min(Math.abs(w / dW), Math.abs(h / dH));
					dW *= factor;
					dW += 0.5;
					dH *= factor;
					dH += 0.5;
				} else {
					// no intrinsic size: measure normally
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				super.onMeasure(MeasureSpec.makeMeasureSpec((int) dW + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) dH + paddingHeight, MeasureSpec.EXACTLY));
			} else if (this.adjustWidth) {
				// keep the width, derive the height
				final double dH = d.getIntrinsicHeight();
				final double dW = d.getIntrinsicWidth();
				if (dW > 0) {					
					// Height follows the width: w 300 and a 100 by 50 drawable give 150, while the
					// width keeps the incoming spec mode.
					final double adjustedHeight = dH * w / dW;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingWidth, widthSpecMode), MeasureSpec.makeMeasureSpec((int) (adjustedHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustHeight) {				
				// keep the height, derive the width
				final double dH = d.getIntrinsicHeight();
				if (dH > 0) {
					final double dW = d.getIntrinsicWidth();
					// Width follows the height: h 200 and a 100 by 50 drawable give 400 as
					// EXACTLY, while the height keeps its incoming spec mode.
					final double adjustedWidth = dW * h / dH;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (adjustedWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingHeight, heightSpecMode));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// no adjustment requested
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// no drawable: measure normally
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
