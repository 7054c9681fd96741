package com.branotor.VisualCommerceCPP;

/** A material slot of a virtual product (mesh and material index) with the material it shows. */
public final class VirtualProductMaterial {
    private final DataVirtualProductMaterial dataVirtualProductMaterial;
    private final Material material;

    VirtualProductMaterial(DataVirtualProductMaterial dataVirtualProductMaterial, Material material) {
        this.dataVirtualProductMaterial = dataVirtualProductMaterial;
        this.material = material;
    }

    public DataVirtualProductMaterial getDataVirtualProductMaterial() {
        return dataVirtualProductMaterial;
    }

    public Material getMaterial() {
        return material;
    }
}
