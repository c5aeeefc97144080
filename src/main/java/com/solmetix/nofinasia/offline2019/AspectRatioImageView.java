/*
 * An ImageView that sizes itself during measurement so its drawable keeps its own proportions. The
 * adjust attribute is a bit set: bit 1 keeps the incoming width and computes the height, bit 2
 * keeps the incoming height and computes the width, and both bits scale the drawable to fit inside
 * both. A reference view, which must be an ancestor, can cap the space available, at its size
 * times the ratio attributes. With no drawable, no bits set, or a non-positive intrinsic size,
 * measuring falls back to ImageView's own logic.
 */
package com.solmetix.nofinasia.offline2019;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final double widthRatio;
    private final double heightRatio;

    private final boolean widthDriven;
    private final boolean heightDriven;

    private final int referenceViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        final int mode = ta.getInt(R.styleable.AspectRatioImageView_adjust, 0);

        // With adjust 3 both flags are set; with 0 neither is set, so onMeasure always defers to
        // ImageView.
        this.widthDriven = (mode & 1) == 1;                //width provided
        this.heightDriven = (mode & 2) == 2;               //height provided

        // View.NO_ID means no reference view, and the ancestor search below is skipped.
        this.referenceViewId = ta.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID); //view id of a reference view

        // Both ratios default to 1, and in that case onMeasure skips the reference view search
        // entirely, even when a reference id is given.
        this.widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f); //reference view to width ratio
        this.heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f); //reference view to height ratio

        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        final int paddingVertical = getPaddingTop() + getPaddingBottom();

        // The space for the drawable excludes padding, and the computed sizes add that padding
        // back; a reference view can later only lower these bounds.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

        //If a reference view and a ratio are set then walk up the display tree until we find
        //  the reference view and cap the available size by it.  If none then the
        //  measured size is used as is.
        if (referenceViewId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)){
            // wr and hr are the reference-derived limits for the content; mw and mh hold the
            // bounds before capping.
            double wr;
            double hr;
            double mw;
            double mh;

            // Only ancestors are searched, up to the window's root, so the reference view must
            // enclose this view.
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()){
                final View view = (View)parent;
                if (view.getId() == referenceViewId){
                    final ViewGroup.LayoutParams lp = view.getLayoutParams();

                    if (lp != null){
                        // A fixed layout size takes precedence over the ancestor's last measured
                        // size. For example, lp.width 400, widthRatio 0.5 and 20 px of horizontal
                        // padding give wr = 400 * 0.5 - 20 = 180. MATCH_PARENT and WRAP_CONTENT
                        // are not positive, so the measured width is used instead.
                        wr = (lp.width > 0) ? (lp.width * widthRatio) - paddingHorizontal : (view.getMeasuredWidth() * widthRatio) - paddingHorizontal;
                        hr = (lp.height > 0) ? (lp.height * heightRatio) - paddingVertical  : (view.getMeasuredHeight() * heightRatio) - paddingVertical;

                        mw = maxWidth;
                        mh = maxHeight;

                        // The cap only shrinks the bound, and a limit of zero or less is ignored,
                        // so a small reference view never collapses the content to nothing.
                        if (wr > 0 && mw > wr)
                            maxWidth = wr;

                        if (hr > 0 && mh > hr)
                            maxHeight = hr;
                    }

                    // The search ends at the first ancestor with the id, even when its layout
                    // params are null.
                    break;
                }
            }
        }

        final Drawable d = getDrawable();

        //validate the inputs
        if (d == null)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        else if (widthDriven && heightDriven){
            final double w = d.getIntrinsicWidth();
            final double h = d.getIntrinsicHeight();

            if (w <= 0 || h <= 0)
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            else {
                // Takes the smaller scale so both dimensions fit. For example, bounds of 300x300
                // and a 600x400 drawable give min(0.5, 0.75) = 0.5, so the content is 300x200
                // before padding.
                final double ratio = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));

                // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
                // values, so 200.5 becomes 200 and 200.6 becomes 201.
                final int newWidth = (int)(w * ratio + 0.5) + paddingHorizontal;
                final int newHeight = (int)(h * ratio + 0.5) + paddingVertical;

                // EXACTLY specs make ImageView take these sizes rather than re-deriving them from
                // the parent's constraints.
                super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
            }
        } else if (widthDriven) {
            final double w = d.getIntrinsicWidth();

            if (w <= 0)
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            else {
                final double h = d.getIntrinsicHeight();
                // The height follows the width bound. For example, maxWidth 300 with a 600x400
                // drawable gives 300 * 400 / 600 + 0.5 = 200.5, so the height is 200 plus vertical
                // padding. Only the height spec is replaced; the width spec passes through
                // unchanged.
                final double ratio = maxWidth * h / w + 0.5;

                final int newHeight = (int)ratio + paddingVertical;

                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
            }
        } else if (heightDriven) {
            final double h = d.getIntrinsicHeight();

            if (h <= 0)
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            else {
                final double w = d.getIntrinsicWidth();
                // This mirrors the width-driven case. For example, maxHeight 200 with a 600x400
                // drawable gives 200 * 600 / 400 + 0.5 = 300.5, so the width is 300 plus
                // horizontal padding.
                final double ratio = maxHeight * w / h + 0.5;

                final int newWidth = (int) ratio + paddingHorizontal;

                super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
