package com.branotor.VisualCommerceCPP;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads a product binary (.mxtd). The layout, big-endian as java.io.DataOutputStream writes it
 * (str = writeUTF, list(x) = an int count then that many x, floats(n) = n floats):
 * <pre>
 * file      = "MXTD" product
 * product   = str productId, floats(6) bounds center xyz and size xyz, virtual, list(assembly)
 * virtual   = str vcn, mesh, list(slot), list(step)
 * mesh      = asset, bool hasMaterial, [material]
 * asset     = str vcn, list(str variantId)
 * material  = asset, floats(8) tiling, list(str name, str value) properties, list(asset) textures
 * tiling    = scale xy, offset xy, detail scale xy, detail offset xy
 * slot      = int id, byte materialIndex, byte meshIndex, short pluginId, str groupId, str macName, floats(8) tiling, material
 * step      = int id, str stepType, str defaultVcn, bool materialSwap, bool visible,
 *             list(floats(6) mount point position xyz and Euler angles xyz), list(str macName)
 * assembly  = int stepId (a step of this product), str selectedProductId
 * </pre>
 */
public final class BinaryReader {
    static final int MAGIC = 0x4D585444; // "MXTD"

    private BinaryReader() {}

    public static final class CppProxy {
        /** The product, or null when the bytes are not a whole product binary. */
        public static Product loadBinaryFileData(byte[] data) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                return in.readInt() == MAGIC ? product(in) : null;
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
    }

    private static Product product(DataInputStream in) throws IOException {
        HashMap<String, Object> values = new HashMap<>();
        values.put("product_id", in.readUTF());
        for (String axis : new String[] {"center_x", "center_y", "center_z", "size_x", "size_y", "size_z"})
            values.put("r_model_space_bounds_" + axis, in.readFloat());
        String vcn = in.readUTF();
        Asset meshAsset = asset(in);
        Mesh mesh = new Mesh(meshAsset, in.readBoolean() ? material(in) : null);
        ArrayList<VirtualProductMaterial> slots = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) {
            int id = in.readInt();
            byte materialIndex = in.readByte(), meshIndex = in.readByte();
            short pluginId = in.readShort();
            String groupId = in.readUTF(), macName = in.readUTF();
            float[] t = floats(in, 8);
            Material material = material(in);
            slots.add(new VirtualProductMaterial(new DataVirtualProductMaterial(id, vcn, material.getAsset().getDataAsset().getVcn(),
                    materialIndex, meshIndex, t[0], t[1], t[2], t[3], t[4], t[5], t[6], t[7], groupId, macName, pluginId), material));
        }
        ArrayList<AssemblyWizardStep> steps = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) {
            DataAssemblyWizardStep data = new DataAssemblyWizardStep(in.readInt(), in.readUTF(), in.readUTF(), in.readBoolean(), in.readBoolean());
            ArrayList<AssemblyWizardStepMountPoint> mountPoints = new ArrayList<>();
            for (int j = in.readInt(); j > 0; j--) {
                float[] p = floats(in, 6);
                mountPoints.add(new AssemblyWizardStepMountPoint(new DataAssemblyWizardStepMountPoint(p[0], p[1], p[2], p[3], p[4], p[5])));
            }
            ArrayList<DataMac> macs = new ArrayList<>();
            for (int j = in.readInt(); j > 0; j--) macs.add(new DataMac(in.readUTF()));
            steps.add(new AssemblyWizardStep(data, mountPoints, macs));
        }
        ArrayList<ProductAssembly> assemblies = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) {
            int stepId = in.readInt();
            HashMap<String, Object> selected = new HashMap<>();
            selected.put("product_id", in.readUTF());
            AssemblyWizardStep step = null;
            for (AssemblyWizardStep s : steps) if (s.getDataAssemblyWizardStep().getId() == stepId) step = s;
            assemblies.add(new ProductAssembly(step, new Product(Product.dataProduct(selected), null, null)));
        }
        return new Product(Product.dataProduct(values), new VirtualProduct(mesh, slots, new AssemblyWizard(steps)), assemblies);
    }

    private static Asset asset(DataInputStream in) throws IOException {
        String vcn = in.readUTF();
        ArrayList<DataVariant> variants = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) {
            String id = in.readUTF();
            variants.add(new DataVariant(id, vcn, "", id.substring(id.lastIndexOf('.') + 1), "", "", false, "", "", true));
        }
        return new Asset(new DataAsset(vcn), variants);
    }

    private static Material material(DataInputStream in) throws IOException {
        Asset asset = asset(in);
        String vcn = asset.getDataAsset().getVcn();
        float[] t = floats(in, 8);
        ArrayList<DataMaterialProperty> properties = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) properties.add(new DataMaterialProperty(properties.size(), vcn, in.readUTF(), in.readUTF(), ""));
        ArrayList<MaterialTexture> textures = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) textures.add(new MaterialTexture(new Texture(asset(in))));
        return new Material(asset, new DataMaterial(vcn, (byte) 0, "", (byte) 0, (byte) 0, t[0], t[1], t[2], t[3], t[4], t[5], t[6], t[7]),
                properties, textures);
    }

    private static float[] floats(DataInputStream in, int count) throws IOException {
        float[] values = new float[count];
        for (int i = 0; i < count; i++) values[i] = in.readFloat();
        return values;
    }
}
