/*
 * Builds a native ad layout in code: a RelativeLayout holding an icon, a privacy icon, a title, a
 * description, a sponsored label and a call-to-action, whose positions and text sizes are
 * recomputed on each call to updateLayout. The constructor creates the six children once and gives
 * each a generated id so sibling rules can point at it. updateLayout reads the AdSize given by
 * setAdSize, picks a small, medium or large arrangement from the ad's height in dp, and then
 * applies colours and typefaces. Sizes in each arrangement scale with the pixel height passed in,
 * and the medium and large arrangements also branch on whether the pixel width fits the AdSize's
 * screen-dependent width. setAdSize has to run before updateLayout.
 */
package com.nordenor.android.sdk.nativeads.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordenor.android.sdk.util.DensityUtil;
import com.nordenor.android.sdk.util.Util;

/**
 * Children are placed only through RelativeLayout rules set by the layout methods, so nothing has
 * a position until updateLayout has run at least once.
 */
class NativeAdView extends RelativeLayout {
    /**
     * Size spec set by setAdSize and read at the start of updateLayout to choose the arrangement
     * and the fitsPortrait flag.
     */
    private AdSize adSize;
    /**
     * Pixel width and height from the latest updateLayout call; the layout methods derive icon
     * sizes, margins and text sizes from adHeight.
     */
    private int adWidth;
    private int adHeight;
    /**
     * Text of the sponsored label, set once in the constructor; layout passes change only its size
     * and position.
     */
    final private String sponsoredLabelText = "Ad";
    /**
     * Colours, typefaces and style flags for the view and its text children; applyTextStyles
     * pushes them onto the views at the end of every updateLayout, so a value changed between
     * calls shows up at the next one.
     */
    private int backgroundColor = Color.WHITE;
    private int titleColor = Color.BLACK;
    private Typeface titleTypeface = Typeface.DEFAULT;
    private int titleTextStyle = Typeface.BOLD;
    private int descriptionColor = Color.DKGRAY;
    private Typeface descriptionTypeface = Typeface.DEFAULT;
    private int descriptionTextStyle = Typeface.NORMAL;
    private int callToActionColor = Color.WHITE;
    private Typeface callToActionTypeface = Typeface.DEFAULT;
    private int callToActionTextStyle = Typeface.NORMAL;
    private int callToActionBackgroundColor = Color.parseColor("#279647");
    private int sponsoredLabelColor = Color.DKGRAY;
    private Typeface sponsoredLabelTypeface = Typeface.DEFAULT;
    private int sponsoredLabelTextStyle = Typeface.NORMAL;
    /**
     * Computed in updateLayout before the arrangement runs; layoutMedium and layoutLarge branch on
     * it, layoutSmall does not read it.
     */
    private boolean fitsPortrait = true;

    /**
     * Pixel equivalents of 320 by 50 dp for the constructor's context, rounded by DensityUtil.
     */
    private int defaultWidthPx;
    private int defaultHeightPx;
    /**
     * Children created once in the constructor and repositioned, never replaced, by each layout
     * pass.
     */
    private ImageView iconView;
    private ImageView privacyIconView;
    private TextView titleView;
    private TextView descriptionView;
    private TextView sponsoredLabelView;
    private TextView callToActionView;

    /**
     * Creates all six children in a fixed order, so later ones draw above earlier ones where they
     * overlap. Each id comes from Util.generateUniqueId narrowed to int; the ids have to exist
     * before any layout pass, because every BELOW, START_OF and END_OF rule refers to a sibling by
     * its id.
     */
    public NativeAdView(Context context) {
        super(context);
        defaultWidthPx = DensityUtil.dipToPixelsRounded(320.0F, context);
        defaultHeightPx = DensityUtil.dipToPixelsRounded(50.0F, context);

        iconView = new ImageView(context);
        iconView.setId((int) Util.generateUniqueId());
        addView(iconView);

        privacyIconView = new ImageView(context);
        privacyIconView.setId((int) Util.generateUniqueId());
        addView(privacyIconView);

        titleView = new TextView(context);
        titleView.setId((int) Util.generateUniqueId());
        addView(titleView);

        descriptionView = new TextView(context);
        descriptionView.setId((int) Util.generateUniqueId());
        addView(descriptionView);

        sponsoredLabelView = new TextView(context);
        sponsoredLabelView.setId((int) Util.generateUniqueId());
        sponsoredLabelView.setText(sponsoredLabelText);
        addView(sponsoredLabelView);

        callToActionView = new TextView(context);
        callToActionView.setId((int) Util.generateUniqueId());
        addView(callToActionView);
    }

