/*
 * Immutable record of one surface's bounds: an int id, a min/max range on X and on Z, three Euler
 * angle floats, a mount point id and an exclusive flag. The constructor copies its ten arguments
 * into public final fields, the getters return them, and toString renders all of them on one line.
 * No method changes a field after construction.
 */
package com.branotor.VisualCommerceCPP;

public final class DataComposeSurfaceBounds {
    public final int mId;
    public final float mMinX;
    public final float mMaxX;
    public final float mMinZ;
    public final float mMaxZ;
    public final float mEulerX;
    public final float mEulerY;
    public final float mEulerZ;
    public final int mMountPointId;
    public final boolean mExclusive;

    /**
     * Stores each argument as given with no check, so a minX above maxX or a NaN angle is kept
     * unchanged. The argument order matches the field order.
     */
    public DataComposeSurfaceBounds(int id, float minX, float maxX, float minZ, float maxZ, float eulerX, float eulerY, float eulerZ, int mountPointId, boolean exclusive) {
        this.mId = id;
        this.mMinX = minX;
        this.mMaxX = maxX;
        this.mMinZ = minZ;
        this.mMaxZ = maxZ;
        this.mEulerX = eulerX;
        this.mEulerY = eulerY;
        this.mEulerZ = eulerZ;
        this.mMountPointId = mountPointId;
        this.mExclusive = exclusive;
    }

    public float getEulerX() {
        return this.mEulerX;
    }

    public float getEulerY() {
        return this.mEulerY;
    }

    public float getEulerZ() {
        return this.mEulerZ;
    }

    public boolean getExclusive() {
        return this.mExclusive;
    }

    public int getId() {
        return this.mId;
    }

    public float getMaxX() {
        return this.mMaxX;
    }

    public float getMaxZ() {
        return this.mMaxZ;
    }

    public float getMinX() {
        return this.mMinX;
    }

    public float getMinZ() {
        return this.mMinZ;
    }

    public int getMountPointId() {
        return this.mMountPointId;
    }

    /**
     * Lists the fields in declaration order. For example, id 3 and minX 0.5 give
     * "DataComposeSurfaceBounds{mId=3,mMinX=0.5,...}", with each float printed as Float.toString
     * would print it.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataComposeSurfaceBounds{mId=");
        sb.append(this.mId);
        sb.append(",mMinX=");
        sb.append(this.mMinX);
        sb.append(",mMaxX=");
        sb.append(this.mMaxX);
        sb.append(",mMinZ=");
        sb.append(this.mMinZ);
        sb.append(",mMaxZ=");
        sb.append(this.mMaxZ);
        sb.append(",mEulerX=");
        sb.append(this.mEulerX);
        sb.append(",mEulerY=");
        sb.append(this.mEulerY);
        sb.append(",mEulerZ=");
        sb.append(this.mEulerZ);
        sb.append(",mMountPointId=");
        sb.append(this.mMountPointId);
        sb.append(",mExclusive=");
        sb.append(this.mExclusive);
        sb.append("}");
        return sb.toString();
    }
}
