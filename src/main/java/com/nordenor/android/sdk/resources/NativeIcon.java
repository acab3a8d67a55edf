/*
 * Builds the media view's icon drawables: each constant pairs a Shape with an ARGB colour, and
 * getDrawable turns that pair into a fresh ShapeDrawable.
 */
package com.nordenor.android.sdk.resources;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

import com.nordenor.android.sdk.util.DensityUtil;

/**
 * The media view's icons. Placeholders: each is a plain solid shape, told apart by its colour
 * (play a green circle, muted a grey square, unmuted a white square); no real art is drawn.
 */
public enum NativeIcon {
    NATIVE_PLAY(new OvalShape(), 0xFF2E7D32),
    NATIVE_MUTED(new RectShape(), 0xFF9E9E9E),
    NATIVE_UNMUTED(new RectShape(), 0xFFFFFFFF);

    private final Shape shape;
    private final int color;

    NativeIcon(Shape shape, int color) {
        this.shape = shape;
        this.color = color;
    }

    /**
     * A new drawable, 24 dp square.
     */
    public Drawable getDrawable(Context context) {
        // A new drawable on every call, with its own Paint. All drawables of one constant share
        // the same Shape instance.
        ShapeDrawable drawable = new ShapeDrawable(shape);
        drawable.getPaint().setColor(color);
        // Setting both intrinsic sides gives the ShapeDrawable a size; without them it reports
        // none, and an ImageView could not wrap it.
        int size = DensityUtil.dipToPixelsRounded(24, context);
        drawable.setIntrinsicWidth(size);
        drawable.setIntrinsicHeight(size);
        return drawable;
    }
}
