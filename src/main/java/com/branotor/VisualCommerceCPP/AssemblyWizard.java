package com.branotor.VisualCommerceCPP;

import java.util.ArrayList;

/** The steps in which sub-products are chosen and mounted onto a product. */
public final class AssemblyWizard {
    private final ArrayList<AssemblyWizardStep> assemblyWizardSteps;

    AssemblyWizard(ArrayList<AssemblyWizardStep> assemblyWizardSteps) {
        this.assemblyWizardSteps = assemblyWizardSteps;
    }

    public ArrayList<AssemblyWizardStep> getAssemblyWizardSteps() {
        return assemblyWizardSteps;
    }
}
