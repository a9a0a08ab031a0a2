package com.mivorio.dev698216.app750107;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Always contrains the size of the view to preserve the aspect ratio of the
 * wrapped image based on its given width and height.
 * 
 */
public class AspectRatioImageView extends ImageView {
    // whether to scale view by width (no limit to width scaling) if maintaining
    // the image's aspect ratio
    private final boolean scaleByWidth;

    // whether to scale view by height (no limit to height scaling) if
    // maintaining the image's aspect ratio
    private final boolean scaleByHeight;

    // the ID of the parent control whose size will be used as a reference size obtained via getMeasuredWidth or
    // getMeasuredHeight
    private final int targetViewId;

    // used to scale the detected width of the parent
    private final double widthRatio;

    // used to scale the detected height of the parent
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attribute indices are positional: 0 holds the flags, 1 the height ratio, 2 the target view
     * ID and 3 the width ratio. Both ratios default to 1.0, and at 1.0 the ancestor lookup below
     * is skipped.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, AppStyleables.Styleable.AspectRatioImageView, defStyle, 0);
        // attribute 0 holds the scaling flags: 1 = by width, 2 = by height
        scaleByWidth = ((styledAttrs.getInt(0, 0) & 1) == 1);
        scaleByHeight = ((styledAttrs.getInt(0, 0) & 2) == 2);
        targetViewId = styledAttrs.getResourceId(2, View.NO_ID);
        widthRatio = styledAttrs.getFloat(3, 1.0f);
        heightRatio = styledAttrs.getFloat(1, 1.0f);
        // All reads must come before recycle; the TypedArray cannot be used after it.
        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        double width = 0;
        double height = 0;
        final int totalHorzPadding = getPaddingLeft() + getPaddingRight();
        final int totalVertPadding = getPaddingTop() + getPaddingBottom();
        // These are content sizes with padding removed. They can be zero or negative when the spec
        // size is 0 or smaller than the padding.
        width = MeasureSpec.getSize(widthMeasureSpec) - totalHorzPadding;
        height = MeasureSpec.getSize(heightMeasureSpec) - totalVertPadding;
        if ((targetViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // must have a valid view id and some ratio other than the defaults
            View tgtView;
            // Only ancestors are searched, and the search stops at the first match. If no ancestor
            // has the ID, the spec sizes are used unchanged.
            ViewParent ancestor = getParent();
            while (ancestor instanceof View) {
                tgtView = (View) ancestor;
                if (tgtView.getId() == targetViewId) {
                    // found the view to borrow measurements from
                    final ViewGroup.LayoutParams layoutParams = tgtView.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed layout size wins over the measured size. Example: layout width
                        // 400, ratio 0.5 and 20 px of padding give a cap of 180. If the target has
                        // not been measured yet, the cap is 0 or less and is ignored.
                        double maxWidth = ((layoutParams.width > 0) ? layoutParams.width : tgtView.getMeasuredWidth())
                                * widthRatio;
                        maxWidth -= totalHorzPadding;
                        double maxHeight = ((layoutParams.height > 0) ? layoutParams.height : tgtView
                                .getMeasuredHeight()) * heightRatio;
                        maxHeight -= totalVertPadding;
                        // The caps can only shrink the available size, never grow it.
                        if ((maxWidth > 0) && (width > maxWidth)) {
                            width = maxWidth;
                        }
                        if ((maxHeight > 0) && (height > maxHeight)) {
                            height = maxHeight;
                        }
                    }
                    break;
                }
                ancestor = ancestor.getParent();
            }
        }
        final Drawable imageDrawable = getDrawable();
        if (imageDrawable != null) {
            final int measureSpecWidth, measureSpecHeight;
            if (scaleByWidth && scaleByHeight) {
                // can grow/shrink on either axis
                final double maxWidth = width;
                final double maxHeight = height;
                final double iWidth = imageDrawable.getIntrinsicWidth();
                final double iHeight = imageDrawable.getIntrinsicHeight();
                if ((iWidth > 0) && (iHeight > 0)) {
                    // can determine 'fit' scale for target view
                    final double widthScale = Math.abs(maxWidth / iWidth);
                    final double heightScale = Math.abs(maxHeight / iHeight);
                    final double scale = Math.min(widthScale, heightScale);
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    final int scaledWidth = (int) (iWidth * scale + 0.5);
                    final int scaledHeight = (int) (iHeight * scale + 0.5);
                    // Padding is added back because measure specs include it. EXACTLY forces
                    // ImageView to take this size.
                    measureSpecWidth = MeasureSpec.makeMeasureSpec(scaledWidth + totalHorzPadding, MeasureSpec.EXACTLY);
                    measureSpecHeight = MeasureSpec.makeMeasureSpec(scaledHeight + totalVertPadding,
                            MeasureSpec.EXACTLY);
                    super.onMeasure(measureSpecWidth, measureSpecHeight);
                } else {
                    // use original measure specs
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (scaleByWidth) {
                // vertical (height) will scale as necessary
                final double iWidth = imageDrawable.getIntrinsicWidth();
                if ((iWidth > 0)) {
                    // Height follows width at the image's ratio. Example: width 300 and a 100x50
                    // image give 150. The width spec is passed through unchanged.
                    final int scaledHeight = (int) (0.5 + (width * imageDrawable.getIntrinsicHeight() / iWidth));
                    measureSpecWidth = widthMeasureSpec;
                    measureSpecHeight = MeasureSpec.makeMeasureSpec(scaledHeight + totalVertPadding,
                            MeasureSpec.EXACTLY);
                    super.onMeasure(measureSpecWidth, measureSpecHeight);
                } else {
                    // use original specs
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (scaleByHeight) {
                // horizontal (width) will scale as necessary
                final double iHeight = imageDrawable.getIntrinsicHeight();
                if ((iHeight > 0)) {
                    // Width follows height at the image's ratio. Example: height 200 and a 100x50
                    // image give 400.
                    final int scaledWidth = (int) (0.5 + (height * imageDrawable.getIntrinsicWidth() / iHeight));
                    measureSpecWidth = MeasureSpec.makeMeasureSpec(scaledWidth + totalHorzPadding, MeasureSpec.EXACTLY);
                    measureSpecHeight = heightMeasureSpec;
                    super.onMeasure(measureSpecWidth, measureSpecHeight);
                } else {
                    // use original specs
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // no on-size scaling enabled, let the ImageView handle this
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // no image, use default behavior
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
