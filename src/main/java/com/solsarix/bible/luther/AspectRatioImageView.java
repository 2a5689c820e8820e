/*
 * Sizes an image view from its drawable's intrinsic aspect ratio while it is measured. The
 * constructor reads layout attributes once to choose which side is derived (width, height or
 * both). Those attributes can also cap the usable space at a fraction of a named ancestor's size.
 * onMeasure takes the usable width and height after padding and shrinks them to that ancestor
 * fraction when the ancestor is found. It then passes EXACTLY specs built from the drawable's
 * proportions to ImageView's own measuring.
 */
package com.solsarix.bible.luther;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean widthAdjust;
	private final boolean heightAdjust;
	/**
	 * Id of the ancestor whose size limits this view; -1 when the relativeTo attribute is absent,
	 * which turns the ancestor limit off.
	 */
	private final int relativeToId;

	/**
	 * Fractions of the ancestor's width and height used as the limit, both 1.0 by default; the
	 * limit is applied only when at least one of them differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit mask: bit 1 sets widthAdjust, bit 2 sets heightAdjust, and the
		// value 3 sets both.
		widthAdjust = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;		
		heightAdjust = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2)	== 2;
		relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The typed array is returned to the framework only after every attribute has been read
		// into the final fields.
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingX = getPaddingLeft() + getPaddingRight();
		final int paddingY = getPaddingTop() + getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

		// Limit the available size to a fraction of the ancestor with the given id
		if (relativeToId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			double parentWidth, parentHeight;

			View relativeToView = null;

			// Walks up the parent chain until a parent is not a View and stops at the first
			// ancestor whose id matches; if none matches, maxWidth and maxHeight keep their
			// spec-based values.
			for (	ViewParent p = getParent();
					p instanceof View;
					p = ((View)p).getParent()) {
				if (((View)p).getId() == relativeToId) {
					relativeToView = (View)p;
					ViewGroup.LayoutParams vlp = relativeToView.getLayoutParams();
					if (vlp != null) {
						// A positive layout width wins over the measured width because
						// MATCH_PARENT and WRAP_CONTENT are negative. Example: ancestor 1000 px
						// wide, widthRatio 0.5 and padding 20 give a limit of 480.
						parentWidth = vlp.width > 0 ? vlp.width : relativeToView.getMeasuredWidth();
						parentWidth = (parentWidth * widthRatio) - paddingX;

						parentHeight = vlp.height > 0 ? vlp.height : relativeToView.getMeasuredHeight();
						parentHeight = (parentHeight * heightRatio) - paddingY;

						// The ancestor limit can only shrink the usable space, and it is ignored
						// when it comes out zero or negative.
						if (parentWidth > 0 && maxWidth > parentWidth) {
							maxWidth = parentWidth;
						}
						if (parentHeight > 0 && maxHeight > parentHeight) {
							maxHeight = parentHeight;
						}
					}
					break;
				}
			}
		}

		final Drawable d = getDrawable();
		if (d != null) {
			if (widthAdjust && heightAdjust) {
				double width = d.getIntrinsicWidth();
				double height = d.getIntrinsicHeight();
				if (width > 0 && height > 0) {
					// Each side's scale factor is usable size over intrinsic size; an UNSPECIFIED
					// side has no limit, so it gets the largest double and the other side decides.
					final double wr = widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : maxWidth / width;
					final double hr = heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : maxHeight / height;
					// The smaller factor keeps the image inside both limits. Example: a 200x100
					// drawable in 400x400 usable space gives factors 2 and 4, so 2 is used and the
					// content becomes 400x200. When both sides are UNSPECIFIED the intrinsic size
					// is kept.
					final double ar = (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED)
							? 1.0 : Math.min(Math.abs(wr), Math.abs(hr));
					width *= ar;
					height *= ar;
					// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
					// added back so the spec covers the whole view.
					final int newWidth = (int) (width + 0.5) + paddingX; 
					final int newHeight = (int) (height + 0.5) + paddingY;
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				} else {
					// Drawables that report no intrinsic size (-1) cannot give a ratio, so
					// ImageView measures with the incoming specs.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthAdjust) {
				final double width = d.getIntrinsicWidth();
				if (width > 0) {
					final double height = d.getIntrinsicHeight();
					// Only the height is derived here. Example: usable width 300 and a 600x400
					// drawable give a height of 200, plus vertical padding, as an EXACTLY spec,
					// while the width spec passes through unchanged.
					final double newHeight = (maxWidth * height / width);
					final int newSpec = MeasureSpec.makeMeasureSpec((int)(0.5 + newHeight) + paddingY, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, newSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightAdjust) {
				final double height = d.getIntrinsicHeight();
				if (height > 0) {
					final double width = d.getIntrinsicWidth();
					// Mirror of the width case: the width is the usable height times the
					// drawable's width over height, plus horizontal padding.
					final double newWidth = (maxHeight * width / height);
					final int newSpec = MeasureSpec.makeMeasureSpec((int)(0.5 + newWidth) + paddingX, MeasureSpec.EXACTLY);
					super.onMeasure(newSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
