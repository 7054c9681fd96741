/*
 * Immutable record of an int id, a byte version and four strings, copied from the constructor into
 * public final fields and read back by the getters and toString.
 */
package com.branotor.VisualCommerceCPP;

public final class DataProceduralGenerationData {
    public final int mId;
    /**
     * A byte holds only -128 to 127, so a version above 127 narrowed with (byte) wraps to a
     * negative value, for example 130 becomes -126.
     */
    public final byte mVersion;
    public final String mName;
    public final String mDataLibraryName;
    public final String mDataClassName;
    /**
     * Kept as an opaque String that nothing here parses. toString prints it in full, so a long
     * payload makes a long output line.
     */
    public final String mData;

    public DataProceduralGenerationData(int id, byte version, String name, String dataLibraryName, String dataClassName, String data) {
        mId = id;
        mVersion = version;
        mName = name;
        mDataLibraryName = dataLibraryName;
        mDataClassName = dataClassName;
        mData = data;
    }

    public String getData() {
        return mData;
    }

    public String getDataClassName() {
        return mDataClassName;
    }

    public String getDataLibraryName() {
        return mDataLibraryName;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public byte getVersion() {
        return mVersion;
    }

    @Override
    public String toString() {
        return "DataProceduralGenerationData{" +
                "mId=" + mId +
                ",mVersion=" + mVersion +
                ",mName=" + mName +
                ",mDataLibraryName=" + mDataLibraryName +
                ",mDataClassName=" + mDataClassName +
                ",mData=" + mData +
                "}";
    }
}
