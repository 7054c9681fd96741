/*
 * Immutable record of three strings taken as given by the constructor, readable through public
 * final fields or getters, with toString listing them in declaration order.
 */
package com.branotor.VisualCommerceCPP;

public final class DataMenuMetadata {
    public final String mMenuId;
    public final String mMenuKey;
    public final String mMenuValue;

    /**
     * mMenuId is stored as a plain String; no DataMenu instance is looked up, checked or held
     * here.
     */
    public DataMenuMetadata(String menuId, String menuKey, String menuValue) {
        mMenuId = menuId;
        mMenuKey = menuKey;
        mMenuValue = menuValue;
    }

    public String getMenuId() {
        return mMenuId;
    }

    public String getMenuKey() {
        return mMenuKey;
    }

    public String getMenuValue() {
        return mMenuValue;
    }

    @Override
    public String toString() {
        return "DataMenuMetadata{" +
                "mMenuId=" + mMenuId +
                ",mMenuKey=" + mMenuKey +
                ",mMenuValue=" + mMenuValue +
                "}";
    }
}
