package com.branotor.VisualCommerceCPP;

import java.util.ArrayList;

/** Mesh geometry read from a ".vc" file: groups of sub-meshes. */
public final class MeshObject {
    private final ArrayList<ArrayList<SubMesh>> subMeshes;

    MeshObject(ArrayList<ArrayList<SubMesh>> subMeshes) {
        this.subMeshes = subMeshes;
    }

    public ArrayList<ArrayList<SubMesh>> getSubMeshes() {
        return subMeshes;
    }
}
