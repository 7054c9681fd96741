/*
 * Immutable hero record: a string id, client id, name and description, an int order, an image vcn,
 * metadata, an int state, and version and client app id strings. The constructor fixes all ten
 * values, the getters and public final fields return them, and toString lists them.
 * DataInspirationOptionToHero and DataInspirationDesignElement each carry a String hero id of the
 * same type as mId, but nothing here checks that the ids match.
 */
package com.branotor.VisualCommerceCPP;

public final class DataInspirationHero {
    public final String mId;
    public final String mClientId;
    public final String mName;
    public final String mDescr;
    public final int mTheOrder;
    public final String mImageVcn;
    public final String mMetadata;
    public final int mState;
    public final String mVersion;
    public final String mClientAppId;

    /**
     * Unlike DataInspirationFilter, name and descr come before theOrder and imageVcn here,
     * followed by metadata. Positional callers must use this order.
     */
    public DataInspirationHero(String id, String clientId, String name, String descr, int theOrder, String imageVcn, String metadata, int state, String version, String clientAppId) {
        this.mId = id;
        this.mClientId = clientId;
        this.mName = name;
        this.mDescr = descr;
        this.mTheOrder = theOrder;
        this.mImageVcn = imageVcn;
        this.mMetadata = metadata;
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

    public String getDescr() {
        return this.mDescr;
    }

    public String getId() {
        return this.mId;
    }

    public String getImageVcn() {
        return this.mImageVcn;
    }

    public String getMetadata() {
        return this.mMetadata;
    }

    public String getName() {
        return this.mName;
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
     * For example, order 5 and state 1 print as ...,mTheOrder=5,...,mState=1,..., with the
     * metadata text between them.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataInspirationHero{mId=");
        sb.append(this.mId);
        sb.append(",mClientId=");
        sb.append(this.mClientId);
        sb.append(",mName=");
        sb.append(this.mName);
        sb.append(",mDescr=");
        sb.append(this.mDescr);
        sb.append(",mTheOrder=");
        sb.append(this.mTheOrder);
        sb.append(",mImageVcn=");
        sb.append(this.mImageVcn);
        sb.append(",mMetadata=");
        sb.append(this.mMetadata);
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
