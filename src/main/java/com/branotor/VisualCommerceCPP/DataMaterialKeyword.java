/*
 * Immutable row that links a material, by its vcn String, to one keyword String under an int id. A
 * material with several keywords needs one instance per keyword.
 */
package com.branotor.VisualCommerceCPP;

public final class DataMaterialKeyword {
    public final int mId;
    public final String mMaterialVcn;
    public final String mKeyword;

    public DataMaterialKeyword(int id, String materialVcn, String keyword) {
        this.mId = id;
        this.mMaterialVcn = materialVcn;
        this.mKeyword = keyword;
    }

    public int getId() {
        return this.mId;
    }

    public String getKeyword() {
        return this.mKeyword;
    }

    public String getMaterialVcn() {
        return this.mMaterialVcn;
    }

    /**
     * Prints, for example, DataMaterialKeyword{mId=2,mMaterialVcn=m,mKeyword=k}. Null strings show
     * as null.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataMaterialKeyword{mId=");
        sb.append(this.mId);
        sb.append(",mMaterialVcn=");
        sb.append(this.mMaterialVcn);
        sb.append(",mKeyword=");
        sb.append(this.mKeyword);
        sb.append("}");
        return sb.toString();
    }
}
