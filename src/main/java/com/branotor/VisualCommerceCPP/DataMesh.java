/*
 * Holds the stored description of one mesh as an immutable record. Twenty-seven constructor
 * arguments are copied unchanged into public final fields, each getter returns one field, and
 * toString lists all of them. No value is validated or derived, so counts, bounds and rotation
 * components come out exactly as they went in. The record keeps two independent sets of size data,
 * mBoundsWidth/Height/Depth and the mModelSpaceBounds center and size triples, and nothing here
 * keeps them consistent with each other.
 */
package com.branotor.VisualCommerceCPP;

public final class DataMesh {
    public final String mVcn;
    /**
     * Stored as a byte, so only -128 to 127 fit; a caller narrowing an int wraps it, for example
     * (byte) 200 becomes -56.
     */
    public final byte mSubmeshCount;
    /**
     * mColliderType, mLightType and mLightStyle are free-form Strings; no set of allowed values is
     * enforced here.
     */
    public final String mColliderType;
    public final String mLightType;
    public final String mLightStyle;
    /**
     * Both counts are ints accepted without checks, so negative or zero values are stored as
     * given.
     */
    public final int mVertCount;
    public final int mTriCount;
    public final float mPivotX;
    public final float mPivotY;
    public final float mPivotZ;
    public final float mBoundsWidth;
    public final float mBoundsHeight;
    public final float mBoundsDepth;
    public final float mModelSpaceBoundsCenterX;
    public final float mModelSpaceBoundsCenterY;
    public final float mModelSpaceBoundsCenterZ;
    public final float mModelSpaceBoundsSizeX;
    public final float mModelSpaceBoundsSizeY;
    public final float mModelSpaceBoundsSizeZ;
    /**
     * The four rotation components are kept as separate floats, and no normalisation is applied to
     * them.
     */
    public final float mPivotRotationW;
    public final float mPivotRotationX;
    public final float mPivotRotationY;
    public final float mPivotRotationZ;
    public final float mPivotScaleX;
    public final float mPivotScaleY;
    public final float mPivotScaleZ;
    /**
     * Kept as a plain String and not resolved to any object here.
     */
    public final String mMaterialVcn;

    /**
     * All arguments are positional, and pivotX through pivotScaleZ are nineteen consecutive float
     * parameters, so a misplaced value compiles silently. The rotation block is taken as W, X, Y,
     * Z, with W first, unlike the X, Y, Z order of every other triple.
     */
    public DataMesh(String vcn, byte submeshCount, String colliderType, String lightType, String lightStyle, int vertCount, int triCount, float pivotX, float pivotY, float pivotZ, float boundsWidth, float boundsHeight, float boundsDepth, float modelSpaceBoundsCenterX, float modelSpaceBoundsCenterY, float modelSpaceBoundsCenterZ, float modelSpaceBoundsSizeX, float modelSpaceBoundsSizeY, float modelSpaceBoundsSizeZ, float pivotRotationW, float pivotRotationX, float pivotRotationY, float pivotRotationZ, float pivotScaleX, float pivotScaleY, float pivotScaleZ, String materialVcn) {
        mVcn = vcn;
        mSubmeshCount = submeshCount;
        mColliderType = colliderType;
        mLightType = lightType;
        mLightStyle = lightStyle;
        mVertCount = vertCount;
        mTriCount = triCount;
        mPivotX = pivotX;
        mPivotY = pivotY;
        mPivotZ = pivotZ;
        mBoundsWidth = boundsWidth;
        mBoundsHeight = boundsHeight;
        mBoundsDepth = boundsDepth;
        mModelSpaceBoundsCenterX = modelSpaceBoundsCenterX;
        mModelSpaceBoundsCenterY = modelSpaceBoundsCenterY;
        mModelSpaceBoundsCenterZ = modelSpaceBoundsCenterZ;
        mModelSpaceBoundsSizeX = modelSpaceBoundsSizeX;
        mModelSpaceBoundsSizeY = modelSpaceBoundsSizeY;
        mModelSpaceBoundsSizeZ = modelSpaceBoundsSizeZ;
        mPivotRotationW = pivotRotationW;
        mPivotRotationX = pivotRotationX;
        mPivotRotationY = pivotRotationY;
        mPivotRotationZ = pivotRotationZ;
        mPivotScaleX = pivotScaleX;
        mPivotScaleY = pivotScaleY;
        mPivotScaleZ = pivotScaleZ;
        mMaterialVcn = materialVcn;
    }

