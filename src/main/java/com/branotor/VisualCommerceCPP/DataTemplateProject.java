/*
 * Holds an immutable record of eight values set once by the constructor and exposed through public
 * final fields and getters. mIsDeleted is only a stored flag: no method here filters or behaves
 * differently when it is true. Equality is by reference because equals is not overridden.
 */
package com.branotor.VisualCommerceCPP;

public final class DataTemplateProject {
    public final int mId;
    public final String mClientId;
    public final String mMode;
    public final String mName;
    public final String mDescr;
    public final String mFile;
    public final boolean mIsDeleted;
    public final int mState;

    public DataTemplateProject(int id, String clientId, String mode, String name, String descr, String file, boolean isDeleted, int state) {
        this.mId = id;
        this.mClientId = clientId;
        this.mMode = mode;
        this.mName = name;
        this.mDescr = descr;
        this.mFile = file;
        this.mIsDeleted = isDeleted;
        this.mState = state;
    }

    public String getClientId() {
        return this.mClientId;
    }

    public String getDescr() {
        return this.mDescr;
    }

    public String getFile() {
        return this.mFile;
    }

    public int getId() {
        return this.mId;
    }

    /**
     * Uses the get prefix rather than is for this boolean, so the accessor is named getIsDeleted.
     */
    public boolean getIsDeleted() {
        return this.mIsDeleted;
    }

    public String getMode() {
        return this.mMode;
    }

    public String getName() {
        return this.mName;
    }

    public int getState() {
        return this.mState;
    }

    public String toString() {
        return "DataTemplateProject{mId=" + this.mId + ",mClientId=" + this.mClientId + ",mMode=" + this.mMode + ",mName=" + this.mName + ",mDescr=" + this.mDescr + ",mFile=" + this.mFile + ",mIsDeleted=" + this.mIsDeleted + ",mState=" + this.mState + "}";
    }
}
