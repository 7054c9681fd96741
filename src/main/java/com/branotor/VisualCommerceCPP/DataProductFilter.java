/*
 * Holds one filter definition as nine values fixed at construction: string id, name, display
 * idiom, type, version, client id and client app id, plus int order and state. Each value is
 * readable through its public final field or a getter, and toString prints all nine for logging.
 */
package com.branotor.VisualCommerceCPP;

public final class DataProductFilter {

    public final String mId;
    public final String mFilterName;
    /**
     * mFilterOrder is kept as given; sorting filters by it is left to callers, and duplicate
     * orders are not rejected.
     */
    public final int mFilterOrder;
    public final String mDisplayIdiom;
    public final String mBranotorFilterType;
    public final int mState;
    public final String mVersion;
    public final String mClientId;
    public final String mClientAppId;

    /**
     * Seven of the nine parameters are Strings passed positionally, so swapping, say, pClientId
     * and pClientAppId compiles and stores them in the wrong fields; no value is checked.
     */
    public DataProductFilter(String pId, String pFilterName, int pFilterOrder, String pDisplayIdiom, 
                             String pBranotorFilterType, int pState, String pVersion,String pClientId,String pClientAppId)
    {
        mId = pId;
        mFilterName = pFilterName;
        mFilterOrder = pFilterOrder;
        mDisplayIdiom = pDisplayIdiom;
        mBranotorFilterType = pBranotorFilterType;
        mState = pState;
        mVersion = pVersion;
        mClientId = pClientId;
        mClientAppId = pClientAppId;
    }

    public String getId() {
        return mId;
    }

    public String getFilterName() {
        return mFilterName;
    }

    public int getFilterOrder() {
        return mFilterOrder;
    }

    public String getDisplayIdiom() {
        return mDisplayIdiom;
    }

    public String getBranotorFilterType() {
        return mBranotorFilterType;
    }

    public int getState() {
        return mState;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getClientAppId() {
        return mClientAppId;
    }

    @Override
    public String toString() {
        return "DataProductFilter{" + 
	    "mId=" + mId +
            ",mFilterName=" + mFilterName +
            ",mFilterOrder=" + mFilterOrder +
            ",mDisplayIdiom=" + mDisplayIdiom + 
            ",mBranotorFilterType=" + mBranotorFilterType +
            ",mState=" + mState +
            ",mVersion=" + mVersion + 
            ",mClientId=" + mClientId +
            ",mClientAppId=" + mClientAppId + 
            '}';
    }
}
