/*
 * Pairs a product id string with an image Vcn string in a final, immutable holder whose public
 * fields and getters return the same values; neither value is checked, so either may be null and
 * toString then prints null.
 */
package com.branotor.VisualCommerceCPP;

public final class DataProductImage {
    public final String mProductId;
    public final String mImageVcn;

    public DataProductImage(String productId, String imageVcn) {
        this.mProductId = productId;
        this.mImageVcn = imageVcn;
    }

    public String getImageVcn() {
        return this.mImageVcn;
    }

    public String getProductId() {
        return this.mProductId;
    }

    public String toString() {
        return "DataProductImage{mProductId=" + this.mProductId + ",mImageVcn=" + this.mImageVcn + "}";
    }
}
