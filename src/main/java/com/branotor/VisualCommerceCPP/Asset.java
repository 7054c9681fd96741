package com.branotor.VisualCommerceCPP;

import java.util.ArrayList;

/** A named asset and its downloadable variants (mesh files, textures at several resolutions). */
public final class Asset {
    private final DataAsset dataAsset;
    private final ArrayList<DataVariant> variants;

    Asset(DataAsset dataAsset, ArrayList<DataVariant> variants) {
        this.dataAsset = dataAsset;
        this.variants = variants;
    }

    public DataAsset getDataAsset() {
        return dataAsset;
    }

    public ArrayList<DataVariant> getVariants() {
        return variants;
    }
}
