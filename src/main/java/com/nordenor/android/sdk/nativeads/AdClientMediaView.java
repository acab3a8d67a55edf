/*
 * Shows a native ad's media as a 16:9 frame that switches between a static image, a video with
 * playback controls, and a view supplied by another ad network. The constructor stacks three
 * full-size layers in this FrameLayout, drawn in this order: the main image, an overlay holding
 * the optional video texture and the controls, and a hidden container for the third-party view.
 * setMode records a DisplayMode and, only when it changes, applyDisplayMode shows or hides each
 * layer and control. The click, mute, progress and video-texture methods let the caller drive
 * playback and react to taps. Call setVisibileForInteraction before setMode, because the play
 * button's visibility is read only while a mode is applied.
 */
package com.nordenor.android.sdk.nativeads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordenor.android.sdk.Configuration;
import com.nordenor.android.sdk.resources.NativeIcon;
import com.nordenor.android.sdk.util.AdClientLog;
import com.nordenor.android.sdk.util.DensityUtil;
import com.nordenor.android.sdk.util.Util;
import com.nordenor.android.sdk.view.custom.CircularProgressBar;

public class AdClientMediaView extends FrameLayout {

    /**
     * Each value maps to a fixed set of visible layers in applyDisplayMode; NETWORK is the only
     * one that shows the third-party container.
     */
    enum DisplayMode {
        IMAGE, NETWORK, PLAYING, LOADING, BUFFERING, PAUSED, FINISHED
    }

    enum MuteState {
        MUTED, UNMUTED
    }

    /**
     * Call-to-action background: a half-transparent black rounded rectangle with a 6dp white
     * outline painted over the same bounds, both with a 5dp corner radius.
     */
    private static class CallToActionBackgroundDrawable extends Drawable {

        /**
         * Reused on each draw, so drawing allocates nothing.
         */
        private RectF bounds = new RectF();
        final int radius;

        @NonNull
        private final Paint fillPaint;
        private final Paint strokePaint;

        CallToActionBackgroundDrawable(Context context) {
            radius = DensityUtil.dipToPixelsRounded(5.0F, context);
            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.BLACK);
            fillPaint.setAlpha(128);
            fillPaint.setAntiAlias(true);
            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(DensityUtil.dipToPixels(6.0F, context));
            strokePaint.setColor(Color.WHITE);
            strokePaint.setAntiAlias(true);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            bounds.set(getBounds());
            canvas.drawRoundRect(bounds, radius, radius, fillPaint);
            canvas.drawRoundRect(bounds, radius, radius, strokePaint);
        }

