/*
 * Immutable holder for a design process row: an int id, a name, a client id and an int state. The
 * constructor sets these once, and they are read through the getters or the public final fields.
 */
package com.branotor.VisualCommerceCPP;

public final class DataDesignProcess {
    public final int mId;
    public final String mName;
    public final String mClientId;
    public final int mState;

    public DataDesignProcess(int id, String name, String clientId, int state) {
        this.mId = id;
        this.mName = name;
        this.mClientId = clientId;
        this.mState = state;
    }

    public String getClientId() {
        return this.mClientId;
    }

    public int getId() {
        return this.mId;
    }

    public String getName() {
        return this.mName;
    }

    public int getState() {
        return this.mState;
    }

    /**
     * A null name or client id prints as "null", for example
     * DataDesignProcess{mId=1,mName=null,mClientId=c,mState=0}.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataDesignProcess{mId=");
        sb.append(this.mId);
        sb.append(",mName=");
        sb.append(this.mName);
        sb.append(",mClientId=");
        sb.append(this.mClientId);
        sb.append(",mState=");
        sb.append(this.mState);
        sb.append("}");
        return sb.toString();
    }
}
