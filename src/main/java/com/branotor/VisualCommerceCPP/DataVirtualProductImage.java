/*
 * Pairs a virtual product Vcn string with an image Vcn string in a final, immutable holder; both
 * are stored unchecked, the getters return them unchanged, and toString prints null for a missing
 * value.
 */
package com.branotor.VisualCommerceCPP;

public final class DataVirtualProductImage {
    public final String mVirtualProductVcn;
    public final String mImageVcn;

    public DataVirtualProductImage(String virtualProductVcn, String imageVcn) {
        this.mVirtualProductVcn = virtualProductVcn;
        this.mImageVcn = imageVcn;
    }

    public String getImageVcn() {
        return this.mImageVcn;
    }

    public String getVirtualProductVcn() {
        return this.mVirtualProductVcn;
    }

    public String toString() {
        return "DataVirtualProductImage{mVirtualProductVcn=" + this.mVirtualProductVcn + ",mImageVcn=" + this.mImageVcn + "}";
    }
}
