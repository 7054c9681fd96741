/*
 * Immutable pair of strings set once by the constructor, exposed both as public final fields and
 * through getters, and printed by toString.
 */
package com.branotor.VisualCommerceCPP;

public final class DataMenuAction {
    public final String mMenuActionId;
    public final String mActionType;

    /**
     * The parameter menuActionType lands in mActionType; neither argument is checked for null.
     */
    public DataMenuAction(String menuActionId, String menuActionType) {
        mMenuActionId = menuActionId;
        mActionType = menuActionType;
    }

    public String getActionType() {
        return mActionType;
    }

    public String getMenuActionId() {
        return mMenuActionId;
    }

    @Override
    public String toString() {
        return "DataMenuAction{" +
                "mMenuActionId=" + mMenuActionId +
                ",mActionType=" + mActionType +
                "}";
    }
}
