/*
 * Holds one menu entry as an immutable record. The constructor copies its thirteen arguments into
 * public final fields, each getter returns one field unchanged, and toString joins them all into
 * one line. Nothing is checked, so null strings and any int values are stored as given. No field
 * can be reassigned once the constructor returns.
 */
package com.branotor.VisualCommerceCPP;

public final class DataMenu {
    public final String mMenuId;
    public final String mImageVcn;
    public final String mLabel;
    public final String mActionId;
    public final String mMenuTypeId;
    public final boolean mEnabled;
    public final int mState;
    public final String mClientAppId;
    public final String mParentId;
    public final int mBaseCategoryId;
    public final int mMenuOrder;
    public final String mVersion;
    public final String mUserRole;

    /**
     * Arguments are assigned by position, and several neighbours share a type: menuId through
     * menuTypeId are all Strings, and baseCategoryId and menuOrder are both ints. Swapping two of
     * them still compiles and silently stores the wrong values.
     */
    public DataMenu(String menuId, String imageVcn, String label, String actionId, String menuTypeId, boolean enabled, int state, String clientAppId, String parentId, int baseCategoryId, int menuOrder, String version, String userRole) {
        mMenuId = menuId;
        mImageVcn = imageVcn;
        mLabel = label;
        mActionId = actionId;
        mMenuTypeId = menuTypeId;
        mEnabled = enabled;
        mState = state;
        mClientAppId = clientAppId;
        mParentId = parentId;
        mBaseCategoryId = baseCategoryId;
        mMenuOrder = menuOrder;
        mVersion = version;
        mUserRole = userRole;
    }

    public String getActionId() {
        return mActionId;
    }

    public int getBaseCategoryId() {
        return mBaseCategoryId;
    }

    public String getClientAppId() {
        return mClientAppId;
    }

    /**
     * Named getEnabled rather than isEnabled; it reads the same boolean as the public mEnabled
     * field.
     */
    public boolean getEnabled() {
        return mEnabled;
    }

    public String getImageVcn() {
        return mImageVcn;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getMenuId() {
        return mMenuId;
    }

    public int getMenuOrder() {
        return mMenuOrder;
    }

    public String getMenuTypeId() {
        return mMenuTypeId;
    }

    public String getParentId() {
        return mParentId;
    }

    public int getState() {
        return mState;
    }

    public String getUserRole() {
        return mUserRole;
    }

    public String getVersion() {
        return mVersion;
    }

    @Override
    public String toString() {
        // Fields appear in declaration order, separated by commas with no spaces. A null String
        // prints as "null", so a null mParentId shows up as ",mParentId=null".
        return "DataMenu{" +
                "mMenuId=" + mMenuId +
                ",mImageVcn=" + mImageVcn +
                ",mLabel=" + mLabel +
                ",mActionId=" + mActionId +
                ",mMenuTypeId=" + mMenuTypeId +
                ",mEnabled=" + mEnabled +
                ",mState=" + mState +
                ",mClientAppId=" + mClientAppId +
                ",mParentId=" + mParentId +
                ",mBaseCategoryId=" + mBaseCategoryId +
                ",mMenuOrder=" + mMenuOrder +
                ",mVersion=" + mVersion +
                ",mUserRole=" + mUserRole +
                "}";
    }
}
