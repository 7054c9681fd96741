/*
 * Pairs a step with a product that holds only a product_id. BinaryReader leaves the step null when
 * none of the product's steps has the assembly's step id.
 */
package com.branotor.VisualCommerceCPP;

/** The product selected for one assembly step of a product. */
public final class ProductAssembly {
    private final AssemblyWizardStep assemblyWizardStep;
    private final Product selectedProduct;

    ProductAssembly(AssemblyWizardStep assemblyWizardStep, Product selectedProduct) {
        this.assemblyWizardStep = assemblyWizardStep;
        this.selectedProduct = selectedProduct;
    }

    public AssemblyWizardStep getAssemblyWizardStep() {
        return assemblyWizardStep;
    }

    public Product getSelectedProduct() {
        return selectedProduct;
    }
}
