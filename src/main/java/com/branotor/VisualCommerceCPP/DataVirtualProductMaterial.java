/*
 * Holds an immutable record linking a virtual product Vcn to a material Vcn, with two byte
 * indices, two groups of four float scale and offset values, two strings and a short, all set once
 * by the constructor. Getters and public final fields return the same values; no method here
 * applies or checks the scales or offsets. Equality is by reference, since equals and hashCode are
 * not overridden.
 */
package com.branotor.VisualCommerceCPP;

public final class DataVirtualProductMaterial {
    public final int mId;
    public final String mVirtualProductVcn;
    public final String mMaterialVcn;
    /**
     * Both indices are signed bytes holding -128 to 127; an index above 127 has to be cast from
     * int, so (byte) 130 is stored as -126 and reads back negative.
     */
    public final byte mMaterialIndex;
    public final byte mMeshIndex;
    /**
     * Eight float parameters follow the two bytes in the constructor, in the order scaleX, scaleY,
     * offsetX, offsetY and then the detail values in the same pattern; swapping any two still
     * compiles.
     */
    public final float mScaleX;
    public final float mScaleY;
    public final float mOffsetX;
    public final float mOffsetY;
    public final float mDetailScaleX;
    public final float mDetailScaleY;
    public final float mDetailOffsetX;
    public final float mDetailOffsetY;
    public final String mGroupId;
    public final String mMacName;
    /**
     * A short holds -32768 to 32767; a larger id cast from int wraps, for example (short) 40000
     * becomes -25536.
     */
    public final short mPluginId;

    public DataVirtualProductMaterial(int id, String virtualProductVcn, String materialVcn, byte materialIndex, byte meshIndex, float scaleX, float scaleY, float offsetX, float offsetY, float detailScaleX, float detailScaleY, float detailOffsetX, float detailOffsetY, String groupId, String macName, short pluginId) {
        this.mId = id;
        this.mVirtualProductVcn = virtualProductVcn;
        this.mMaterialVcn = materialVcn;
        this.mMaterialIndex = materialIndex;
        this.mMeshIndex = meshIndex;
        this.mScaleX = scaleX;
        this.mScaleY = scaleY;
        this.mOffsetX = offsetX;
        this.mOffsetY = offsetY;
        this.mDetailScaleX = detailScaleX;
        this.mDetailScaleY = detailScaleY;
        this.mDetailOffsetX = detailOffsetX;
        this.mDetailOffsetY = detailOffsetY;
        this.mGroupId = groupId;
        this.mMacName = macName;
        this.mPluginId = pluginId;
    }

    public float getDetailOffsetX() {
        return this.mDetailOffsetX;
    }

    public float getDetailOffsetY() {
        return this.mDetailOffsetY;
    }

    public float getDetailScaleX() {
        return this.mDetailScaleX;
    }

    public float getDetailScaleY() {
        return this.mDetailScaleY;
    }

    public String getGroupId() {
        return this.mGroupId;
    }

    public int getId() {
        return this.mId;
    }

    public String getMacName() {
        return this.mMacName;
    }

    public byte getMaterialIndex() {
        return this.mMaterialIndex;
    }

    public String getMaterialVcn() {
        return this.mMaterialVcn;
    }

    public byte getMeshIndex() {
        return this.mMeshIndex;
    }

    public float getOffsetX() {
        return this.mOffsetX;
    }

    public float getOffsetY() {
        return this.mOffsetY;
    }

    public short getPluginId() {
        return this.mPluginId;
    }

    public float getScaleX() {
        return this.mScaleX;
    }

    public float getScaleY() {
        return this.mScaleY;
    }

    public String getVirtualProductVcn() {
        return this.mVirtualProductVcn;
    }

    public String toString() {
        return "DataVirtualProductMaterial{mId=" + this.mId + ",mVirtualProductVcn=" + this.mVirtualProductVcn + ",mMaterialVcn=" + this.mMaterialVcn + ",mMaterialIndex=" + this.mMaterialIndex + ",mMeshIndex=" + this.mMeshIndex + ",mScaleX=" + this.mScaleX + ",mScaleY=" + this.mScaleY + ",mOffsetX=" + this.mOffsetX + ",mOffsetY=" + this.mOffsetY + ",mDetailScaleX=" + this.mDetailScaleX + ",mDetailScaleY=" + this.mDetailScaleY + ",mDetailOffsetX=" + this.mDetailOffsetX + ",mDetailOffsetY=" + this.mDetailOffsetY + ",mGroupId=" + this.mGroupId + ",mMacName=" + this.mMacName + ",mPluginId=" + this.mPluginId + "}";
    }
}
