/*
 * Immutable row that attaches one texture, named by its vcn, to a material vcn under an int id,
 * with its own scale and offset pair as floats. The constructor sets the fields once, and they are
 * read through the getters, the public fields or toString. Nothing here combines these values with
 * the scale and offset held in DataMaterial.
 */
package com.branotor.VisualCommerceCPP;

public final class DataMaterialTexture {
    public final int mId;
    public final String mMaterialVcn;
    public final String mTextureVcn;
    public final float mScaleX;
    public final float mScaleY;
    public final float mOffsetX;
    public final float mOffsetY;

    /**
     * In the argument list scale comes before offset, and X before Y. Values such as a scale of 0
     * or a negative offset are stored unchanged.
     */
    public DataMaterialTexture(int id, String materialVcn, String textureVcn, float scaleX, float scaleY, float offsetX, float offsetY) {
        this.mId = id;
        this.mMaterialVcn = materialVcn;
        this.mTextureVcn = textureVcn;
        this.mScaleX = scaleX;
        this.mScaleY = scaleY;
        this.mOffsetX = offsetX;
        this.mOffsetY = offsetY;
    }

    public int getId() {
        return this.mId;
    }

    public String getMaterialVcn() {
        return this.mMaterialVcn;
    }

    public float getOffsetX() {
        return this.mOffsetX;
    }

    public float getOffsetY() {
        return this.mOffsetY;
    }

    public float getScaleX() {
        return this.mScaleX;
    }

    public float getScaleY() {
        return this.mScaleY;
    }

    public String getTextureVcn() {
        return this.mTextureVcn;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataMaterialTexture{mId=");
        sb.append(this.mId);
        sb.append(",mMaterialVcn=");
        sb.append(this.mMaterialVcn);
        sb.append(",mTextureVcn=");
        sb.append(this.mTextureVcn);
        sb.append(",mScaleX=");
        sb.append(this.mScaleX);
        sb.append(",mScaleY=");
        sb.append(this.mScaleY);
        sb.append(",mOffsetX=");
        sb.append(this.mOffsetX);
        sb.append(",mOffsetY=");
        sb.append(this.mOffsetY);
        sb.append("}");
        return sb.toString();
    }
}
