/*
 * Builds its whole view tree once in the constructor and afterwards only changes visibility,
 * images, sizes, progress and listeners as the caller asks. The order of addView calls sets the
 * drawing order, so later children draw over earlier ones. The current mode and whether a cached
 * frame is set are the shared state: setMode and setCachedVideoFrame both end by recomputing the
 * frame's visibility from the two together. No listener is wired here; the controller attaches
 * them to the texture and each control.
 */
package com.nordenor.android.sdk.nativeads;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordenor.android.sdk.util.DensityUtil;

/**
 * Full-screen view of a native video ad, driven by NativeFullScreenVideoController. On black, the
 * video's TextureView with the cached frame over it, then the loading spinner and the play control
 * in the centre, the close control at the top right, the call to action at the bottom right and
 * the progress bar along the bottom. Each control carries a content description naming what it
 * does.
 */
public class AdClientNativeFullScreenVideoView extends RelativeLayout {

    /**
     * Player states the controller reports; each maps to a fixed set of visible overlays in
     * setMode.
     */
    enum Mode {
        LOADING, PLAYING, PAUSED, FINISHED
    }

    private final TextureView textureView;
    private final ImageView cachedFrameView;
    private final ProgressBar loadingSpinner;
    private final ImageView playControl;
    private final ImageView closeControl;
    private final TextView ctaView;
    private final ProgressBar progressBar;

    /**
     * Null until setMode is first called; a null mode counts as not PLAYING, so a frame set before
     * any mode shows at once.
     */
    private Mode mode;

