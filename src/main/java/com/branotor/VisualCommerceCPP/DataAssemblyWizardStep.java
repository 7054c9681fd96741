package com.branotor.VisualCommerceCPP;

/**
 * Immutable assembly step record. mDefaultVcn is the product id mounted when no assembly selects
 * one (the text "null" meaning none); a material-swap step lends its product's material instead.
 */
public final class DataAssemblyWizardStep {
    public final int mId;
    public final String mStepType;
    public final String mDefaultVcn;
    public final boolean mIsMaterialSwap;
    public final boolean mVisible;

    public DataAssemblyWizardStep(int id, String stepType, String defaultVcn, boolean isMaterialSwap, boolean visible) {
        this.mId = id;
        this.mStepType = stepType;
        this.mDefaultVcn = defaultVcn;
        this.mIsMaterialSwap = isMaterialSwap;
        this.mVisible = visible;
    }

    public int getId() {
        return this.mId;
    }

    public String getStepType() {
        return this.mStepType;
    }

    public String getDefaultVcn() {
        return this.mDefaultVcn;
    }

    public boolean isMaterialSwap() {
        return this.mIsMaterialSwap;
    }

    public boolean getVisible() {
        return this.mVisible;
    }
}
