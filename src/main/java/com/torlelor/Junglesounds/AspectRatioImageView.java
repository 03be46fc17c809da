/*
 * An ImageView that sizes itself from its drawable's intrinsic proportions, and can be capped by a
 * chosen ancestor's size times a ratio. The constructor reads the mode bits, the ancestor id and
 * the ratios from XML attributes. onMeasure takes the offered size minus padding, shrinks it to
 * the ancestor cap, then hands EXACTLY specs to ImageView so the drawable keeps its proportions.
 * With mode 0, no drawable, or a non-positive intrinsic size, measuring is left to ImageView.
 */
package com.torlelor.Junglesounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Multipliers on the ancestor's size, both defaulting to 1; when both are 1 the ancestor walk
	 * is skipped even if an id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * Mode 3 sets both flags and fits the drawable inside both limits; a single flag derives only
	 * the other side from the offered one.
	 */
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int parentId;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray typedArray;
		typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// bit 1 = width ratio, bit 2 = height ratio
		final int use = typedArray.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0);
		this.useWidthRatio = (use & 0x1) == 0x1;
		this.useHeightRatio = (use & 0x2) == 0x2;

		// NO_ID means no ancestor; onMeasure then skips the ancestor cap.
		this.parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ancestorId, View.NO_ID);

		this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_ancestorWidthRatio, 1);
		this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_ancestorHeightRatio, 1);

		// Every attribute is read into a final field before the TypedArray goes back to the pool,
		// so nothing may read it after this call.
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int wMode = MeasureSpec.getMode(widthMeasureSpec);
		final int hMode = MeasureSpec.getMode(heightMeasureSpec);
		final int wSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hSize = MeasureSpec.getSize(heightMeasureSpec);
		final int padX, padY;
		double maxWidth = 0;
		double maxHeight = 0;

		padX = getPaddingLeft() + getPaddingRight();
		padY = getPaddingTop() + getPaddingBottom();

		// In UNSPECIFIED mode this size sets no real limit, which the scale choice below allows
		// for.
		maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padX;
		maxHeight = MeasureSpec.getSize(heightMeasureSpec) - padY;

		// Walks up the parents, and only the first ancestor whose id matches is used. The walk stops
		// at the first parent that is no View (an attached root's parent is the ViewRootImpl).
		if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			View parentView = getParent() instanceof View ? (View) getParent() : null;

			while (parentView != null) {
				if (parentView.getId() == parentId) {
					final ViewGroup.LayoutParams lp;
					
					lp = parentView.getLayoutParams();

					if (lp != null) {
						double parentMaxWidth = 0;
						double parentMaxHeight = 0;

						// MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed layout size
						// is used directly; otherwise the ancestor's last measured size is used,
						// which is 0 before its first measure pass. Example: lp.width 400,
						// widthRatio 0.5, padX 20 gives a cap of 180.
						if (lp.width > 0) {
							parentMaxWidth = lp.width * widthRatio - padX;
						} else {
							parentMaxWidth = parentView.getMeasuredWidth() * widthRatio - padX;
						}

						if (lp.height > 0) {
							parentMaxHeight = lp.height * heightRatio - padY;
						} else {
							parentMaxHeight = parentView.getMeasuredHeight() * heightRatio - padY;
						}
						
						// A non-positive cap is ignored, and a cap only ever shrinks the limit,
						// never grows it.
						if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
							maxWidth = parentMaxWidth;
						}
						
						if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
							maxHeight = parentMaxHeight;
						}
					}
					
					break;
				}
				
				parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
			}
		}

		final Drawable d = getDrawable();

		if (d != null) {
			if (useWidthRatio && useHeightRatio) {
				final double iW = d.getIntrinsicWidth(); 
				final double iH = d.getIntrinsicHeight();
				
				if (iW > 0 && iH > 0) {
					// Picks the scale that fits both limits. Example: a 200x100 image in 300x300
					// gives min(1.5, 3) = 1.5, so the result is 300x150 plus padding.
					// An UNSPECIFIED side (a scrolling parent) sets no limit, so the other side alone
					// decides.
					final double scale = (hMode == MeasureSpec.UNSPECIFIED) ? Math.abs(maxWidth / iW)
							: (wMode == MeasureSpec.UNSPECIFIED) ? Math.abs(maxHeight / iH)
							: Math.min(Math.abs(maxWidth / iW), Math.abs(maxHeight / iH));
					final int scaledWidth = (int) (iW * scale + 0.5);
					final int scaledHeight = (int) (iH * scale + 0.5);

					super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + padX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scaledHeight + padY, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidthRatio) {
				final double iW = d.getIntrinsicWidth(); 
				
				if (iW > 0) {
					final double iH = d.getIntrinsicHeight();
					// Example: maxWidth 300 with a 200x100 image gives scaledHeight = 150.
					final int scaledHeight = (int) (maxWidth * iH / iW + 0.5);

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledHeight + padY, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeightRatio) {
				final double iH = d.getIntrinsicHeight(); 
				
				if (iH > 0) {
					final double iW = d.getIntrinsicWidth();
					// Example: maxHeight 100 with a 200x100 image gives scaledWidth = 200.
					final int scaledWidth = (int) (maxHeight * iW / iH + 0.5);

					super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + padX, MeasureSpec.EXACTLY), heightMeasureSpec);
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