        /**
         * Alpha and color filters are ignored, so the drawable always paints with the fixed colors
         * set in the constructor.
         */
        @Override
        public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // Reports no known opacity, since the fill is translucent.
            return PixelFormat.UNKNOWN;
        }
    }


    /**
     * Half-transparent black rounded rectangle with a 5dp corner radius, placed behind the loading
     * spinner and the mute control.
     */
    private static class RoundedBackgroundDrawable extends Drawable {

        @NonNull
        private final RectF bounds;

        @NonNull
        private final Paint paint;

        final int radius;

        RoundedBackgroundDrawable(@NonNull final Context context) {
            this(context, new RectF(), new Paint());
        }

        /**
         * The given Paint is changed in place and the RectF is overwritten on every draw, so both
         * objects belong to the drawable afterwards.
         */
        RoundedBackgroundDrawable(@NonNull Context context, @NonNull RectF rectF, @NonNull Paint paint) {
            this.bounds = rectF;
            this.paint = paint;

            this.paint.setColor(Color.BLACK);
            this.paint.setAlpha(128);
            this.paint.setAntiAlias(true);
            radius = DensityUtil.dipToPixelsRounded(5.0F, context);
        }

        @Override
        public void draw(@NonNull final Canvas canvas) {
            bounds.set(getBounds());
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // Unsupported.
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }
    }

    /**
     * Pixel sizes converted from dp once; the init methods read them, so they must be assigned
     * before initOverlayViews runs.
     */
    private final int largeIconSize;
    private final int smallIconSize;
    private final int muteIconSize;
    private final int edgeMargin;
    private final float ctaTextSize;

    private ImageView mainImage;
    private ImageView overlayImage;
    private FrameLayout overlayLayout;
    private @NonNull RelativeLayout progressContainer;
    private @NonNull CircularProgressBar circularProgress;
    private @NonNull TextView progressText;
    private ImageView muteControl;
    private ImageView playButton;

    private LinearLayout mainContainer;
    private RelativeLayout videoContainer;
    private RelativeLayout controlsLayout;

    private TextView callToActionView;
    private ProgressBar loadingSpinner;

    private TextureView videoTextureView;
    private Drawable mutedIcon;
    private Drawable unmutedIcon;

    /**
     * True while a TextureView sits in videoContainer; stops addVideoTexture from adding a second
     * one.
     */
    private boolean videoViewAdded;

    /**
     * Null until the constructor's setMode(IMAGE), so that first call always applies a layout.
     */
    private DisplayMode mode;
    private MuteState muteState = MuteState.MUTED;

    /**
     * Read only inside applyDisplayMode, for the play button in PAUSED and FINISHED.
     */
    private boolean interactionVisible;
    /**
     * Mirrors the window attach and detach callbacks below, for isAttached.
     */
    private boolean attachedToWindow;

    private LinearLayout thirdPartyContainer;
    private View thirdPartyView;

    public AdClientMediaView(@NonNull Context context) {
        this(context, null);
    }

    public AdClientMediaView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Icon sizes and margins are computed before building the children that use them; the final
     * setMode(IMAGE) then hides everything but the main image.
     */
    public AdClientMediaView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        largeIconSize = DensityUtil.dipToPixelsRounded(40.0F, context);
        smallIconSize = DensityUtil.dipToPixelsRounded(35.0F, context);
        muteIconSize = DensityUtil.dipToPixelsRounded(40.0F, context);
        edgeMargin = DensityUtil.dipToPixelsRounded(10.0F, context);
        ctaTextSize = DensityUtil.dipToPixels(6.0F, context);
        initMainImage();
        initOverlayViews();
        initThirdPartyContainer();
        setMode(DisplayMode.IMAGE);
    }

    /**
     * Bottom layer: a clickable, center-cropped image inside a full-size LinearLayout.
     */
    private void initMainImage() {
        mainContainer = new LinearLayout(getContext());
        mainContainer.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mainContainer.setGravity(Gravity.CENTER);
        addView(mainContainer);
        RelativeLayout.LayoutParams imagePaddingLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imagePaddingLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        mainImage = new ImageView(getContext());
        mainImage.setId((int) Util.generateUniqueId());
        mainImage.setTag("MediaViewMainImage");
        mainImage.setClickable(true);
        mainImage.setLayoutParams(imagePaddingLayoutParams);
        mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mainContainer.addView(mainImage);
    }

    @SuppressWarnings("deprecation")
    private void initOverlayViews() {
        overlayLayout = new FrameLayout(getContext());
        // A clickable view consumes the touches it receives, so taps on the overlay do not reach
        // the main image below.
        overlayLayout.setClickable(true);
        overlayLayout.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(overlayLayout);

        overlayImage = new ImageView(getContext());
        overlayImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        overlayLayout.addView(overlayImage);

        videoContainer = new RelativeLayout(getContext());
        videoContainer.setClickable(true);
        videoContainer.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        videoContainer.setGravity(Gravity.CENTER);
        overlayLayout.addView(videoContainer);

        controlsLayout = new RelativeLayout(getContext());
        controlsLayout.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // loading spinner
        RelativeLayout.LayoutParams loadingSpinnerLayoutParams = new RelativeLayout.LayoutParams(largeIconSize, largeIconSize);
        loadingSpinnerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingSpinner = new ProgressBar(getContext());
        loadingSpinner.setClickable(true);
        loadingSpinner.setLayoutParams(loadingSpinnerLayoutParams);
        // setBackground exists only from API 16; older versions use the deprecated
        // setBackgroundDrawable, hence the suppressed warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            loadingSpinner.setBackground(new RoundedBackgroundDrawable(getContext()));
        } else {
            loadingSpinner.setBackgroundDrawable(new RoundedBackgroundDrawable(getContext()));
        }
        loadingSpinner.setIndeterminate(true);
        controlsLayout.addView(loadingSpinner);

        // play button
        RelativeLayout.LayoutParams playButtonLayoutParams = new RelativeLayout.LayoutParams(largeIconSize, largeIconSize);
        playButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        playButton = new ImageView(getContext());
        playButton.setId((int) Util.generateUniqueId());
        playButton.setClickable(true);
        playButton.setLayoutParams(playButtonLayoutParams);
        playButton.setImageDrawable(NativeIcon.NATIVE_PLAY.getDrawable(getContext()));
        controlsLayout.addView(playButton);

        // CTA
        RelativeLayout.LayoutParams callToActionTextViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        callToActionTextViewLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        callToActionTextViewLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        callToActionTextViewLP.bottomMargin = edgeMargin;
        callToActionTextViewLP.rightMargin = edgeMargin;
        callToActionView = new TextView(getContext());
        callToActionView.setPadding(edgeMargin, edgeMargin, edgeMargin, edgeMargin);
        callToActionView.setClickable(true);
        callToActionView.setId((int) Util.generateUniqueId());
        callToActionView.setLayoutParams(callToActionTextViewLP);
        callToActionView.setGravity(Gravity.CENTER);
        callToActionView.setTextColor(Color.WHITE);
        callToActionView.setLines(1);
        callToActionView.setTypeface(null, Typeface.BOLD);
        callToActionView.setTextSize(ctaTextSize);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            callToActionView.setBackground(new CallToActionBackgroundDrawable(getContext()));
        } else {
            callToActionView.setBackgroundDrawable(new CallToActionBackgroundDrawable(getContext()));
        }
        controlsLayout.addView(callToActionView);

        // mute button

        mutedIcon = NativeIcon.NATIVE_MUTED.getDrawable(getContext());
        unmutedIcon = NativeIcon.NATIVE_UNMUTED.getDrawable(getContext());

        RelativeLayout.LayoutParams muteButtonLayoutParams = new RelativeLayout.LayoutParams(muteIconSize, muteIconSize);
        muteButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        muteButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        muteButtonLayoutParams.bottomMargin = edgeMargin;
        muteButtonLayoutParams.rightMargin = edgeMargin;
        muteControl = new ImageView(getContext());
        muteControl.setId((int) Util.generateUniqueId());
        muteControl.setLayoutParams(muteButtonLayoutParams);
        muteControl.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        muteControl.setPadding(edgeMargin, edgeMargin, edgeMargin, edgeMargin);
        muteControl.setImageDrawable(mutedIcon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            muteControl.setBackground(new RoundedBackgroundDrawable(getContext()));
        } else {
            muteControl.setBackgroundDrawable(new RoundedBackgroundDrawable(getContext()));
        }

        controlsLayout.addView(muteControl);

        // progress indicator
        @SuppressWarnings("UnnecessaryLocalVariable") final RelativeLayout.LayoutParams progressLayoutParams =
                new RelativeLayout.LayoutParams(largeIconSize, largeIconSize);
        progressLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        progressLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        progressLayoutParams.topMargin = edgeMargin;
        progressLayoutParams.rightMargin = edgeMargin;

        progressContainer = new RelativeLayout(getContext());
        progressContainer.setLayoutParams(progressLayoutParams);

        @SuppressWarnings("UnnecessaryLocalVariable") final RelativeLayout.LayoutParams progressBarParams =
                new RelativeLayout.LayoutParams(largeIconSize, largeIconSize);
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // A third of the edge margin on each side, with integer division: a 10dp margin at density
        // 2 gives 20px, so 6px margins and a 6px ring width.
        progressBarParams.setMargins(edgeMargin/3, edgeMargin/3, edgeMargin/3, edgeMargin/3);

        circularProgress = new CircularProgressBar(getContext());
        circularProgress.setLayoutParams(progressBarParams);
        circularProgress.setColor(Color.WHITE);
        circularProgress.setBackgroundColor(Color.TRANSPARENT);
        circularProgress.setProgressBarWidth(edgeMargin / 3);
        circularProgress.setBackgroundProgressBarWidth(edgeMargin / 3);

        @SuppressWarnings("UnnecessaryLocalVariable") final RelativeLayout.LayoutParams progressTextParams
                = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressText = new TextView(getContext());
        progressText.setGravity(Gravity.CENTER_VERTICAL);
        progressText.setLayoutParams(progressTextParams);
        progressText.setTextColor(Color.WHITE);
        progressText.setTypeface(null, Typeface.BOLD);
        progressText.setTextSize(ctaTextSize);

        progressContainer.addView(progressText);
        progressContainer.addView(circularProgress);
        progressContainer.setVisibility(Configuration.isDebug() ? VISIBLE : GONE);
        controlsLayout.addView(progressContainer);
        overlayLayout.addView(controlsLayout);
    }

    private void initThirdPartyContainer() {
        thirdPartyContainer = new LinearLayout(getContext());
        thirdPartyContainer.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(thirdPartyContainer);
        thirdPartyContainer.setVisibility(GONE);
    }

    /**
     * A listener attached after the surface already exists would not be told of it, so it is
     * called at once with the current surface and the view size. A null listener only detaches the
     * old one, and nothing happens before addVideoTexture has created the TextureView.
     */
    public void setSurfaceTextureListener(@Nullable TextureView.SurfaceTextureListener surfaceTextureListener) {
        if (videoTextureView != null) {
            videoTextureView.setSurfaceTextureListener(surfaceTextureListener);
            final SurfaceTexture st = videoTextureView.getSurfaceTexture();
            if (st != null && surfaceTextureListener != null) {
                surfaceTextureListener.onSurfaceTextureAvailable(st, videoTextureView.getWidth(), videoTextureView.getHeight());
            }
        }
    }

    /**
     * Creates at most one TextureView per add and remove cycle; setOpaque(false) lets the layers
     * beneath show through transparent areas.
     */
    public void addVideoTexture() {
        if (!videoViewAdded) {
            videoViewAdded = true;
            RelativeLayout.LayoutParams videotextureLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            videotextureLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoTextureView = new TextureView(getContext());
            videoTextureView.setClickable(true);
            videoTextureView.setOpaque(false);
            videoTextureView.setLayoutParams(videotextureLayoutParams);
            videoContainer.addView(videoTextureView);
            videoContainer.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Has no null check, so calling it before addVideoTexture throws NullPointerException, unlike
     * setVideoClickListener.
     */
    public void setOnVideoClickListener(View.OnClickListener listener) {
        videoTextureView.setOnClickListener(listener);
    }


    /**
     * Clears videoContainer's own children (the no-op override below applies only to this view),
     * so the next addVideoTexture builds a new TextureView; until then, videoTextureView still
     * points to the removed one.
     */
    public void removeVideoTexture() {
        if (videoViewAdded) {
            videoContainer.removeAllViews();
            videoViewAdded = false;
        }
    }


    /**
     * Returns to the image layout and clears the main image, play, mute and video click listeners;
     * the call-to-action listener and the third-party view are left as they are.
     */
    public void reset() {
        setMode(DisplayMode.IMAGE);
        setOnClickListener(null);
        setPlayButtonClickListener(null);
        setMuteControlClickListener(null);
        setVideoClickListener(null);
    }


    /**
     * Shows an empty ring and "0" seconds; updateProgress later sets the ring to the share of time
     * remaining.
     */
    public void resetProgress() {
        circularProgress.setProgress(0f);
        progressText.setText("0");
    }

    /**
     * Times are in milliseconds. Example: progress 2500 and duration 10000 give progressInSec 2
     * (the long division drops the half second), durationInSec 10, secondsLeft 8, percentPlayed 25
     * and a ring at 75.
     */
    public void updateProgress(long progress, long duration) {
        final float progressInSec = progress / 1000;
        final float durationInSec = duration / 1000f;

        final int secondsLeft = (int) (durationInSec - progressInSec);

        final float percentPlayed = (float) progress / (float) duration * 100f;
        // progress bar starts full when playback started and ends empty at the end
        final float percentLeft = 100 - percentPlayed;

        circularProgress.setProgress(percentLeft);
        progressText.setText(String.valueOf(secondsLeft));
    }



    public
    @Nullable
    TextureView getVideoTextureView() {
        return videoTextureView;
    }

    /**
     * Visibilities are reapplied only on an actual change, so repeating the current mode does
     * nothing and does not pick up a changed interactionVisible flag.
     */
    public void setMode(@NonNull DisplayMode mode) {
        if (this.mode != mode) {
            this.mode = mode;
            applyDisplayMode(mode);
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedToWindow = false;
    }

    public boolean isAttached() {
        return attachedToWindow;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

        final int measWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        final int measHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        final int curWidth = getMeasuredWidth();
        final int curHeight = getMeasuredHeight();

        int finalWidth;
        int finalHeight;

        final float VIDEO_WIDTH = 16;
        final float VIDEO_HEIGHT = 9;

        if (widthMode == View.MeasureSpec.EXACTLY) {
            finalWidth = measWidth;
        } else if (widthMode == View.MeasureSpec.AT_MOST) {
            finalWidth = Math.min(measWidth, curWidth);
        } else {
            finalWidth = curWidth;
        }
        finalHeight = (int) (finalWidth * (VIDEO_HEIGHT / VIDEO_WIDTH));

        if (heightMode == View.MeasureSpec.EXACTLY && measHeight < finalHeight) {
            finalHeight = measHeight;
            finalWidth = (int) ((finalHeight * (VIDEO_WIDTH / VIDEO_HEIGHT)));
        }
        // In case, while measuring the mediaLayout gets into the inconsistent state,
        // (e.g. final width doesn't correspond to current height) we re-set mediaLayout to the target values.
        if ((Math.abs(finalHeight - curHeight) >= 2) || (Math.abs(finalWidth - curWidth) >= 2)) {
            AdClientLog.d("AdClientSDK", String.format("Resetting mediaLayout size to w: %d h: %d", finalWidth, finalHeight), null);
            getLayoutParams().width = finalWidth;
            getLayoutParams().height = finalHeight;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    void setCallToActionText(String callToAction) {
        if (callToActionView != null) {
            callToActionView.setText(callToAction);
        }
    }

    void setCallToActionClickListener(View.OnClickListener callToActionClickListener) {
        if (callToActionView != null) {
            callToActionView.setOnClickListener(callToActionClickListener);
        }
    }

    /**
     * Overridden so the listener goes to the main image rather than the whole frame; taps on the
     * overlay or controls do not trigger it.
     */
    @Override
    public void setOnClickListener(@Nullable View.OnClickListener listener) {
        if (mainImage != null) {
            mainImage.setOnClickListener(listener);
        }
    }

    /**
     * A null drawable is ignored, and the previous overlay image stays shown.
     */
    void setOverlayImage(Drawable overlayImage) {
        if (overlayImage != null) {
            this.overlayImage.setImageDrawable(overlayImage);
            this.overlayImage.setVisibility(VISIBLE);
        }
    }

    public @Nullable ImageView getMainImageView() {
        return mainImage;
    }

    public void setMuteControlClickListener(@Nullable View.OnClickListener listener) {
        if (muteControl != null) {
            muteControl.setOnClickListener(listener);
        }
    }

    public void setPlayButtonClickListener(@Nullable View.OnClickListener listener) {
        if (playButton != null) {
            playButton.setOnClickListener(listener);
        }
    }

    public void setVideoClickListener(@Nullable View.OnClickListener listener) {
        if (videoTextureView != null) {
            videoTextureView.setOnClickListener(listener);
        }
    }

    /**
     * The icon changes only on a real state change; the initial MUTED state matches the muted icon
     * set in initOverlayViews.
     */
    public void setMuteState(@NonNull MuteState muteState) {
        if (muteState != this.muteState) {
            this.muteState = muteState;
            if (muteControl != null) {
                switch (this.muteState) {
                    case MUTED:
                        muteControl.setImageDrawable(mutedIcon);
                        break;
                    default:
                        muteControl.setImageDrawable(unmutedIcon);
                        break;
                }
            }
        }
    }

    /**
     * Only records the flag; it takes effect at the next setMode that moves to PAUSED or FINISHED.
     */
    public void setVisibileForInteraction(boolean visibileForInteraction) {
        if (visibileForInteraction != interactionVisible) {
            interactionVisible = visibileForInteraction;
        }
    }

    /**
     * PAUSED does not touch the call-to-action, so it keeps whatever visibility the previous mode
     * gave it.
     */
    private void applyDisplayMode(DisplayMode displayMode) {
        switch (displayMode) {
            case IMAGE:
                setMainImageVisibility(VISIBLE);
                setOverlayVisibility(GONE);
                setSpinnerVisibility(GONE);
                setMuteAndProgressVisibility(GONE);
                setPlayButtonVisibility(GONE);
                setCallToActionVisibility(GONE);
                setThirdPartyMediaViewVisibility(GONE);
                break;
            case NETWORK:
                setMainImageVisibility(GONE);
                setOverlayVisibility(GONE);
                setSpinnerVisibility(GONE);
                setMuteAndProgressVisibility(GONE);
                setPlayButtonVisibility(GONE);
                setCallToActionVisibility(GONE);
                setThirdPartyMediaViewVisibility(VISIBLE);
                break;
            case LOADING:
                setMainImageVisibility(VISIBLE);
                setOverlayVisibility(VISIBLE);
                setSpinnerVisibility(VISIBLE);
                setMuteAndProgressVisibility(GONE);
                setPlayButtonVisibility(GONE);
                setCallToActionVisibility(GONE);
                setThirdPartyMediaViewVisibility(GONE);
                break;
            case BUFFERING:
                setMainImageVisibility(VISIBLE);
                setOverlayVisibility(VISIBLE);
                setSpinnerVisibility(GONE);
                setMuteAndProgressVisibility(VISIBLE);
                setPlayButtonVisibility(GONE);
                setCallToActionVisibility(GONE);
                setThirdPartyMediaViewVisibility(GONE);
            case PLAYING:
                setMainImageVisibility(VISIBLE);
                setOverlayVisibility(VISIBLE);
                setSpinnerVisibility(GONE);
                setMuteAndProgressVisibility(VISIBLE);
                setPlayButtonVisibility(GONE);
                setCallToActionVisibility(GONE);
                setThirdPartyMediaViewVisibility(GONE);
                break;
            case PAUSED:
                setMainImageVisibility(VISIBLE);
                setOverlayVisibility(VISIBLE);
                setSpinnerVisibility(GONE);
                setMuteAndProgressVisibility(GONE);
                setPlayButtonVisibility(interactionVisible ? VISIBLE : GONE);
                setThirdPartyMediaViewVisibility(GONE);
                break;
            case FINISHED:
                setMainImageVisibility(VISIBLE);
                setOverlayVisibility(VISIBLE);
                setSpinnerVisibility(GONE);
                // INVISIBLE hides the mute control and the progress ring while they keep their
                // space in the layout.
                setMuteAndProgressVisibility(INVISIBLE);
                setPlayButtonVisibility(interactionVisible ? VISIBLE : GONE);
                setCallToActionVisibility(VISIBLE);
                setThirdPartyMediaViewVisibility(GONE);
                break;
        }
    }

    private void setOverlayVisibility(int visibility) {
        if (overlayLayout != null) {
            overlayLayout.setVisibility(visibility);
        }
    }

    private void setMainImageVisibility(int visibility) {
        if (mainImage != null) {
            mainImage.setVisibility(visibility);
        }
    }

    private void setSpinnerVisibility(int visibility) {
        if (loadingSpinner != null) {
            loadingSpinner.setVisibility(visibility);
        }
    }

    private void setMuteAndProgressVisibility(int visibility) {
        if (muteControl != null) {
            muteControl.setVisibility(visibility);
        }
        if (progressContainer != null) {
            progressContainer.setVisibility(visibility);
        }
    }

    void setPlayButtonVisibility(int visibility) {
        if (playButton != null) {
            playButton.setVisibility(visibility);
        }
    }

    private void setCallToActionVisibility(int visibility) {
        if (callToActionView != null) {
            callToActionView.setVisibility(visibility);
        }
    }

    @Override
    public void removeAllViews() {
        // Does nothing: the child views stay in place.
    }

    public void setThirdPartyMediaViewVisibility(int visibility) {
        if (thirdPartyContainer != null) {
            thirdPartyContainer.setVisibility(visibility);
        }
    }

    /**
     * Replaces any earlier third-party child and switches to NETWORK. A null view returns to IMAGE
     * but leaves thirdPartyView as it was, so hasThirdPartyView can still return true.
     */
    public void setUpThirdPartyMediaView(View customView) {
        if (customView != null) {
            thirdPartyView = customView;
            // Calls the container's own removeAllViews, not this class's no-op override.
            thirdPartyContainer.removeAllViews();
            thirdPartyContainer.addView(customView);
            setMode(DisplayMode.NETWORK);
        } else {
            setMode(DisplayMode.IMAGE);
        }
    }

    public View getThirdPartyView() {
        return thirdPartyView;
    }

    public boolean hasThirdPartyView() {
        return thirdPartyView != null;
    }

    /**
     * Hides the container, destroys the view if it is Destroyable, detaches it and forgets it,
     * then shows the image layout.
     */
    public void clearThirdPartyView() {
        thirdPartyContainer.setVisibility(GONE);
        if (thirdPartyView != null && thirdPartyView instanceof Destroyable) {
            ((Destroyable) thirdPartyView).destroy();
        }
        if (thirdPartyContainer.getChildCount() > 0) {
            thirdPartyContainer.removeAllViews();
        }
        thirdPartyView = null;
        setMode(DisplayMode.IMAGE);
    }
}
