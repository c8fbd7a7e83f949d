/*
 * A text view that shows a bitmap as its bottom compound drawable, enlarged by a whole factor to
 * fill the available width. setGraphic records the bitmap's width and density and scales it once
 * against an estimated screen width. onMeasure then rescales it against the measured width before
 * measuring, and both rely on graphicWidth and graphicDensity.
 */
package com.lanroro.droid48reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A View to display text and a single Bitmap.
 *
 * This View does implement onMeasure() and tries to adjust the Bitmap size for better legibility.
 */
public class TextAndGraphicView extends TextView {

    /**
     * Both stay 0 until setGraphic runs; onMeasure only reaches scaleDrawable with a drawable once
     * setGraphic has set the bottom drawable.
     */
    private int graphicWidth = 0;
    private int graphicDensity = 0;

    public TextAndGraphicView(Context context) {
        super(context);
    }

    public TextAndGraphicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextAndGraphicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void scaleDrawable(int width, BitmapDrawable drawable)
    {
        if(drawable == null) return;

        // Without a usable width, the width is estimated as the display width minus the left and
        // right padding and margins of every ancestor view.
        if(width <= 0)
        {
            ViewParent parent = super.getParent();
            int padding = 0;
            while(parent != null)
            {
                if(parent instanceof View)
                {
                    View v = (View)parent;
                    padding += v.getPaddingLeft() + v.getPaddingRight();
                    if(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
                    {
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
                        padding += lp.leftMargin + lp.rightMargin;
                    }
                }
                parent = parent.getParent();
            }
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);

            width = metrics.widthPixels - padding;
        }

        final int maxScale = 6;

        // Enlarging uses whole factors up to 6, so each source pixel maps to a whole number of
        // screen pixels, while shrinking keeps the exact fraction: a 131-pixel graphic in 720
        // pixels gives 5.49, which is floored to 5.
        double scale = width * 1.0 / graphicWidth;

        if(scale > 1.0)
        {
            scale = Math.min(maxScale, Math.floor(scale));
        }

        // BitmapDrawable scales by target density over bitmap density, so scale 5 on a 160-density
        // bitmap gives a target of 800 and five times the size. Filtering is on only when this
        // shrinks the image, and the density never drops below 1.
        int effectiveDensity = (int)Math.round((scale * graphicDensity > 1.0) ? scale * graphicDensity : 1.0);

        drawable.setFilterBitmap(effectiveDensity < graphicDensity);
        drawable.setTargetDensity(effectiveDensity);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The cast below expects the bottom drawable to be null or a BitmapDrawable. A width spec
        // size of 0 makes scaleDrawable fall back to the screen estimate.
        Drawable[] drawables = super.getCompoundDrawables();

        // Get the available width
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // The bottom compound drawable is expected to be a BitmapDrawable.
        scaleDrawable(width, (BitmapDrawable)drawables[3]);

        // Setting the drawables again with intrinsic bounds applies the new target density to
        // their size before super.onMeasure measures them.
        super.setCompoundDrawablesWithIntrinsicBounds(drawables[0],drawables[1],drawables[2],drawables[3]);

        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }

    void setGraphic(Bitmap image)
    {
        graphicWidth = image.getWidth();
        graphicDensity = image.getDensity();

        // Bitmap without a density: assume the default density of 160
        if(graphicDensity == Bitmap.DENSITY_NONE) {
            graphicDensity = DisplayMetrics.DENSITY_DEFAULT;
        }

        BitmapDrawable bd = new BitmapDrawable(getResources(), image);

        // A width of 0 makes scaleDrawable use the screen estimate, so the first scale does not
        // depend on a measurement.
        scaleDrawable(0, bd);

        super.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bd);
    }
}
