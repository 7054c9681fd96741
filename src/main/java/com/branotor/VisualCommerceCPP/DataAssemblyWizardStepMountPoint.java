/*
 * Holds one mount point as six floats fixed at construction, readable through public final fields
 * or the matching getters. BinaryReader fills them in file order from each six-float group.
 */
package com.branotor.VisualCommerceCPP;

/** Immutable mount point record: position in model space and rotation as Euler angles in degrees. */
public final class DataAssemblyWizardStepMountPoint {
    public final float mPositionX;
    public final float mPositionY;
    public final float mPositionZ;
    public final float mEulerX;
    public final float mEulerY;
    public final float mEulerZ;

    /**
     * Argument order matters: the position x, y, z come first, then the Euler x, y, z.
     */
    public DataAssemblyWizardStepMountPoint(float positionX, float positionY, float positionZ, float eulerX, float eulerY, float eulerZ) {
        this.mPositionX = positionX;
        this.mPositionY = positionY;
        this.mPositionZ = positionZ;
        this.mEulerX = eulerX;
        this.mEulerY = eulerY;
        this.mEulerZ = eulerZ;
    }

    public float getPositionX() {
        return this.mPositionX;
    }

    public float getPositionY() {
        return this.mPositionY;
    }

    public float getPositionZ() {
        return this.mPositionZ;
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
}
