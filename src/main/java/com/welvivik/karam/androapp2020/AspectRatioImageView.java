/*
 * Image view that sizes itself from its drawable's aspect ratio instead of using ImageView's
 * default measuring. The constructor reads the sizeFrom bits, an optional ancestor id and two
 * ratios from XML attributes into final fields. onMeasure then shrinks the available space to a
 * scaled size of that ancestor, if one is set, and derives the other dimension from the drawable's
 * intrinsic width and height. With neither sizeFrom bit set, no drawable or no usable intrinsic
 * size, measuring falls through to ImageView unchanged.
 */
package com.welvivik.karam.androapp2020;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Id of an ancestor whose size, scaled by the ratios, caps the space onMeasure uses;
     * View.NO_ID turns the cap off.
     */
    private final int referenceViewId;
    /**
     * Factors applied to the ancestor's width and height. When both are 1, which is the default,
     * the ancestor is not looked up at all.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Both flags true means the drawable must fit inside width and height; with only one true,
     * that side is given and the other follows the drawable.
     */
    private final boolean useWidth;
    private final boolean useHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // defStyle is passed as the default style attribute and 0 as the default style resource.
        // Every value is read before recycle below, which is what lets the fields be final.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle,0);
        // Bit 1: size from the width, bit 2: size from the height
        useWidth = (a.getInt(R.styleable.AspectRatioImageView_sizeFrom,0) & 1) == 1;
        useHeight = (a.getInt(R.styleable.AspectRatioImageView_sizeFrom,0) & 2) == 2;
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView,
                View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingSize;
        double w;
        double h;
        // w and h start as the spec sizes minus padding, so they measure the content box that the
        // drawable must fit.
        w = MeasureSpec.getSize(widthMeasureSpec);
        h = MeasureSpec.getSize(heightMeasureSpec);
        paddingSize = getPaddingLeft() + getPaddingRight();
        w = w - paddingSize;
        paddingSize = getPaddingTop() + getPaddingBottom();
        h = h - paddingSize;
        // Limit the available size to the scaled size of the referenced ancestor view
        if (this.referenceViewId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
            View referenceView = null;
            double referenceWidth = 0;
            double referenceHeight = 0;
            ViewParent p = this.getParent();
            // Walks up from the direct parent. The loop stops at the first parent that is not a
            // View, which ends the search with no match.
            while (p instanceof View) {
                View v = (View) p;
                if (v.getId() == referenceViewId) {
                    referenceView = v;
                    break;
                }
                p = v.getParent();
            }
            if (referenceView != null) {
                ViewGroup.LayoutParams params = referenceView.getLayoutParams();
                if (params != null) {
                    // Only a fixed layout size is positive; MATCH_PARENT and WRAP_CONTENT are
                    // negative, so the measured size is used instead. For example, a measured
                    // width of 600 with widthRatio 0.5 and 16 px of horizontal padding gives 284.
                    if (params.width > 0) {
                        referenceWidth = params.width * this.widthRatio;
                    } else {
                        referenceWidth = referenceView.getMeasuredWidth() * this.widthRatio;
                    }
                    paddingSize = getPaddingLeft() + getPaddingRight();
                    referenceWidth = referenceWidth - paddingSize;
                    if (params.height > 0) {
                        referenceHeight = params.height * this.heightRatio;
                    } else {
                        referenceHeight = referenceView.getMeasuredHeight() * this.heightRatio;
                    }
                    paddingSize = getPaddingTop() + getPaddingBottom();
                    referenceHeight = referenceHeight - paddingSize;
                    // The cap only ever shrinks w or h, and a reference size that is not positive,
                    // such as one from an ancestor measured as 0, is ignored. Continuing the
                    // example, w = 400 becomes 284, while w = 200 stays.
                    if (referenceWidth > 0 && w > referenceWidth) {
                        w = referenceWidth;
                    }
                    if (referenceHeight > 0 && h > referenceHeight) {
                        h = referenceHeight;
                    }
                }
            }
        }
        double intrinsicSizeRatio;
        int paddingHorizontal;
        int paddingVertical;
        paddingHorizontal = getPaddingLeft() + getPaddingRight();
        paddingVertical = getPaddingTop() + getPaddingBottom();

        double intrinsicWidth;
        double intrinsicHeight;

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (this.useWidth && this.useHeight) {
                intrinsicWidth = drawable.getIntrinsicWidth();
                intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller scale keeps the whole drawable inside w by h. For example, w = h
                    // = 300 with a 200x100 drawable gives min(1.5, 3) = 1.5, so 300x150 plus
                    // padding, both EXACTLY. Math.abs keeps the scale non-negative when padding
                    // exceeds the spec size.
                    intrinsicSizeRatio = Math.min(Math.abs(w / intrinsicWidth), Math.abs(h / intrinsicHeight));
                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel.
                    widthSize = paddingHorizontal + (int) (intrinsicWidth * intrinsicSizeRatio + 0.5);
                    heightSize = paddingVertical + (int) (intrinsicHeight * intrinsicSizeRatio + 0.5);
                    super.onMeasure (MeasureSpec.makeMeasureSpec (widthSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec (heightSize, MeasureSpec.EXACTLY));
                } else {
                    // A drawable without an intrinsic size reports a value that is not positive,
                    // so ImageView's own measuring is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.useWidth) {
                // The width spec's mode is kept with w as its size, and the height follows the
                // ratio. For example, w = 268 with a 200x100 drawable gives 134 plus vertical padding.
                intrinsicWidth = drawable.getIntrinsicWidth();

                if (intrinsicWidth > 0) {
                    intrinsicHeight = w * drawable.getIntrinsicHeight();
                    intrinsicHeight = intrinsicHeight / intrinsicWidth;
                    heightSize = paddingVertical + (int) (0.5 + intrinsicHeight);
                    super.onMeasure (MeasureSpec.makeMeasureSpec (paddingHorizontal + (int) (0.5 + w), widthSpecMode),
                            MeasureSpec.makeMeasureSpec (heightSize, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (this.useHeight) {
                // The height spec's mode is kept with h as its size, and the width follows the ratio.
                intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicHeight > 0) {
                    // For example, h = 150 with a 200x100 drawable gives a width of 300 plus
                    // horizontal padding.
                    intrinsicWidth = h * drawable.getIntrinsicWidth();
                    intrinsicWidth = intrinsicWidth / intrinsicHeight;
                    widthSize = paddingHorizontal + (int) (0.5 + intrinsicWidth);
                    super.onMeasure (MeasureSpec.makeMeasureSpec (widthSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec (paddingVertical + (int) (0.5 + h), heightSpecMode));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else {
                // Neither sizeFrom bit set: ImageView measures from the original specs, so w and h
                // have no effect here.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