    public float getBoundsDepth() {
        return mBoundsDepth;
    }

    public float getBoundsHeight() {
        return mBoundsHeight;
    }

    public float getBoundsWidth() {
        return mBoundsWidth;
    }

    public String getColliderType() {
        return mColliderType;
    }

    public String getLightStyle() {
        return mLightStyle;
    }

    public String getLightType() {
        return mLightType;
    }

    public String getMaterialVcn() {
        return mMaterialVcn;
    }

    public float getModelSpaceBoundsCenterX() {
        return mModelSpaceBoundsCenterX;
    }

    public float getModelSpaceBoundsCenterY() {
        return mModelSpaceBoundsCenterY;
    }

    public float getModelSpaceBoundsCenterZ() {
        return mModelSpaceBoundsCenterZ;
    }

    public float getModelSpaceBoundsSizeX() {
        return mModelSpaceBoundsSizeX;
    }

    public float getModelSpaceBoundsSizeY() {
        return mModelSpaceBoundsSizeY;
    }

    public float getModelSpaceBoundsSizeZ() {
        return mModelSpaceBoundsSizeZ;
    }

    public float getPivotRotationW() {
        return mPivotRotationW;
    }

    public float getPivotRotationX() {
        return mPivotRotationX;
    }

    public float getPivotRotationY() {
        return mPivotRotationY;
    }

    public float getPivotRotationZ() {
        return mPivotRotationZ;
    }

    public float getPivotScaleX() {
        return mPivotScaleX;
    }

    public float getPivotScaleY() {
        return mPivotScaleY;
    }

    public float getPivotScaleZ() {
        return mPivotScaleZ;
    }

    public float getPivotX() {
        return mPivotX;
    }

    public float getPivotY() {
        return mPivotY;
    }

    public float getPivotZ() {
        return mPivotZ;
    }

    /**
     * Returns the byte as stored, so a wrapped count comes back negative. Widening it with & 0xFF
     * reads it as unsigned, for example -56 becomes 200.
     */
    public byte getSubmeshCount() {
        return mSubmeshCount;
    }

    public int getTriCount() {
        return mTriCount;
    }

    public String getVcn() {
        return mVcn;
    }

    public int getVertCount() {
        return mVertCount;
    }

    @Override
    public String toString() {
        // Floats print through Java's default float-to-string conversion. As a result, 1f appears
        // as 1.0, a value such as 0.00001f switches to exponent form as 1.0E-5, and NaN and
        // infinities print as NaN and Infinity.
        return "DataMesh{" +
                "mVcn=" + mVcn +
                ",mSubmeshCount=" + mSubmeshCount +
                ",mColliderType=" + mColliderType +
                ",mLightType=" + mLightType +
                ",mLightStyle=" + mLightStyle +
                ",mVertCount=" + mVertCount +
                ",mTriCount=" + mTriCount +
                ",mPivotX=" + mPivotX +
                ",mPivotY=" + mPivotY +
                ",mPivotZ=" + mPivotZ +
                ",mBoundsWidth=" + mBoundsWidth +
                ",mBoundsHeight=" + mBoundsHeight +
                ",mBoundsDepth=" + mBoundsDepth +
                ",mModelSpaceBoundsCenterX=" + mModelSpaceBoundsCenterX +
                ",mModelSpaceBoundsCenterY=" + mModelSpaceBoundsCenterY +
                ",mModelSpaceBoundsCenterZ=" + mModelSpaceBoundsCenterZ +
                ",mModelSpaceBoundsSizeX=" + mModelSpaceBoundsSizeX +
                ",mModelSpaceBoundsSizeY=" + mModelSpaceBoundsSizeY +
                ",mModelSpaceBoundsSizeZ=" + mModelSpaceBoundsSizeZ +
                ",mPivotRotationW=" + mPivotRotationW +
                ",mPivotRotationX=" + mPivotRotationX +
                ",mPivotRotationY=" + mPivotRotationY +
                ",mPivotRotationZ=" + mPivotRotationZ +
                ",mPivotScaleX=" + mPivotScaleX +
                ",mPivotScaleY=" + mPivotScaleY +
                ",mPivotScaleZ=" + mPivotScaleZ +
                ",mMaterialVcn=" + mMaterialVcn +
                "}";
    }
}
