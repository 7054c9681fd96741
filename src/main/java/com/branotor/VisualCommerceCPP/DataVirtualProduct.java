/*
 * Holds an immutable record of a Vcn, a mesh Vcn, a behaviour id string, two int ids, a byte, two
 * floats and two flags, all stored exactly as the constructor receives them. Nothing here
 * validates ranges, so negative or NaN mass and drag values are kept as given. Getters and public
 * final fields return the same values.
 */
package com.branotor.VisualCommerceCPP;

public final class DataVirtualProduct {
    public final String mVcn;
    public final String mMeshVcn;
    public final String mComposeBehaviourId;
    public final int mMacId;
    public final int mAssemblyWizardId;
    /**
     * A byte holds only -128 to 127; a caller passing an int must cast, and for example (byte) 200
     * stores -56.
     */
    public final byte mComposeSurface;
    /**
     * Float fields go through float-to-string conversion in toString, so 2f shows as 2.0 and NaN
     * as NaN.
     */
    public final float mMass;
    public final float mDrag;
    public final boolean mGeoless;
    public final boolean mDisableRotation;

    public DataVirtualProduct(String vcn, String meshVcn, String composeBehaviourId, int macId, int assemblyWizardId, byte composeSurface, float mass, float drag, boolean geoless, boolean disableRotation) {
        this.mVcn = vcn;
        this.mMeshVcn = meshVcn;
        this.mComposeBehaviourId = composeBehaviourId;
        this.mMacId = macId;
        this.mAssemblyWizardId = assemblyWizardId;
        this.mComposeSurface = composeSurface;
        this.mMass = mass;
        this.mDrag = drag;
        this.mGeoless = geoless;
        this.mDisableRotation = disableRotation;
    }

    public int getAssemblyWizardId() {
        return this.mAssemblyWizardId;
    }

    public String getComposeBehaviourId() {
        return this.mComposeBehaviourId;
    }

    public byte getComposeSurface() {
        return this.mComposeSurface;
    }

    /**
     * Accessors for the boolean fields use the get prefix, as getDisableRotation and getGeoless.
     */
    public boolean getDisableRotation() {
        return this.mDisableRotation;
    }

    public float getDrag() {
        return this.mDrag;
    }

    public boolean getGeoless() {
        return this.mGeoless;
    }

    public int getMacId() {
        return this.mMacId;
    }

    public float getMass() {
        return this.mMass;
    }

    public String getMeshVcn() {
        return this.mMeshVcn;
    }

    public String getVcn() {
        return this.mVcn;
    }

    public String toString() {
        return "DataVirtualProduct{mVcn=" + this.mVcn + ",mMeshVcn=" + this.mMeshVcn + ",mComposeBehaviourId=" + this.mComposeBehaviourId + ",mMacId=" + this.mMacId + ",mAssemblyWizardId=" + this.mAssemblyWizardId + ",mComposeSurface=" + this.mComposeSurface + ",mMass=" + this.mMass + ",mDrag=" + this.mDrag + ",mGeoless=" + this.mGeoless + ",mDisableRotation=" + this.mDisableRotation + "}";
    }
}
