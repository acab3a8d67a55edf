package com.nordenor.android.sdk.nativeads.asset;

/**
 * Internal base class used to handle different assets with various media types.
 */
abstract class BaseAsset {

    /**
     * Used to indicate image media type
     */
    public static final int MEDIA_TYPE_IMAGE = 0;
    /**
     * Used to indicate video media type
     */
    public static final int MEDIA_TYPE_VIDEO = 1;

    /**
     * Not checked: any int is accepted, though subclasses pass MEDIA_TYPE_IMAGE or
     * MEDIA_TYPE_VIDEO.
     */
    private int type;
    private String url;

    /**
     * Creates asset with {@code type} and {@code url}.
     *
     * @param type asset type, one of the {@link BaseAsset#MEDIA_TYPE_IMAGE}
     *             or {@link BaseAsset#MEDIA_TYPE_VIDEO}
     * @param url  asset url
     */
    BaseAsset(int type, String url) {
        this.type = type;
        // May be null, as for image assets built from a bitmap or drawable.
        this.url = url;
    }

    /**
     * Returns asset type
     *
     * @return asset type, one of the {@link BaseAsset#MEDIA_TYPE_IMAGE}
     * or {@link BaseAsset#MEDIA_TYPE_VIDEO}
     */
    public int getType() {
        return type;
    }

    /**
     * Returns url associated with this asset
     *
     * @return asset url.
     */
    public String getUrl() {
        return url;
    }

}
