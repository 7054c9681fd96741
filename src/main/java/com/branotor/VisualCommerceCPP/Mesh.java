package com.branotor.VisualCommerceCPP;

/** A virtual product's mesh: the asset whose ".vc" variant holds the geometry, and its material (may be null). */
public final class Mesh {
    private final Asset asset;
    private final Material material;

    Mesh(Asset asset, Material material) {
        this.asset = asset;
        this.material = material;
    }

    public Asset getAsset() {
        return asset;
    }

    public Material getMaterial() {
        return material;
    }
}
