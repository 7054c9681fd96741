/*
 * Holds an immutable record of fifteen values, thirteen strings and two ints, set once by the
 * constructor and readable through public final fields or the getters. Nothing here combines
 * mTimeZone with mUtcAdjustment or checks that they agree; both are stored as given. Equality is
 * inherited from Object, so it is by reference.
 */
package com.branotor.VisualCommerceCPP;

public final class DataStore {
    public final int mId;
    public final String mType;
    public final String mName;
    public final String mNumber;
    public final String mAddress;
    public final String mPhoneNumber;
    public final String mTextureLod;
    public final String mTimeZone;
    /**
     * Stored as a plain int; no unit or range is enforced in this class.
     */
    public final int mUtcAdjustment;
    public final String mClientId;
    public final String mMode;
    public final String mRegion;
    public final String mCity;
    public final String mState;
    public final String mZip;

    /**
     * Parameters line up one to one with the field declarations: seven String parameters come
     * before utcAdjustment and six after it, so swapping two neighbouring strings at a call site
     * still compiles and stores values under the wrong names.
     */
    public DataStore(int id, String type, String name, String number, String address, String phoneNumber, String textureLod, String timeZone, int utcAdjustment, String clientId, String mode, String region, String city, String state, String zip) {
        this.mId = id;
        this.mType = type;
        this.mName = name;
        this.mNumber = number;
        this.mAddress = address;
        this.mPhoneNumber = phoneNumber;
        this.mTextureLod = textureLod;
        this.mTimeZone = timeZone;
        this.mUtcAdjustment = utcAdjustment;
        this.mClientId = clientId;
        this.mMode = mode;
        this.mRegion = region;
        this.mCity = city;
        this.mState = state;
        this.mZip = zip;
    }

    public String getAddress() {
        return this.mAddress;
    }

    public String getCity() {
        return this.mCity;
    }

    public String getClientId() {
        return this.mClientId;
    }

    public int getId() {
        return this.mId;
    }

    public String getMode() {
        return this.mMode;
    }

    public String getName() {
        return this.mName;
    }

    public String getNumber() {
        return this.mNumber;
    }

    public String getPhoneNumber() {
        return this.mPhoneNumber;
    }

    public String getRegion() {
        return this.mRegion;
    }

    public String getState() {
        return this.mState;
    }

    public String getTextureLod() {
        return this.mTextureLod;
    }

    public String getTimeZone() {
        return this.mTimeZone;
    }

    public String getType() {
        return this.mType;
    }

    public int getUtcAdjustment() {
        return this.mUtcAdjustment;
    }

    public String getZip() {
        return this.mZip;
    }

    /**
     * Prints fields in constructor order, not the alphabetical getter order, and renders any null
     * string as null.
     */
    public String toString() {
        return "DataStore{mId=" + this.mId + ",mType=" + this.mType + ",mName=" + this.mName + ",mNumber=" + this.mNumber + ",mAddress=" + this.mAddress + ",mPhoneNumber=" + this.mPhoneNumber + ",mTextureLod=" + this.mTextureLod + ",mTimeZone=" + this.mTimeZone + ",mUtcAdjustment=" + this.mUtcAdjustment + ",mClientId=" + this.mClientId + ",mMode=" + this.mMode + ",mRegion=" + this.mRegion + ",mCity=" + this.mCity + ",mState=" + this.mState + ",mZip=" + this.mZip + "}";
    }
}