    /**
     * Until this runs adSize is null, and updateLayout would throw a NullPointerException at its
     * first read of adSize.
     */
    void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Returns the same instance that every layout pass positions, so an image set on it keeps its
     * place after a later updateLayout.
     */
    ImageView getIconView() {
        return iconView;
    }

    ImageView getPrivacyIconView() {
        return privacyIconView;
    }

    TextView getTitleView() {
        return titleView;
    }

    TextView getDescriptionView() {
        return descriptionView;
    }

    TextView getSponsoredLabelView() {
        return sponsoredLabelView;
    }

    TextView getCallToActionView() {
        return callToActionView;
    }

    /**
     * Records the pixel size, then chooses the arrangement from the height in dp rather than
     * pixels. A dp height below SCREEN_HEIGHT_DPI_MID runs the small arrangement, a height from
     * SCREEN_HEIGHT_DPI_MID up to but not including SCREEN_HEIGHT_DPI_HI runs medium, and anything
     * at or above SCREEN_HEIGHT_DPI_HI runs large.
     */
    void updateLayout(Context context, int width, int height) {
        adWidth = width;
        adHeight = height;
        int adHeightDp;
        // DEPENDING_ON_SCREEN_SIZE marks a height that is not fixed; the dp value is then asked of
        // the AdSize for this context instead of being used as it stands.
        if (adSize.getHeight() == AdSize.DEPENDING_ON_SCREEN_SIZE) {
            adHeightDp = adSize.getHeightInDpiDependingOnScreen(context);
        } else {
            adHeightDp = adSize.getHeight();
        }
        int screenWidthInPortraitMode = adSize.getWidthInPixelsDependingOnScreen(context);
        // True when the given pixel width is no larger than the width adSize reports for this
        // screen; equal widths count as fitting. When true, medium and large stack the
        // call-to-action below or under the text; when false, they put it beside the text at the
        // end side.
        fitsPortrait = adWidth <= screenWidthInPortraitMode;
        if (adHeightDp < AdSize.SCREEN_HEIGHT_DPI_MID) { //small
            layoutSmall(context);
        } else if (adHeightDp >= AdSize.SCREEN_HEIGHT_DPI_MID && adHeightDp < AdSize.SCREEN_HEIGHT_DPI_HI) { // medium
            layoutMedium(context);
        } else { // large
            layoutLarge(context);
        }
        // Styles come after the arrangement so every pass, whichever branch ran, ends with the
        // same colours and typefaces.
        applyTextStyles();
    }

    /**
     * One-row arrangement: icon at the start, privacy icon and sponsored label stacked at the end,
     * call-to-action before them, and a single-line title between icon and call-to-action; the
     * description is hidden. At adHeight 50 px on a density of 1, the icon is 48 px square after
     * its 1 px top and bottom margins, and both title and call-to-action text are 25 px.
     */
    private void layoutSmall(Context context) {
        final int mIconMarginVerticalPx = DensityUtil.dipToPixelsRounded(1, context);
        final int mIconMarginHorizontalPx = DensityUtil.dipToPixelsRounded(4, context);
        // The icon is square and as tall as the ad less its vertical margins, so it fills the row
        // height.
        final int mIconSizePx = adHeight - mIconMarginVerticalPx * 2;
        final RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(mIconSizePx, mIconSizePx);
        iconLayoutParams.addRule(ALIGN_PARENT_TOP);
        // START and END rules exist from API 17 and follow right-to-left locales; older devices
        // get the fixed LEFT and RIGHT rules instead. The same split repeats for every horizontal
        // rule below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            iconLayoutParams.addRule(ALIGN_PARENT_START);
        } else {
            iconLayoutParams.addRule(ALIGN_PARENT_LEFT);
        }
        iconLayoutParams.setMargins(mIconMarginHorizontalPx, mIconMarginVerticalPx, mIconMarginHorizontalPx, mIconMarginVerticalPx);
        iconView.setLayoutParams(iconLayoutParams);

        // The privacy icon is a fixed 12 dp square pinned to the top end corner; all three
        // arrangements place it the same way.
        final int mPrivacyIconSizePx = DensityUtil.dipToPixelsRounded(12, context);
        final int mPrivacyIconImageMarginsPx = DensityUtil.dipToPixelsRounded(1, context);
        final RelativeLayout.LayoutParams privacyIconLayoutParams =
                new RelativeLayout.LayoutParams(mPrivacyIconSizePx, mPrivacyIconSizePx);
        privacyIconLayoutParams.addRule(ALIGN_PARENT_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            privacyIconLayoutParams.addRule(ALIGN_PARENT_END);
        } else {
            privacyIconLayoutParams.addRule(ALIGN_PARENT_RIGHT);
        }
        privacyIconLayoutParams.setMargins(mPrivacyIconImageMarginsPx,
                mPrivacyIconImageMarginsPx, mPrivacyIconImageMarginsPx, mPrivacyIconImageMarginsPx);
        privacyIconView.setLayoutParams(privacyIconLayoutParams);

