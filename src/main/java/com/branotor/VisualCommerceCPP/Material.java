/*
 * Groups the four parts of a material, all set once in the package-private constructor, so only
 * this package builds materials.
 */
package com.branotor.VisualCommerceCPP;

import java.util.ArrayList;

/** A material: its asset (whose VCN names it), its record, its named properties and its textures. */
public final class Material {
    private final Asset asset;
    private final DataMaterial dataMaterial;
    private final ArrayList<DataMaterialProperty> materialProperties;
    private final ArrayList<MaterialTexture> materialTextures;

    /**
     * BinaryReader writes the asset's VCN into the DataMaterial and into each property too. The
     * getters below return these stored lists themselves, not copies.
     */
    Material(Asset asset, DataMaterial dataMaterial, ArrayList<DataMaterialProperty> materialProperties, ArrayList<MaterialTexture> materialTextures) {
        this.asset = asset;
        this.dataMaterial = dataMaterial;
        this.materialProperties = materialProperties;
        this.materialTextures = materialTextures;
    }

    public Asset getAsset() {
        return asset;
    }

    public DataMaterial getDataMaterial() {
        return dataMaterial;
    }

    public ArrayList<DataMaterialProperty> getMaterialProperties() {
        return materialProperties;
    }

    public ArrayList<MaterialTexture> getMaterialTextures() {
        return materialTextures;
    }
}
