/*
 * Holds an immutable record of ten values, eight strings and two booleans, set once by the
 * constructor and exposed through public final fields and getters. mDeleted and mEnabled are
 * independent stored flags; nothing here stops both being true or derives one from the other. mMd5
 * is kept as a string and is never computed or compared in this class.
 */
package com.branotor.VisualCommerceCPP;

public final class DataVariant {
    public final String mId;
    public final String mAssetVcn;
    public final String mVariantType;
    public final String mExtension;
    public final String mLod;
    public final String mClassification;
    public final boolean mDeleted;
    public final String mMetadata;
    public final String mMd5;
    public final boolean mEnabled;

    /**
     * All parameters are positional, so swapping deleted and enabled, or any two strings, compiles
     * without error and stores values under the wrong names.
     */
    public DataVariant(String id, String assetVcn, String variantType, String extension, String lod, String classification, boolean deleted, String metadata, String md5, boolean enabled) {
        this.mId = id;
        this.mAssetVcn = assetVcn;
        this.mVariantType = variantType;
        this.mExtension = extension;
        this.mLod = lod;
        this.mClassification = classification;
        this.mDeleted = deleted;
        this.mMetadata = metadata;
        this.mMd5 = md5;
        this.mEnabled = enabled;
    }

    public String getAssetVcn() {
        return this.mAssetVcn;
    }

    public String getClassification() {
        return this.mClassification;
    }

    public boolean getDeleted() {
        return this.mDeleted;
    }

    public boolean getEnabled() {
        return this.mEnabled;
    }

    public String getExtension() {
        return this.mExtension;
    }

    public String getId() {
        return this.mId;
    }

    public String getLod() {
        return this.mLod;
    }

    public String getMd5() {
        return this.mMd5;
    }

    public String getMetadata() {
        return this.mMetadata;
    }

    public String getVariantType() {
        return this.mVariantType;
    }

    /**
     * Prints every field in constructor order; the metadata string is printed whole, so long
     * metadata makes long output.
     */
    public String toString() {
        return "DataVariant{mId=" + this.mId + ",mAssetVcn=" + this.mAssetVcn + ",mVariantType=" + this.mVariantType + ",mExtension=" + this.mExtension + ",mLod=" + this.mLod + ",mClassification=" + this.mClassification + ",mDeleted=" + this.mDeleted + ",mMetadata=" + this.mMetadata + ",mMd5=" + this.mMd5 + ",mEnabled=" + this.mEnabled + "}";
    }
}
