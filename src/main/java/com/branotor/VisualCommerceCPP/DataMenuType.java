/*
 * Immutable record pairing two strings, set once in the constructor and read back through public
 * final fields or getters; toString prints both.
 */
package com.branotor.VisualCommerceCPP;

public final class DataMenuType {
    public final String mMenuTypeId;
    public final String mMenuType;

    /**
     * The id comes first, then the type; both are Strings, so swapping them still compiles.
     */
    public DataMenuType(String menuTypeId, String menuType) {
        mMenuTypeId = menuTypeId;
        mMenuType = menuType;
    }

    public String getMenuType() {
        return mMenuType;
    }

    public String getMenuTypeId() {
        return mMenuTypeId;
    }

    @Override
    public String toString() {
        return "DataMenuType{" +
                "mMenuTypeId=" + mMenuTypeId +
                ",mMenuType=" + mMenuType +
                "}";
    }
}
