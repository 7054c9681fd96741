/*
 * Immutable link record that pairs a design process step id with a category id under its own id,
 * all ints. The constructor sets the three fields, and the getters and toString only read them.
 */
package com.branotor.VisualCommerceCPP;

public final class DataDesignProcessStepCategory {
    public final int mId;
    public final int mDesignProcessStepId;
    public final int mCategoryId;

    public DataDesignProcessStepCategory(int id, int designProcessStepId, int categoryId) {
        this.mId = id;
        this.mDesignProcessStepId = designProcessStepId;
        this.mCategoryId = categoryId;
    }

    public int getCategoryId() {
        return this.mCategoryId;
    }

    public int getDesignProcessStepId() {
        return this.mDesignProcessStepId;
    }

    public int getId() {
        return this.mId;
    }

    /**
     * For ids 1, 4 and 9 this gives
     * DataDesignProcessStepCategory{mId=1,mDesignProcessStepId=4,mCategoryId=9}.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataDesignProcessStepCategory{mId=");
        sb.append(this.mId);
        sb.append(",mDesignProcessStepId=");
        sb.append(this.mDesignProcessStepId);
        sb.append(",mCategoryId=");
        sb.append(this.mCategoryId);
        sb.append("}");
        return sb.toString();
    }
}
