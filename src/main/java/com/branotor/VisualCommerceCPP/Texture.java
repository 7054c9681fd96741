package com.branotor.VisualCommerceCPP;

/** A texture: the asset whose PNG variants hold the image at several resolutions. */
public final class Texture {
    private final Asset asset;

    Texture(Asset asset) {
        this.asset = asset;
    }

    public Asset getAsset() {
        return asset;
    }
}
