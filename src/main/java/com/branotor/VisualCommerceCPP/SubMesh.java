package com.branotor.VisualCommerceCPP;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One sub-mesh: xyz vertices and normals, xyzw tangents, uv sets (uv pairs each), one index list of
 * triangles per material slot and a map of material ids.
 */
public final class SubMesh {
    private final ArrayList<Float> vertices;
    private final ArrayList<Float> normals;
    private final ArrayList<Float> tangents;
    private final ArrayList<ArrayList<Float>> uvs;
    private final ArrayList<ArrayList<Short>> triangles;
    private final HashMap<Short, Short> materialIDs;

    SubMesh(ArrayList<Float> vertices, ArrayList<Float> normals, ArrayList<Float> tangents, ArrayList<ArrayList<Float>> uvs,
            ArrayList<ArrayList<Short>> triangles, HashMap<Short, Short> materialIDs) {
        this.vertices = vertices;
        this.normals = normals;
        this.tangents = tangents;
        this.uvs = uvs;
        this.triangles = triangles;
        this.materialIDs = materialIDs;
    }

    public ArrayList<Float> getVertices() {
        return vertices;
    }

    public ArrayList<Float> getNormals() {
        return normals;
    }

    public ArrayList<Float> getTangents() {
        return tangents;
    }

    public ArrayList<ArrayList<Float>> getUVs() {
        return uvs;
    }

    public ArrayList<ArrayList<Short>> getTriangles() {
        return triangles;
    }

    public HashMap<Short, Short> getMaterialIDs() {
        return materialIDs;
    }
}
