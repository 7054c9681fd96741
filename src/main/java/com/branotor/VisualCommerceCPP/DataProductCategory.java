/*
 * Holds one product-to-category link as an int row id, a product id string, a category id int and
 * an int weight, all fixed at construction and readable by field or getter.
 */
package com.branotor.VisualCommerceCPP;

public final class DataProductCategory {

    public final int mId;
    public final String mProductid;
    public final int mCategoryid;
    public final int mWeight;

    /**
     * No argument is checked, so a null product id or a negative weight is stored as given and
     * printed unchanged by toString.
     */
    public DataProductCategory(int pId, String pProductid, int pCategoryid, int pWeight)
    {
        mId = pId;
        mProductid = pProductid;
        mCategoryid = pCategoryid;
        mWeight = pWeight;
    }

    public int getId() {
	return mId;
    }
    
    public String getProductid() {
        return mProductid;
    }
    
    public int getCategoryid() {
        return mCategoryid;
    }

    public int getWeight() {
        return mWeight;
    }

    @Override
    public String toString() {
        return "DataProductCategory{" + 
	    "mId=" + mId +
            ",mProductid=" + mProductid +
            ",mCategoryid=" + mCategoryid +
            ",mWeight=" + mWeight + 
            '}';
    }
}
