/*
 * Holds an immutable record of an int id and three strings, stored unchecked by the constructor
 * and returned unchanged by the getters and public fields; null strings are accepted and print as
 * null in toString.
 */
package com.branotor.VisualCommerceCPP;

public final class DataTag {
    public final int mId;
    public final String mName;
    public final String mPurpose;
    public final String mParentPurpose;

    public DataTag(int id, String name, String purpose, String parentPurpose) {
        this.mId = id;
        this.mName = name;
        this.mPurpose = purpose;
        this.mParentPurpose = parentPurpose;
    }

    public int getId() {
        return this.mId;
    }

    public String getName() {
        return this.mName;
    }

    public String getParentPurpose() {
        return this.mParentPurpose;
    }

    public String getPurpose() {
        return this.mPurpose;
    }

    public String toString() {
        return "DataTag{mId=" + this.mId + ",mName=" + this.mName + ",mPurpose=" + this.mPurpose + ",mParentPurpose=" + this.mParentPurpose + "}";
    }
}
