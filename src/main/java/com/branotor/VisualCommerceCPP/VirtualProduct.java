package com.branotor.VisualCommerceCPP;

import java.util.ArrayList;

/** The 3D side of a product binary: its mesh, its material slots and its assembly wizard. */
public final class VirtualProduct {
    private final Mesh mesh;
    private final ArrayList<VirtualProductMaterial> virtualProductMaterials;
    private final AssemblyWizard assemblyWizard;

    VirtualProduct(Mesh mesh, ArrayList<VirtualProductMaterial> virtualProductMaterials, AssemblyWizard assemblyWizard) {
        this.mesh = mesh;
        this.virtualProductMaterials = virtualProductMaterials;
        this.assemblyWizard = assemblyWizard;
    }

    public Mesh getMesh() {
        return mesh;
    }

    public ArrayList<VirtualProductMaterial> getVirtualProductMaterials() {
        return virtualProductMaterials;
    }

    public AssemblyWizard getAssemblyWizard() {
        return assemblyWizard;
    }
}
