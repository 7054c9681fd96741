/*
 * Holds one assembly row as five values fixed at construction: an int id, a base product id, a
 * wizard step number, a selected product id and a product id, each readable by field or getter,
 * with a toString for logging.
 */
package com.branotor.VisualCommerceCPP;

public final class DataProductAssembly {

    public final int mId;
    public final String mBaseProductId;
    public final int mWizardStepId;
    public final String mSelectedProductId;  
    public final String mProductId;

    /**
     * Three String ids are passed positionally, so swapping pBaseProductId, pSelectedProductId and
     * pProductId compiles without error; nothing is checked, and a null id prints as null in
     * toString.
     */
    public DataProductAssembly(int pId, String pBaseProductId, int pWizardStepId, String pSelectedProductId,String pProductId)
    {
        mId = pId;
        mBaseProductId = pBaseProductId;
        mWizardStepId = pWizardStepId;
        mSelectedProductId = pSelectedProductId;
        mProductId = pProductId;
    }

    public int getId() {
        return mId;
    }

    public String getBaseProductId() {
        return mBaseProductId;
    }

    public int getWizardStepId() {
        return mWizardStepId;
    }

    public String getSelectedProductId() {
        return mSelectedProductId;
    }    

    public String getProductId() {
        return mProductId;
    }

    @Override
    public String toString() {
        return "DataProductAssembly{" +
                "mId=" + mId +
                ",mBaseProductId=" + mBaseProductId +
                ",mWizardStepId=" + mWizardStepId +
                ",mSelectedProductId=" + mSelectedProductId + 
                ",mProductId=" + mProductId + 
                '}';
    }

}
