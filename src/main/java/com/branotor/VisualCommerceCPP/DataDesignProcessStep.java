/*
 * Immutable holder for one step: its own id, the int id of its design process, a name, a step type
 * string, an order number and a state. The constructor fixes the values. Nothing here sorts steps
 * by mStepOrder or checks that the process id exists.
 */
package com.branotor.VisualCommerceCPP;

public final class DataDesignProcessStep {
    public final int mId;
    public final int mDesignProcessId;
    public final String mName;
    public final String mStepType;
    public final int mStepOrder;
    public final int mState;

    public DataDesignProcessStep(int id, int designProcessId, String name, String stepType, int stepOrder, int state) {
        this.mId = id;
        this.mDesignProcessId = designProcessId;
        this.mName = name;
        this.mStepType = stepType;
        this.mStepOrder = stepOrder;
        this.mState = state;
    }

    public int getDesignProcessId() {
        return this.mDesignProcessId;
    }

    public int getId() {
        return this.mId;
    }

    public String getName() {
        return this.mName;
    }

    public int getState() {
        return this.mState;
    }

    public int getStepOrder() {
        return this.mStepOrder;
    }

    public String getStepType() {
        return this.mStepType;
    }

    /**
     * Prints the fields in constructor order. An int such as stepOrder 2 appears as mStepOrder=2,
     * and a null step type appears as mStepType=null.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataDesignProcessStep{mId=");
        sb.append(this.mId);
        sb.append(",mDesignProcessId=");
        sb.append(this.mDesignProcessId);
        sb.append(",mName=");
        sb.append(this.mName);
        sb.append(",mStepType=");
        sb.append(this.mStepType);
        sb.append(",mStepOrder=");
        sb.append(this.mStepOrder);
        sb.append(",mState=");
        sb.append(this.mState);
        sb.append("}");
        return sb.toString();
    }
}
