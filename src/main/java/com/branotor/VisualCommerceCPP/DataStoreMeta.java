/*
 * Holds an immutable record of an id, a store id and three strings, all stored as given and
 * exposed through public final fields and getters; mStoreId is a plain int, and nothing in this
 * class checks it against any DataStore's mId.
 */
package com.branotor.VisualCommerceCPP;

public final class DataStoreMeta {
    public final int mId;
    public final int mStoreId;
    public final String mType;
    public final String mName;
    public final String mDescr;

    public DataStoreMeta(int id, int storeId, String type, String name, String descr) {
        this.mId = id;
        this.mStoreId = storeId;
        this.mType = type;
        this.mName = name;
        this.mDescr = descr;
    }

    public String getDescr() {
        return this.mDescr;
    }

    public int getId() {
        return this.mId;
    }

    public String getName() {
        return this.mName;
    }

    public int getStoreId() {
        return this.mStoreId;
    }

    public String getType() {
        return this.mType;
    }

    public String toString() {
        return "DataStoreMeta{mId=" + this.mId + ",mStoreId=" + this.mStoreId + ",mType=" + this.mType + ",mName=" + this.mName + ",mDescr=" + this.mDescr + "}";
    }
}