    public AdClientNativeFullScreenVideoView(@NonNull Context context) {
        super(context);
        // Sizes are in dp, rounded to pixels so the controls keep their physical size across
        // densities; e.g. 10 dp at density 2.0 is 20 px.
        final int edgeMargin = DensityUtil.dipToPixelsRounded(10.0F, context);
        final int iconSize = DensityUtil.dipToPixelsRounded(40.0F, context);
        final int playSize = DensityUtil.dipToPixelsRounded(60.0F, context);
        setBackgroundColor(Color.BLACK);

        textureView = new TextureView(context);
        // Centred, so that when setOrientation shrinks its height to a 16:9 band in portrait, the
        // band sits in the vertical middle.
        addView(textureView, centered(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Over the texture, which shows nothing while the player has no surface.
        cachedFrameView = new ImageView(context);
        cachedFrameView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cachedFrameView.setVisibility(GONE);
        addView(cachedFrameView, centered(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        loadingSpinner = new ProgressBar(context);
        loadingSpinner.setIndeterminate(true);
        loadingSpinner.setContentDescription("Loading");
        addView(loadingSpinner, centered(iconSize, iconSize));

        playControl = new ImageView(context);
        playControl.setClickable(true);
        // No image until setMode picks play or replay; before the first setMode call both the
        // spinner and this empty control are visible.
        addView(playControl, centered(playSize, playSize));

        LayoutParams closeParams = new LayoutParams(iconSize, iconSize);
        closeParams.addRule(ALIGN_PARENT_TOP);
        closeParams.addRule(ALIGN_PARENT_RIGHT);
        closeParams.topMargin = edgeMargin;
        closeParams.rightMargin = edgeMargin;
        closeControl = new ImageView(context);
        closeControl.setClickable(true);
        closeControl.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeControl.setContentDescription("Close");
        addView(closeControl, closeParams);

        // Above the progress bar, which takes the bottom edge.
        LayoutParams ctaParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ctaParams.addRule(ALIGN_PARENT_BOTTOM);
        ctaParams.addRule(ALIGN_PARENT_RIGHT);
        // With 10 dp margins this sits 20 dp from the bottom edge.
        ctaParams.bottomMargin = 2 * edgeMargin;
        ctaParams.rightMargin = edgeMargin;
        ctaView = new TextView(context);
        ctaView.setClickable(true);
        ctaView.setPadding(edgeMargin, edgeMargin, edgeMargin, edgeMargin);
        ctaView.setTextColor(Color.WHITE);
        ctaView.setTypeface(null, Typeface.BOLD);
        ctaView.setLines(1);
        // Half-transparent black (alpha 0x80) keeps the white text readable over the video.
        ctaView.setBackgroundColor(0x80000000);
        addView(ctaView, ctaParams);

        LayoutParams progressParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        progressParams.addRule(ALIGN_PARENT_BOTTOM);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setContentDescription("Progress");
        addView(progressBar, progressParams);

        // Runs last because setOrientation reads the layout params that addView gave the texture
        // and frame views.
        setOrientation(context.getResources().getConfiguration().orientation);
    }

    private static LayoutParams centered(int width, int height) {
        LayoutParams params = new LayoutParams(width, height);
        params.addRule(CENTER_IN_PARENT);
        return params;
    }

    /**
     * LOADING shows the spinner; PAUSED and FINISHED show the play control as what a tap does:
     * play when PAUSED, replay when FINISHED. Progress shows while PLAYING or PAUSED, the cached
     * frame, if any, in every mode but PLAYING.
     */
    void setMode(@NonNull Mode mode) {
        this.mode = mode;
        loadingSpinner.setVisibility(mode == Mode.LOADING ? VISIBLE : GONE);
        // The image changes only for PAUSED and FINISHED, so the control keeps its last image
        // while hidden.
        playControl.setVisibility(mode == Mode.PAUSED || mode == Mode.FINISHED ? VISIBLE : GONE);
        if (mode == Mode.PAUSED) {
            playControl.setImageResource(android.R.drawable.ic_media_play);
            playControl.setContentDescription("Play");
        } else if (mode == Mode.FINISHED) {
            playControl.setImageResource(android.R.drawable.ic_menu_rotate);
            playControl.setContentDescription("Replay");
        }
        progressBar.setVisibility(mode == Mode.PLAYING || mode == Mode.PAUSED ? VISIBLE : INVISIBLE);
        updateCachedFrameVisibility();
    }

    private void updateCachedFrameVisibility() {
        // Both conditions are needed: the frame hides while PLAYING, and with no drawable there is
        // nothing to cover the texture with.
        cachedFrameView.setVisibility(mode != Mode.PLAYING && cachedFrameView.getDrawable() != null ? VISIBLE : GONE);
    }

    /**
     * Portrait gives the video a 16:9 band across the screen's width; landscape lets it fill the
     * screen. Takes Configuration's ORIENTATION_ values.
     */
    void setOrientation(int orientation) {
        // E.g. a 1080 px wide portrait screen gives 1080 * 9 / 16 = 607 px, integer division
        // dropping the .5; any other value, ORIENTATION_UNDEFINED included, counts as landscape.
        int height = orientation == Configuration.ORIENTATION_PORTRAIT
                ? getResources().getDisplayMetrics().widthPixels * 9 / 16 : LayoutParams.MATCH_PARENT;
        for (View view : new View[]{textureView, cachedFrameView}) {
            view.getLayoutParams().height = height;
            // Passing the params back is what requests a new layout; changing the height alone
            // would not.
            view.setLayoutParams(view.getLayoutParams());
        }
    }

    /**
     * Times in ms; the bar runs from 0 to the duration.
     */
    void updateProgress(long position, long duration) {
        // The max is set first so the position is not clamped to an older, smaller max.
        progressBar.setMax((int) duration);
        progressBar.setProgress((int) position);
    }

    /**
     * Before a play starts again: the progress goes back to 0 and the cached frame is dropped.
     */
    void reset() {
        progressBar.setProgress(0);
        // Dropping the frame also reruns the visibility check, which hides the frame view.
        setCachedVideoFrame(null);
    }

    /**
     * A still of the video, shown over the texture while not PLAYING. Null removes it.
     */
    void setCachedVideoFrame(@Nullable Drawable frame) {
        cachedFrameView.setImageDrawable(frame);
        updateCachedFrameVisibility();
    }

    @NonNull
    TextureView getTextureView() {
        return textureView;
    }

    void setSurfaceTextureListener(@Nullable TextureView.SurfaceTextureListener listener) {
        textureView.setSurfaceTextureListener(listener);
    }

    void setPlayControlClickListener(@Nullable View.OnClickListener listener) {
        playControl.setOnClickListener(listener);
    }

    void setCloseControlListener(@Nullable View.OnClickListener listener) {
        closeControl.setOnClickListener(listener);
    }

    void setCtaText(String ctaText) {
        ctaView.setText(ctaText);
    }

    void setCtaClickListener(@Nullable View.OnClickListener listener) {
        ctaView.setOnClickListener(listener);
    }
}
