package com.branotor.VisualCommerceCPP;

/** A point of an assembly step where the step's product is mounted. */
public final class AssemblyWizardStepMountPoint {
    private final DataAssemblyWizardStepMountPoint dataAssemblyWizardStepMountPoint;

    AssemblyWizardStepMountPoint(DataAssemblyWizardStepMountPoint dataAssemblyWizardStepMountPoint) {
        this.dataAssemblyWizardStepMountPoint = dataAssemblyWizardStepMountPoint;
    }

    public DataAssemblyWizardStepMountPoint getDataAssemblyWizardStepMountPoint() {
        return dataAssemblyWizardStepMountPoint;
    }
}
