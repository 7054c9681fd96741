/*
 * Immutable record of one physics material setting: an int id, a name, three floats and two
 * combine-mode strings. All of them are copied from the constructor into public final fields and
 * returned unchanged by the getters and toString.
 */
package com.branotor.VisualCommerceCPP;

public final class DataPhysicsMaterialProperty {
    public final int mId;
    public final String mName;
    public final float mDynamicFriction;
    public final float mStaticFriction;
    /**
     * Friction and bounciness floats are stored without range checks, so negative values or values
     * above one stay as given.
     */
    public final float mBounciness;
    /**
     * The combine modes are kept as Strings, not an enum, so any spelling is accepted here and
     * interpreted only by the code that reads them.
     */
    public final String mFrictionCombine;
    public final String mBounceCombine;

    public DataPhysicsMaterialProperty(int id, String name, float dynamicFriction, float staticFriction, float bounciness, String frictionCombine, String bounceCombine) {
        mId = id;
        mName = name;
        mDynamicFriction = dynamicFriction;
        mStaticFriction = staticFriction;
        mBounciness = bounciness;
        mFrictionCombine = frictionCombine;
        mBounceCombine = bounceCombine;
    }

    public String getBounceCombine() {
        return mBounceCombine;
    }

    public float getBounciness() {
        return mBounciness;
    }

    public float getDynamicFriction() {
        return mDynamicFriction;
    }

    public String getFrictionCombine() {
        return mFrictionCombine;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public float getStaticFriction() {
        return mStaticFriction;
    }

    @Override
    public String toString() {
        return "DataPhysicsMaterialProperty{" +
                "mId=" + mId +
                ",mName=" + mName +
                ",mDynamicFriction=" + mDynamicFriction +
                ",mStaticFriction=" + mStaticFriction +
                ",mBounciness=" + mBounciness +
                ",mFrictionCombine=" + mFrictionCombine +
                ",mBounceCombine=" + mBounceCombine +
                "}";
    }
}
