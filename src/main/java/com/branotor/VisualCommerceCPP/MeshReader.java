package com.branotor.VisualCommerceCPP;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads a mesh file (.vc). The layout, big-endian as java.io.DataOutputStream writes it
 * (list(x) = an int count then that many x):
 * <pre>
 * file     = "MXVC" list(list(submesh))
 * submesh  = list(float) vertices xyz, list(float) normals xyz, list(float) tangents xyzw,
 *            list(list(float)) uv sets, list(list(short)) triangle indices per material slot,
 *            list(short key, short value) material ids
 * </pre>
 */
public final class MeshReader {
    static final int MAGIC = 0x4D585643; // "MXVC"

    private MeshReader() {}

    public static final class CppProxy {
        /** The mesh, or null when the bytes are not a whole mesh file. */
        public static MeshObject loadVCFileData(byte[] data) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                if (in.readInt() != MAGIC) return null;
                ArrayList<ArrayList<SubMesh>> groups = new ArrayList<>();
                for (int i = in.readInt(); i > 0; i--) {
                    ArrayList<SubMesh> group = new ArrayList<>();
                    for (int j = in.readInt(); j > 0; j--) {
                        ArrayList<Float> vertices = floats(in), normals = floats(in), tangents = floats(in);
                        ArrayList<ArrayList<Float>> uvs = new ArrayList<>();
                        for (int k = in.readInt(); k > 0; k--) uvs.add(floats(in));
                        ArrayList<ArrayList<Short>> triangles = new ArrayList<>();
                        for (int k = in.readInt(); k > 0; k--) {
                            ArrayList<Short> indices = new ArrayList<>();
                            for (int n = in.readInt(); n > 0; n--) indices.add(in.readShort());
                            triangles.add(indices);
                        }
                        HashMap<Short, Short> materialIDs = new HashMap<>();
                        for (int k = in.readInt(); k > 0; k--) materialIDs.put(in.readShort(), in.readShort());
                        group.add(new SubMesh(vertices, normals, tangents, uvs, triangles, materialIDs));
                    }
                    groups.add(group);
                }
                return new MeshObject(groups);
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
    }

    private static ArrayList<Float> floats(DataInputStream in) throws IOException {
        ArrayList<Float> values = new ArrayList<>();
        for (int n = in.readInt(); n > 0; n--) values.add(in.readFloat());
        return values;
    }
}
