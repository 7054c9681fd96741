/*
 * Holds an immutable record of a Vcn string, a texture type string and a tileable flag, each
 * stored as given; the flag's accessor is getTileable, and toString prints it as true or false.
 */
package com.branotor.VisualCommerceCPP;

public final class DataTexture {
    public final String mVcn;
    public final String mTextureType;
    public final boolean mTileable;

    public DataTexture(String vcn, String textureType, boolean tileable) {
        this.mVcn = vcn;
        this.mTextureType = textureType;
        this.mTileable = tileable;
    }

    public String getTextureType() {
        return this.mTextureType;
    }

    public boolean getTileable() {
        return this.mTileable;
    }

    public String getVcn() {
        return this.mVcn;
    }

    public String toString() {
        return "DataTexture{mVcn=" + this.mVcn + ",mTextureType=" + this.mTextureType + ",mTileable=" + this.mTileable + "}";
    }
}
