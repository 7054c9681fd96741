/*
 * Holds one immutable record of eight values, set once by the constructor and read back either
 * through the public final fields or through the matching getters, which return the same values.
 * The class is final and every field is a primitive or a String, so an instance cannot change
 * after construction. Equals and hashCode are not overridden, so two instances with identical
 * values still compare unequal.
 */
package com.branotor.VisualCommerceCPP;

public final class DataProductFilterOption {
    public final int mId;
    public final String mFilterId;
    public final int mOptionOrder;
    public final String mOptionName;
    public final String mOptionImageVcn;
    public final int mState;
    public final String mVersion;
    public final String mClientAppId;

    /**
     * Stores each argument as given, with no null or range checks, so a null string passes through
     * and later reads back as null.
     */
    public DataProductFilterOption(int id, String filterId, int optionOrder, String optionName, String optionImageVcn, int state, String version, String clientAppId) {
        this.mId = id;
        this.mFilterId = filterId;
        this.mOptionOrder = optionOrder;
        this.mOptionName = optionName;
        this.mOptionImageVcn = optionImageVcn;
        this.mState = state;
        this.mVersion = version;
        this.mClientAppId = clientAppId;
    }

    public String getClientAppId() {
        return this.mClientAppId;
    }

    public String getFilterId() {
        return this.mFilterId;
    }

    public int getId() {
        return this.mId;
    }

    public String getOptionImageVcn() {
        return this.mOptionImageVcn;
    }

    public String getOptionName() {
        return this.mOptionName;
    }

    public int getOptionOrder() {
        return this.mOptionOrder;
    }

    public int getState() {
        return this.mState;
    }

    public String getVersion() {
        return this.mVersion;
    }

    /**
     * Lists the fields in declaration order; string concatenation renders a null field as the text
     * null.
     */
    public String toString() {
        return "DataProductFilterOption{mId=" + this.mId + ",mFilterId=" + this.mFilterId + ",mOptionOrder=" + this.mOptionOrder + ",mOptionName=" + this.mOptionName + ",mOptionImageVcn=" + this.mOptionImageVcn + ",mState=" + this.mState + ",mVersion=" + this.mVersion + ",mClientAppId=" + this.mClientAppId + "}";
    }
}