        final int mSponsoredTextViewMarginsPx = DensityUtil.dipToPixelsRounded(1, context);
        // The sponsored label keeps a fixed 10 dp text size, converted to pixels without rounding,
        // in all three arrangements, unlike the other texts which scale with adHeight.
        final float mSponsoredTextSizePx = DensityUtil.dipToPixels(10, context);
        final RelativeLayout.LayoutParams sponsoredTextLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The label sits under the privacy icon with both pinned to the end edge, so the
        // call-to-action can be placed before the pair.
        sponsoredTextLayoutParams.addRule(RelativeLayout.BELOW, privacyIconView.getId());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            sponsoredTextLayoutParams.addRule(ALIGN_PARENT_END);
        } else {
            sponsoredTextLayoutParams.addRule(ALIGN_PARENT_RIGHT);
        }
        sponsoredTextLayoutParams.setMargins(mSponsoredTextViewMarginsPx, mSponsoredTextViewMarginsPx,
                mSponsoredTextViewMarginsPx, mSponsoredTextViewMarginsPx);
        sponsoredLabelView.setLayoutParams(sponsoredTextLayoutParams);
        sponsoredLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSponsoredTextSizePx);

        final int mCallToActionTextMarginHorizontalPx = DensityUtil.dipToPixelsRounded(4, context);
        final int mCallToActionTextMarginVerticalPx = DensityUtil.dipToPixelsRounded(1, context);
        final int mCallToActionTextHeight = adHeight - mCallToActionTextMarginVerticalPx * 2;
        // Half the ad's pixel height, so larger ads get proportionally larger text;
        // COMPLEX_UNIT_PX means setTextSize applies no further density scaling.
        final float mCallToActionTextSizePx = adHeight / 2f;
        final int mCallToActionTextPaddingHorizontalPx = DensityUtil.dipToPixelsRounded(10, context);
        final int mCallToActionTextPaddingVerticalPx = 0;
        final RelativeLayout.LayoutParams callToActionTextLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, mCallToActionTextHeight);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            callToActionTextLayoutParams.addRule(START_OF, privacyIconView.getId());
            callToActionTextLayoutParams.addRule(START_OF, sponsoredLabelView.getId());
        } else {
            callToActionTextLayoutParams.addRule(LEFT_OF, privacyIconView.getId());
            callToActionTextLayoutParams.addRule(LEFT_OF, sponsoredLabelView.getId());
        }
        callToActionTextLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        callToActionTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        callToActionTextLayoutParams.setMargins(mCallToActionTextMarginHorizontalPx, mCallToActionTextMarginVerticalPx,
                mCallToActionTextMarginHorizontalPx, mCallToActionTextMarginVerticalPx);
        callToActionView.setLayoutParams(callToActionTextLayoutParams);
        callToActionView.setGravity(Gravity.CENTER);
        callToActionView.setPadding(mCallToActionTextPaddingHorizontalPx, mCallToActionTextPaddingVerticalPx,
                mCallToActionTextPaddingHorizontalPx, mCallToActionTextPaddingVerticalPx);
        callToActionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCallToActionTextSizePx);

        // Title text is half the pixel height too; setLines(1) with END ellipsizing keeps a long
        // title to one truncated line in this narrow row.
        final float mTitleTextSizePx = adHeight / 2f;
        final RelativeLayout.LayoutParams titleTextLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleTextLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            titleTextLayoutParams.addRule(END_OF, iconView.getId());
            // Though MATCH_PARENT, the title's width is bounded by these two anchors, so it spans
            // from the icon's end to the call-to-action's start.
            titleTextLayoutParams.addRule(START_OF, callToActionView.getId());
        } else {
            titleTextLayoutParams.addRule(RIGHT_OF, iconView.getId());
            titleTextLayoutParams.addRule(LEFT_OF, callToActionView.getId());
        }
        titleView.setLayoutParams(titleTextLayoutParams);
        titleView.setLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextSizePx);

        // Hidden at this row height. The medium and large arrangements set it VISIBLE again, which
        // matters because the same view instance is reused when updateLayout later runs with a
        // larger size.
        descriptionView.setVisibility(GONE);
    }

    /**
     * Two-line arrangement: a title over a one-line description, both to the end of the icon. When
     * fitsPortrait, the sponsored label sits in the top row beside the privacy icon and the
     * call-to-action occupies the bottom end corner; otherwise the label drops below the privacy
     * icon and the call-to-action is centred vertically just before the label.
     */
    private void layoutMedium(Context context) {
        final int mIconMarginVerticalPx = DensityUtil.dipToPixelsRounded(1, context);
        final int mIconMarginHorizontalPx = DensityUtil.dipToPixelsRounded(4, context);
        final int mIconSizePx = adHeight - mIconMarginVerticalPx * 2;
        final RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(mIconSizePx, mIconSizePx);
        iconLayoutParams.addRule(ALIGN_PARENT_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            iconLayoutParams.addRule(ALIGN_PARENT_START);
        } else {
            iconLayoutParams.addRule(ALIGN_PARENT_LEFT);
        }
        iconLayoutParams.setMargins(mIconMarginVerticalPx, mIconMarginVerticalPx, mIconMarginHorizontalPx, mIconMarginVerticalPx);
        iconView.setLayoutParams(iconLayoutParams);

        final int mPrivacyIconSizePx = DensityUtil.dipToPixelsRounded(12, context);
        final int mPrivacyIconMarginHorizontalPx = DensityUtil.dipToPixelsRounded(1, context);
        final int mPrivacyIconMarginVerticalPx = DensityUtil.dipToPixelsRounded(1, context);
        final RelativeLayout.LayoutParams privacyIconLayoutParams =
                new RelativeLayout.LayoutParams(mPrivacyIconSizePx, mPrivacyIconSizePx);
        privacyIconLayoutParams.addRule(ALIGN_PARENT_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            privacyIconLayoutParams.addRule(ALIGN_PARENT_END);
        } else {
            privacyIconLayoutParams.addRule(ALIGN_PARENT_RIGHT);
        }
        privacyIconLayoutParams.setMargins(mPrivacyIconMarginHorizontalPx,
                mPrivacyIconMarginVerticalPx, mPrivacyIconMarginHorizontalPx, mPrivacyIconMarginVerticalPx);
        privacyIconView.setLayoutParams(privacyIconLayoutParams);

        final float mSponsoredTextSizePx = DensityUtil.dipToPixels(10, context);
        final int mSponsoredTextMarginHorizontalPx = DensityUtil.dipToPixelsRounded(1, context);
        final int mSponsoredTextMarginVerticalPx = DensityUtil.dipToPixelsRounded(1, context);
        final RelativeLayout.LayoutParams sponsoredTextLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Portrait width puts the label in the top row next to the privacy icon, leaving the
        // bottom end corner free for the call-to-action; wider ads stack the label under the
        // privacy icon at the end edge.
        if (fitsPortrait) {
            sponsoredTextLayoutParams.addRule(ALIGN_PARENT_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                sponsoredTextLayoutParams.addRule(START_OF, privacyIconView.getId());
            } else {
                sponsoredTextLayoutParams.addRule(LEFT_OF, privacyIconView.getId());
            }
        } else {
            sponsoredTextLayoutParams.addRule(RelativeLayout.BELOW, privacyIconView.getId());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                sponsoredTextLayoutParams.addRule(ALIGN_PARENT_END);
            } else {
                sponsoredTextLayoutParams.addRule(ALIGN_PARENT_RIGHT);
            }
        }
        sponsoredTextLayoutParams.setMargins(mSponsoredTextMarginHorizontalPx, mSponsoredTextMarginVerticalPx,
                mSponsoredTextMarginHorizontalPx, mSponsoredTextMarginVerticalPx);
        sponsoredLabelView.setLayoutParams(sponsoredTextLayoutParams);
        sponsoredLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSponsoredTextSizePx);

        final int mCallToActionTextMarginHorizontalPx;
        final int mCallToActionTextMarginVerticalPx;
        final int mCallToActionTextHeight;
        final float mCallToActionTextSizePx;
        final int mCallToActionTextPaddingHorizontalPx = DensityUtil.dipToPixelsRounded(10, context);
        final int mCallToActionTextPaddingVerticalPx = DensityUtil.dipToPixelsRounded(2, context);
        // Call-to-action height is a share of adHeight in integer pixels. At adHeight 150,
        // portrait gives 150 / 2 = 75 px with 37.5 px text; otherwise 150 / 3 * 2 = 100 px with 50
        // px text. Division runs before the multiply, so adHeight 100 gives 33 * 2 = 66 px.
        if (fitsPortrait) {
            mCallToActionTextMarginHorizontalPx = DensityUtil.dipToPixelsRounded(4, context);
            mCallToActionTextMarginVerticalPx = DensityUtil.dipToPixelsRounded(1, context);
            mCallToActionTextHeight = adHeight / 2;
            mCallToActionTextSizePx = mCallToActionTextHeight / 2f;
        } else {
            mCallToActionTextMarginHorizontalPx = DensityUtil.dipToPixelsRounded(4, context);
            mCallToActionTextMarginVerticalPx = DensityUtil.dipToPixelsRounded(4, context);
            mCallToActionTextHeight = adHeight / 3 * 2;
            mCallToActionTextSizePx = mCallToActionTextHeight / 2f;
        }
        final RelativeLayout.LayoutParams callToActionTextLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, mCallToActionTextHeight);
        if (fitsPortrait) {
            callToActionTextLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                callToActionTextLayoutParams.addRule(ALIGN_PARENT_END);
            } else {
                callToActionTextLayoutParams.addRule(ALIGN_PARENT_RIGHT);
            }
            callToActionTextLayoutParams.setMargins(mCallToActionTextMarginHorizontalPx, 0, mCallToActionTextMarginVerticalPx, mCallToActionTextMarginVerticalPx);
        } else {
            callToActionTextLayoutParams.addRule(CENTER_IN_PARENT);
            callToActionTextLayoutParams.addRule(CENTER_VERTICAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                callToActionTextLayoutParams.addRule(START_OF, sponsoredLabelView.getId());
            } else {
                callToActionTextLayoutParams.addRule(LEFT_OF, sponsoredLabelView.getId());
            }
            callToActionTextLayoutParams.setMargins(mCallToActionTextMarginHorizontalPx, 0, mCallToActionTextMarginHorizontalPx, mCallToActionTextMarginVerticalPx);
        }
        callToActionView.setLayoutParams(callToActionTextLayoutParams);
        callToActionView.setGravity(Gravity.CENTER);
        // Horizontal padding widens the WRAP_CONTENT button around its text, and CENTER gravity
        // keeps the text in the middle of the fixed height set above.
        callToActionView.setPadding(mCallToActionTextPaddingHorizontalPx, 0,
                mCallToActionTextPaddingHorizontalPx, 0);
        callToActionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCallToActionTextSizePx);

        // At adHeight 150 the title text is 150 / 3.5, about 42.9 px, and its vertical margin is
        // 150 / 12 = 12 px, the integer division dropping the half.
        final float mTitleTextSizePx;
        if (fitsPortrait) {
            mTitleTextSizePx = adHeight / 3.5f;
        } else {
            mTitleTextSizePx = adHeight / 3.5f;
        }
        final int mTitleTextMarginVerticalPx;
        if (fitsPortrait) {
            mTitleTextMarginVerticalPx = adHeight / 12;
        } else {
            mTitleTextMarginVerticalPx = adHeight / 12;
        }
        final RelativeLayout.LayoutParams titleTextLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleTextLayoutParams.addRule(ALIGN_PARENT_TOP);
        // In portrait width the title ends before the sponsored label in the top row; otherwise it
        // ends before the call-to-action, which sits on the end side.
        if (fitsPortrait) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                titleTextLayoutParams.addRule(END_OF, iconView.getId());
                titleTextLayoutParams.addRule(START_OF, sponsoredLabelView.getId());
            } else {
                titleTextLayoutParams.addRule(RIGHT_OF, iconView.getId());
                titleTextLayoutParams.addRule(LEFT_OF, sponsoredLabelView.getId());
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                titleTextLayoutParams.addRule(END_OF, iconView.getId());
                titleTextLayoutParams.addRule(START_OF, callToActionView.getId());
            } else {
                titleTextLayoutParams.addRule(RIGHT_OF, iconView.getId());
                titleTextLayoutParams.addRule(LEFT_OF, callToActionView.getId());
            }
        }
        titleTextLayoutParams.setMargins(0, mTitleTextMarginVerticalPx, 0, mTitleTextMarginVerticalPx);
        titleView.setLayoutParams(titleTextLayoutParams);
        titleView.setLines(1);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextSizePx);

        // A quarter of adHeight, 37.5 px at adHeight 150, kept to one ellipsized line below.
        final float mDescriptionTextSizePx;
        if (fitsPortrait) {
            mDescriptionTextSizePx = adHeight / 4f;
        } else {
            mDescriptionTextSizePx = adHeight / 4f;
        }
        final int mDescriptionTextMarginHorizontalPx;
        if (fitsPortrait) {
            mDescriptionTextMarginHorizontalPx = DensityUtil.dipToPixelsRounded(4, context);
        } else {
            mDescriptionTextMarginHorizontalPx = DensityUtil.dipToPixelsRounded(4, context);
        }
        final int mDescriptionTextMarginVerticalPx = DensityUtil.dipToPixelsRounded(4, context);
        final RelativeLayout.LayoutParams descriptionTextLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Placed below the title and pinned to the parent bottom, so it takes whatever height
        // remains between the two; the 4 dp bottom margin keeps it off the edge.
        descriptionTextLayoutParams.addRule(RelativeLayout.BELOW, titleView.getId());
        if (fitsPortrait) {
            descriptionTextLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
        } else {
            descriptionTextLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            descriptionTextLayoutParams.addRule(END_OF, iconView.getId());
            // In both widths the description ends before the call-to-action, so in portrait it
            // stops short of the bottom corner button.
            descriptionTextLayoutParams.addRule(START_OF, callToActionView.getId());
        } else {
            descriptionTextLayoutParams.addRule(RIGHT_OF, iconView.getId());
            descriptionTextLayoutParams.addRule(LEFT_OF, callToActionView.getId());
        }
        descriptionTextLayoutParams.setMargins(0, 0, 0, mDescriptionTextMarginVerticalPx);
        descriptionView.setLayoutParams(descriptionTextLayoutParams);
        descriptionView.setLines(1);
        descriptionView.setGravity(Gravity.CENTER_VERTICAL);
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDescriptionTextSizePx);
        descriptionView.setVisibility(VISIBLE);
    }

    /**
     * Tallest arrangement: a large icon at the top start with a title and a two-line description
     * beside it. When fitsPortrait, the call-to-action becomes a full-width bar along the bottom
     * under the icon; otherwise it is a button centred vertically at the end edge, and title and
     * description stop before it.
     */
    private void layoutLarge(Context context) {
        final int mIconMarginHorizontalPx;
        final int mIconMarginVerticalPx;
        final int mIconSizePx;
        // At adHeight 240, portrait gives margins of 240 / 24 = 10 px and an icon of 240 / 4 * 3 -
        // 20 = 160 px, leaving the bottom quarter for the bar; otherwise margins are 240 / 8 = 30
        // px and the icon is 240 / 8 * 6 = 180 px, so icon plus top and bottom margins span all
        // 240 px.
        if (fitsPortrait) {
            mIconMarginHorizontalPx = adHeight / 24;
            mIconMarginVerticalPx = adHeight / 24;
            mIconSizePx = adHeight / 4 * 3 - mIconMarginVerticalPx * 2;
        } else {
            mIconMarginHorizontalPx = adHeight / 8;
            mIconMarginVerticalPx = adHeight / 8;
            mIconSizePx = adHeight / 8 * 6;
        }
        final RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(mIconSizePx, mIconSizePx);
        iconLayoutParams.addRule(ALIGN_PARENT_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            iconLayoutParams.addRule(ALIGN_PARENT_START);
        } else {
            iconLayoutParams.addRule(ALIGN_PARENT_LEFT);
        }
        iconLayoutParams.setMargins(mIconMarginVerticalPx,
                mIconMarginVerticalPx, mIconMarginHorizontalPx, mIconMarginVerticalPx);
        iconView.setLayoutParams(iconLayoutParams);

        final int mPrivacyIconSizePx = DensityUtil.dipToPixelsRounded(12, context);
        final int mPrivacyIconMarginHorizontalPx = DensityUtil.dipToPixelsRounded(1, context);
        final int mPrivacyIconMarginVerticalPx = DensityUtil.dipToPixelsRounded(1, context);
        final RelativeLayout.LayoutParams privacyIconLayoutParams =
                new RelativeLayout.LayoutParams(mPrivacyIconSizePx, mPrivacyIconSizePx);
        privacyIconLayoutParams.addRule(ALIGN_PARENT_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            privacyIconLayoutParams.addRule(ALIGN_PARENT_END);
        } else {
            privacyIconLayoutParams.addRule(ALIGN_PARENT_RIGHT);
        }
        privacyIconLayoutParams.setMargins(mPrivacyIconMarginHorizontalPx,
                mPrivacyIconMarginVerticalPx, mPrivacyIconMarginHorizontalPx, mPrivacyIconMarginVerticalPx);
        privacyIconView.setLayoutParams(privacyIconLayoutParams);

        final float mSponsoredTextSizePx = DensityUtil.dipToPixels(10, context);
        final int mSponsoredTextMarginHorizontalPx = DensityUtil.dipToPixelsRounded(1, context);
        final int mSponsoredTextMarginVerticalPx = DensityUtil.dipToPixelsRounded(1, context);
        final RelativeLayout.LayoutParams sponsoredTextLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Unlike the medium arrangement, the label always sits in the top row beside the privacy
        // icon, whatever the width.
        sponsoredTextLayoutParams.addRule(ALIGN_PARENT_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            sponsoredTextLayoutParams.addRule(START_OF, privacyIconView.getId());
        } else {
            sponsoredTextLayoutParams.addRule(LEFT_OF, privacyIconView.getId());
        }
        sponsoredTextLayoutParams.setMargins(mSponsoredTextMarginHorizontalPx, mSponsoredTextMarginVerticalPx,
                mSponsoredTextMarginHorizontalPx, mSponsoredTextMarginVerticalPx);
        sponsoredLabelView.setLayoutParams(sponsoredTextLayoutParams);
        sponsoredLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSponsoredTextSizePx);

        final float mTitleTextSizePx;
        final int mTitleTextMarginVerticalPx;
        // Title text is adHeight / 6, 40 px at 240 px. The vertical margin matches the icon margin
        // for the same width case, 10 px or 30 px at 240 px, so the title's top lines up with the
        // icon's top.
        if (fitsPortrait) {
            mTitleTextMarginVerticalPx = adHeight / 24;
            mTitleTextSizePx = adHeight / 6f;
        } else {
            mTitleTextMarginVerticalPx = adHeight / 8;
            mTitleTextSizePx = adHeight / 6f;
        }
        final RelativeLayout.LayoutParams titleTextLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleTextLayoutParams.addRule(ALIGN_PARENT_TOP);
        if (fitsPortrait) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                titleTextLayoutParams.addRule(END_OF, iconView.getId());
                titleTextLayoutParams.addRule(START_OF, sponsoredLabelView.getId());
            } else {
                titleTextLayoutParams.addRule(RIGHT_OF, iconView.getId());
                titleTextLayoutParams.addRule(LEFT_OF, sponsoredLabelView.getId());
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                titleTextLayoutParams.addRule(END_OF, iconView.getId());
                titleTextLayoutParams.addRule(START_OF, callToActionView.getId());
            } else {
                titleTextLayoutParams.addRule(RIGHT_OF, iconView.getId());
                titleTextLayoutParams.addRule(LEFT_OF, callToActionView.getId());
            }
        }
        titleTextLayoutParams.setMargins(0, mTitleTextMarginVerticalPx, 0, mTitleTextMarginVerticalPx);
        titleView.setLayoutParams(titleTextLayoutParams);
        titleView.setLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextSizePx);

        final float mDescriptionTextSizePx;
        final int mDescriptionMaxTextLines;
        final int mDescriptionTextMarginHorizontalPx;
        // Two lines are allowed; at adHeight 240 the text is 240 / 7, about 34.3 px, in portrait
        // and 40 px otherwise.
        if (fitsPortrait) {
            mDescriptionTextMarginHorizontalPx = adHeight / 24;
            mDescriptionMaxTextLines = 2;
            mDescriptionTextSizePx = adHeight / 7f;
        } else {
            mDescriptionMaxTextLines = 2;
            mDescriptionTextMarginHorizontalPx = 0;
            mDescriptionTextSizePx = adHeight / 6f;
        }
        final RelativeLayout.LayoutParams descriptionTextLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        descriptionTextLayoutParams.addRule(RelativeLayout.BELOW, titleView.getId());
        // In portrait width the description runs to the parent end with an end margin of adHeight
        // / 24, since the call-to-action is below it rather than beside it.
        if (fitsPortrait) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                descriptionTextLayoutParams.addRule(END_OF, iconView.getId());
                descriptionTextLayoutParams.addRule(ALIGN_PARENT_END);
            } else {
                descriptionTextLayoutParams.addRule(RIGHT_OF, iconView.getId());
                descriptionTextLayoutParams.addRule(ALIGN_PARENT_RIGHT);
            }
            descriptionTextLayoutParams.setMargins(0, 0, mDescriptionTextMarginHorizontalPx, 0);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                descriptionTextLayoutParams.addRule(END_OF, iconView.getId());
                descriptionTextLayoutParams.addRule(START_OF, callToActionView.getId());
            } else {
                descriptionTextLayoutParams.addRule(RIGHT_OF, iconView.getId());
                descriptionTextLayoutParams.addRule(LEFT_OF, callToActionView.getId());
            }
        }
        descriptionView.setLayoutParams(descriptionTextLayoutParams);
        descriptionView.setLines(mDescriptionMaxTextLines);
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDescriptionTextSizePx);
        descriptionView.setVisibility(VISIBLE);

        final int mCallToActionTextMarginHorizontalPx;
        final int mCallToActionTextPaddingHorizontalPx = DensityUtil.dipToPixelsRounded(10, context);
        final int mCallToActionTextPaddingVerticalPx = DensityUtil.dipToPixelsRounded(2, context);
        final int mCallToActionTextHeight;
        final int mCallToActionTextWidth;
        final float mCallToActionTextSizePx;
        // Portrait: the bar is adHeight / 4 high, 60 px at 240, and its text size is that height
        // less twice the 2 dp vertical padding, 56 px at a density of 1. Otherwise the height is
        // 240 / 7 * 3 = 34 * 3 = 102 px, and the text size 102 / 2 = 51 px is an int division done
        // before the result becomes a float.
        if (fitsPortrait) {
            mCallToActionTextWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
            mCallToActionTextMarginHorizontalPx = 0;
            mCallToActionTextHeight = adHeight / 4;
            mCallToActionTextSizePx = mCallToActionTextHeight - mCallToActionTextPaddingVerticalPx * 2;
        } else {
            mCallToActionTextWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;
            mCallToActionTextMarginHorizontalPx = adHeight / 8;
            mCallToActionTextHeight = adHeight / 7 * 3;
            mCallToActionTextSizePx = mCallToActionTextHeight / 2;
        }
        final RelativeLayout.LayoutParams callToActionTextLayoutParams =
                new RelativeLayout.LayoutParams(mCallToActionTextWidth, mCallToActionTextHeight);
        // Bottom alignment together with BELOW the icon makes the bar fill the space under the
        // icon, and aligning to both start and end stretches it across the full width; the padding
        // is cleared so the text has the whole bar.
        if (fitsPortrait) {
            callToActionTextLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
            callToActionTextLayoutParams.addRule(RelativeLayout.BELOW, iconView.getId());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                callToActionTextLayoutParams.addRule(ALIGN_PARENT_END);
                callToActionTextLayoutParams.addRule(ALIGN_PARENT_START);
            } else {
                callToActionTextLayoutParams.addRule(ALIGN_PARENT_RIGHT);
                callToActionTextLayoutParams.addRule(ALIGN_PARENT_LEFT);
            }
            callToActionView.setLayoutParams(callToActionTextLayoutParams);
            callToActionView.setPadding(0, 0, 0, 0);
        } else {
            // The wide case keeps the button at the end edge, centred vertically, with adHeight /
            // 8 margins on both sides; horizontal padding widens it around its WRAP_CONTENT text.
            callToActionTextLayoutParams.addRule(CENTER_IN_PARENT);
            callToActionTextLayoutParams.addRule(CENTER_VERTICAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                callToActionTextLayoutParams.addRule(ALIGN_PARENT_END);
            } else {
                callToActionTextLayoutParams.addRule(ALIGN_PARENT_RIGHT);
            }
            callToActionTextLayoutParams.setMargins(mCallToActionTextMarginHorizontalPx, 0, mCallToActionTextMarginHorizontalPx, 0);
            callToActionView.setLayoutParams(callToActionTextLayoutParams);
            callToActionView.setPadding(mCallToActionTextPaddingHorizontalPx, 0,
                    mCallToActionTextPaddingHorizontalPx, 0);
        }
        // Gravity and text size are set after the branch so both cases get them.
        callToActionView.setGravity(Gravity.CENTER);
        callToActionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCallToActionTextSizePx);
    }

    /**
     * Copies the stored colours, typefaces and style flags onto this view and the four text
     * children; the two image views get nothing. setTypeface with a style applies bold or normal
     * on top of the given typeface, so with the defaults the title is bold and the other texts are
     * normal. The call-to-action also gets its own background colour, drawn behind its padded
     * text.
     */
    private void applyTextStyles() {
        setBackgroundColor(backgroundColor);
        if (titleView != null) {
            titleView.setTypeface(titleTypeface, titleTextStyle);
            titleView.setTextColor(titleColor);
        }
        if (descriptionView != null) {
            descriptionView.setTypeface(descriptionTypeface, descriptionTextStyle);
            descriptionView.setTextColor(descriptionColor);
        }
        if (sponsoredLabelView != null) {
            sponsoredLabelView.setTypeface(sponsoredLabelTypeface, sponsoredLabelTextStyle);
            sponsoredLabelView.setTextColor(sponsoredLabelColor);
        }
        if (callToActionView != null) {
            callToActionView.setTypeface(callToActionTypeface, callToActionTextStyle);
            callToActionView.setTextColor(callToActionColor);
            callToActionView.setBackgroundColor(callToActionBackgroundColor);
        }
    }
}
