/*
 * Immutable row holding one named property of a material: an int id, the material vcn, the
 * property name, its value in mNameValue and a value type String. The value is kept as text
 * alongside its type label, and no method here converts it to a number or any other type.
 */
package com.branotor.VisualCommerceCPP;

public final class DataMaterialProperty {
    public final int mId;
    public final String mMaterialVcn;
    public final String mName;
    public final String mNameValue;
    public final String mValueType;

    public DataMaterialProperty(int id, String materialVcn, String name, String nameValue, String valueType) {
        this.mId = id;
        this.mMaterialVcn = materialVcn;
        this.mName = name;
        this.mNameValue = nameValue;
        this.mValueType = valueType;
    }

    public int getId() {
        return this.mId;
    }

    public String getMaterialVcn() {
        return this.mMaterialVcn;
    }

    public String getName() {
        return this.mName;
    }

    public String getNameValue() {
        return this.mNameValue;
    }

    public String getValueType() {
        return this.mValueType;
    }

    /**
     * Prints the fields in declaration order, for example
     * ...,mName=n,mNameValue=1.5,mValueType=t}.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataMaterialProperty{mId=");
        sb.append(this.mId);
        sb.append(",mMaterialVcn=");
        sb.append(this.mMaterialVcn);
        sb.append(",mName=");
        sb.append(this.mName);
        sb.append(",mNameValue=");
        sb.append(this.mNameValue);
        sb.append(",mValueType=");
        sb.append(this.mValueType);
        sb.append("}");
        return sb.toString();
    }
}
