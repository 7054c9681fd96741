/*
 * Immutable pair of two strings, a vcn and a metadata string, kept exactly as passed to the
 * constructor and exposed through the getters, the public fields and toString.
 */
package com.branotor.VisualCommerceCPP;

public final class DataImage {
    public final String mVcn;
    public final String mMetadata;

    public DataImage(String vcn, String metadata) {
        this.mVcn = vcn;
        this.mMetadata = metadata;
    }

    public String getMetadata() {
        return this.mMetadata;
    }

    public String getVcn() {
        return this.mVcn;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataImage{mVcn=");
        sb.append(this.mVcn);
        sb.append(",mMetadata=");
        sb.append(this.mMetadata);
        sb.append("}");
        return sb.toString();
    }
}
