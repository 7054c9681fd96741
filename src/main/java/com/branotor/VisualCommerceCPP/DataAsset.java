package com.branotor.VisualCommerceCPP;

/** Immutable asset record: its VCN. */
public final class DataAsset {
    public final String mVcn;

    public DataAsset(String vcn) {
        this.mVcn = vcn;
    }

    public String getVcn() {
        return this.mVcn;
    }
}
