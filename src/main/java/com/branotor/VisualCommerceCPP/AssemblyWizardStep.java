package com.branotor.VisualCommerceCPP;

import java.util.ArrayList;

/** One assembly step: its record, the points its product is mounted at and its material categories (MACs). */
public final class AssemblyWizardStep {
    private final DataAssemblyWizardStep dataAssemblyWizardStep;
    private final ArrayList<AssemblyWizardStepMountPoint> mountPoints;
    public final ArrayList<DataMac> macs;

    AssemblyWizardStep(DataAssemblyWizardStep dataAssemblyWizardStep, ArrayList<AssemblyWizardStepMountPoint> mountPoints, ArrayList<DataMac> macs) {
        this.dataAssemblyWizardStep = dataAssemblyWizardStep;
        this.mountPoints = mountPoints;
        this.macs = macs;
    }

    public DataAssemblyWizardStep getDataAssemblyWizardStep() {
        return dataAssemblyWizardStep;
    }

    public ArrayList<AssemblyWizardStepMountPoint> getMountPoints() {
        return mountPoints;
    }
}
