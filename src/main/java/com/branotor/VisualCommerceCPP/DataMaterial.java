/*
 * Immutable material description keyed by a vcn string. It holds a render queue, platform and
 * shader, each stored in a byte, a global illumination flags string, and main and detail scale and
 * offset pairs as floats. The constructor assigns all thirteen arguments, the getters return them,
 * and toString prints them. DataMaterialKeyword, DataMaterialProperty and DataMaterialTexture keep
 * their own rows and carry the material vcn as a String.
 */
package com.branotor.VisualCommerceCPP;

public final class DataMaterial {
    public final String mVcn;
    /**
     * A byte holds -128 to 127, so a caller passing a larger int must cast it and the value wraps.
     * For example, (byte) 200 is stored as -56.
     */
    public final byte mRenderQueue;
    public final String mGlobalIlluminationFlags;
    public final byte mPlatform;
    public final byte mShader;
    public final float mScaleX;
    public final float mScaleY;
    public final float mOffsetX;
    public final float mOffsetY;
    public final float mDetailScaleX;
    public final float mDetailScaleY;
    public final float mDetailOffsetX;
    public final float mDetailOffsetY;

    /**
     * Eight float arguments follow in this order: scale X/Y, offset X/Y, detail scale X/Y, detail
     * offset X/Y. All are stored without checks, so a zero scale stays zero.
     */
    public DataMaterial(String vcn, byte renderQueue, String globalIlluminationFlags, byte platform, byte shader, float scaleX, float scaleY, float offsetX, float offsetY, float detailScaleX, float detailScaleY, float detailOffsetX, float detailOffsetY) {
        this.mVcn = vcn;
        this.mRenderQueue = renderQueue;
        this.mGlobalIlluminationFlags = globalIlluminationFlags;
        this.mPlatform = platform;
        this.mShader = shader;
        this.mScaleX = scaleX;
        this.mScaleY = scaleY;
        this.mOffsetX = offsetX;
        this.mOffsetY = offsetY;
        this.mDetailScaleX = detailScaleX;
        this.mDetailScaleY = detailScaleY;
        this.mDetailOffsetX = detailOffsetX;
        this.mDetailOffsetY = detailOffsetY;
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

    public String getGlobalIlluminationFlags() {
        return this.mGlobalIlluminationFlags;
    }

    public float getOffsetX() {
        return this.mOffsetX;
    }

    public float getOffsetY() {
        return this.mOffsetY;
    }

    public byte getPlatform() {
        return this.mPlatform;
    }

    public byte getRenderQueue() {
        return this.mRenderQueue;
    }

    public float getScaleX() {
        return this.mScaleX;
    }

    public float getScaleY() {
        return this.mScaleY;
    }

    public byte getShader() {
        return this.mShader;
    }

    public String getVcn() {
        return this.mVcn;
    }

    /**
     * Bytes are appended through append(int), so a render queue byte of -56 prints as
     * mRenderQueue=-56, not as a character.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataMaterial{mVcn=");
        sb.append(this.mVcn);
        sb.append(",mRenderQueue=");
        sb.append(this.mRenderQueue);
        sb.append(",mGlobalIlluminationFlags=");
        sb.append(this.mGlobalIlluminationFlags);
        sb.append(",mPlatform=");
        sb.append(this.mPlatform);
        sb.append(",mShader=");
        sb.append(this.mShader);
        sb.append(",mScaleX=");
        sb.append(this.mScaleX);
        sb.append(",mScaleY=");
        sb.append(this.mScaleY);
        sb.append(",mOffsetX=");
        sb.append(this.mOffsetX);
        sb.append(",mOffsetY=");
        sb.append(this.mOffsetY);
        sb.append(",mDetailScaleX=");
        sb.append(this.mDetailScaleX);
        sb.append(",mDetailScaleY=");
        sb.append(this.mDetailScaleY);
        sb.append(",mDetailOffsetX=");
        sb.append(this.mDetailOffsetX);
        sb.append(",mDetailOffsetY=");
        sb.append(this.mDetailOffsetY);
        sb.append("}");
        return sb.toString();
    }
}
