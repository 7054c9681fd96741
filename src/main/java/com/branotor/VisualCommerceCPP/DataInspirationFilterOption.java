/*
 * Immutable option record: a string id, client id, filter id, name, image vcn, an int order, short
 * and long descriptions, an int state, version and client app id. The constructor assigns its
 * eleven arguments to public final fields in the same order, the getters return them, and toString
 * prints all eleven. The only tie to a filter is the mFilterId string, which nothing here checks.
 */
package com.branotor.VisualCommerceCPP;

public final class DataInspirationFilterOption {
    public final String mId;
    public final String mClientId;
    public final String mFilterId;
    public final String mName;
    public final String mImageVcn;
    public final int mTheOrder;
    public final String mShortDescription;
    public final String mLongDescription;
    public final int mState;
    public final String mVersion;
    public final String mClientAppId;

    /**
     * The parameter order differs from DataInspirationFilter: here name comes before imageVcn, and
     * theOrder comes before the descriptions. Code that copies argument lists between the two
     * classes must reorder them.
     */
    public DataInspirationFilterOption(String id, String clientId, String filterId, String name, String imageVcn, int theOrder, String shortDescription, String longDescription, int state, String version, String clientAppId) {
        this.mId = id;
        this.mClientId = clientId;
        this.mFilterId = filterId;
        this.mName = name;
        this.mImageVcn = imageVcn;
        this.mTheOrder = theOrder;
        this.mShortDescription = shortDescription;
        this.mLongDescription = longDescription;
        this.mState = state;
        this.mVersion = version;
        this.mClientAppId = clientAppId;
    }

    public String getClientAppId() {
        return this.mClientAppId;
    }

    public String getClientId() {
        return this.mClientId;
    }

    public String getFilterId() {
        return this.mFilterId;
    }

    public String getId() {
        return this.mId;
    }

    public String getImageVcn() {
        return this.mImageVcn;
    }

    public String getLongDescription() {
        return this.mLongDescription;
    }

    public String getName() {
        return this.mName;
    }

    public String getShortDescription() {
        return this.mShortDescription;
    }

    public int getState() {
        return this.mState;
    }

    public int getTheOrder() {
        return this.mTheOrder;
    }

    public String getVersion() {
        return this.mVersion;
    }

    /**
     * Prints the short and long descriptions in full, so a long text produces a long line. A null
     * value prints as null.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataInspirationFilterOption{mId=");
        sb.append(this.mId);
        sb.append(",mClientId=");
        sb.append(this.mClientId);
        sb.append(",mFilterId=");
        sb.append(this.mFilterId);
        sb.append(",mName=");
        sb.append(this.mName);
        sb.append(",mImageVcn=");
        sb.append(this.mImageVcn);
        sb.append(",mTheOrder=");
        sb.append(this.mTheOrder);
        sb.append(",mShortDescription=");
        sb.append(this.mShortDescription);
        sb.append(",mLongDescription=");
        sb.append(this.mLongDescription);
        sb.append(",mState=");
        sb.append(this.mState);
        sb.append(",mVersion=");
        sb.append(this.mVersion);
        sb.append(",mClientAppId=");
        sb.append(this.mClientAppId);
        sb.append("}");
        return sb.toString();
    }
}
