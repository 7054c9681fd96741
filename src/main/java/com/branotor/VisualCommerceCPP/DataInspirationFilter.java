/*
 * Immutable inspiration filter entry. It holds a string id, client id, filter type, image vcn,
 * name and description, an int order and state, and version and client app id strings. The ten
 * constructor arguments map one to one onto public final fields, which the getters read back and
 * toString joins. Nothing here compares or sorts filters.
 */
package com.branotor.VisualCommerceCPP;

public final class DataInspirationFilter {
    public final String mId;
    public final String mClientId;
    public final String mFilterType;
    public final String mImageVcn;
    public final String mName;
    public final String mDescr;
    /**
     * Kept as given. No method here orders filters by this value or checks it for duplicates.
     */
    public final int mTheOrder;
    public final int mState;
    /**
     * Held as an opaque String that is never parsed or compared within this class.
     */
    public final String mVersion;
    public final String mClientAppId;

    public DataInspirationFilter(String id, String clientId, String filterType, String imageVcn, String name, String descr, int theOrder, int state, String version, String clientAppId) {
        this.mId = id;
        this.mClientId = clientId;
        this.mFilterType = filterType;
        this.mImageVcn = imageVcn;
        this.mName = name;
        this.mDescr = descr;
        this.mTheOrder = theOrder;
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

    public String getFilterType() {
        return this.mFilterType;
    }

    public String getId() {
        return this.mId;
    }

    public String getImageVcn() {
        return this.mImageVcn;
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
     * For order 1 and state 0 the output contains ...,mTheOrder=1,mState=0,..., placed between the
     * description and the version.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataInspirationFilter{mId=");
        sb.append(this.mId);
        sb.append(",mClientId=");
        sb.append(this.mClientId);
        sb.append(",mFilterType=");
        sb.append(this.mFilterType);
        sb.append(",mImageVcn=");
        sb.append(this.mImageVcn);
        sb.append(",mName=");
        sb.append(this.mName);
        sb.append(",mDescr=");
        sb.append(this.mDescr);
        sb.append(",mTheOrder=");
        sb.append(this.mTheOrder);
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
