package com.branotor.cloud.rendering

import com.branotor.VisualCommerceCPP.AssemblyWizardStep
import com.branotor.VisualCommerceCPP.DataAssemblyWizardStep
import com.branotor.VisualCommerceCPP.DataProduct
import com.branotor.VisualCommerceCPP.Material
import com.branotor.VisualCommerceCPP.Product
import com.branotor.VisualCommerceCPP.ProductAssembly
import com.branotor.VisualCommerceCPP.VirtualProduct
import com.branotor.VisualCommerceCPP.VirtualProductMaterial
import com.branotor.cloud.assets.MXTBinaryManager
import com.branotor.cloud.assets.MXTProductManager
import com.branotor.cloud.product.MXTProduct
import glm_.quat.Quat
import glm_.vec3.Vec3
import java.util.UUID

/**
 * Scene-graph node that holds a local transform, an optional renderer, bounding box and blob
 * shadow, and owns its children; draw calls pass the accumulated transform down the tree.
 */
class MXTNode internal constructor(id: String, parent: MXTNode?) {
    val id: String = id
    var parent: MXTNode? = parent
    var blobShadow: MXTBlobShadow? = null
    var boundingBox: MXTBoundingBox? = null
    internal var renderer: MXTRenderer? = null


    //Product information
    internal val productInfo: MXTProduct = MXTProduct()


    //Transforms for local Position, Rotation, and Scale
    var localPosition: glm_.vec3.Vec3 = Vec3()
    var localRotation: glm_.quat.Quat = Quat()
    /**
     * Scale starts at 1 on every axis so a fresh node does not change its children's size;
     * position and rotation start at zero and identity.
     */
    var localScale: glm_.vec3.Vec3 = Vec3(1)

    // Model Space Bounds
    var modelSpaceBoundsCenter: glm_.vec3.Vec3 = Vec3()
    /**
     * Both stay zero unless CreateWithProduct finds a product binary for the node.
     */
    var modelSpaceBoundsSize: glm_.vec3.Vec3 = Vec3()

    //Children
    var children: MutableList<MXTNode> = mutableListOf()

    //Cleanup all children of this node
    private fun CleanupChildren() {
        // Each child's own Cleanup recurses into its subtree before this list is cleared, so the
        // whole tree below is detached, not only the direct children.
        for (child in children) {
            //Cleanup child node
            child.Cleanup()
        }
        //Clear the list of children nodes
        children.clear()
    }

    //Render out all children of this node
    private fun DrawChildNodes(campos: glm_.vec3.Vec3,
                               position: glm_.vec3.Vec3,
                               rotation: glm_.quat.Quat,
                               scale: glm_.vec3.Vec3,
                               viewmtx: FloatArray,
                               projmtx: FloatArray,
                               level: Float)
    {
        // Each child receives this node's accumulated position, rotation and scale as its parent
        // transform, so the draw is depth-first with parents before children.
        for (child in children) {
            //Call the node's own DrawNode method
            child.DrawNode(campos, position, rotation, scale, viewmtx, projmtx, level)
        }
    }

    //Render out all children of this node
    private fun DrawChildNodesWithReplacementShader(campos: glm_.vec3.Vec3,
                                                    position: glm_.vec3.Vec3,
                                                    rotation: glm_.quat.Quat,
                                                    scale: glm_.vec3.Vec3,
                                                    viewmtx: FloatArray,
                                                    projmtx: FloatArray,
                                                    level: Float,
                                                    replacementShader: Int?)
    {
        // Same traversal as DrawChildNodes; the replacement shader, even when null, is passed
        // unchanged to every descendant.
        for (child in children) {
            //Call the node's own DrawNodeWithReplacementShader method
            child.DrawNodeWithReplacementShader(campos, position, rotation, scale, viewmtx, projmtx, level, replacementShader)
        }
    }

    //Add child node to this node
    internal fun AddChildNode(childNode: MXTNode) {
        //Add child node to list of children
        children.add(childNode)
        //Set the childs parent node reference to this node
        childNode.SetParentNode(this)
    }

    //Add renderer to this node
    internal fun AddRenderer(renderer: MXTRenderer?) {
        //Save reference to the renderer for this node
        this.renderer = renderer
    }

    //Cleans up all children and the parent references. Does not cleanup the node itself. Nodes should be nulled by the garbage collector
    internal fun Cleanup() {

        // Children go first so the subtree is torn down while the list still holds them;
        // afterwards no parent, child or renderer link is left from this node.
        CleanupChildren()

        //Cleanup the renderer reference, if any, for this node
        renderer = null

        //Cleanup the parent reference
        parent = null

    }

    /**
     * Only the renderer is dropped; children and the parent link stay in place.
     */
    internal fun ClearRenderer() {
        renderer = null
    }

    /**
     * Draws only this node's box and does not visit children.
     */
    internal fun DrawBoundingBox(parentPosition: glm_.vec3.Vec3,
                                 parentRotation: glm_.quat.Quat,
                                 parentScale: glm_.vec3.Vec3,
                                 viewmtx: FloatArray,
                                 projmtx: FloatArray) {
        //Calculate the cumulative rotation, scale, and position for rendering
        val scale = localScale * parentScale
        // As in DrawNode, the local rotation is the right-hand operand, so it is applied to a
        // vector before the parent rotation.
        val rotation = parentRotation * localRotation
        // The local offset is scaled per axis by the parent scale, rotated by the parent rotation,
        // then added; with parent position (1,0,0), scale (2,2,2), identity rotation and local
        // position (0,1,0), this gives (1,2,0).
        val position = parentPosition + parentRotation * (localPosition * parentScale)

        // Nodes built without a bounding box draw nothing here.
        if (boundingBox != null) {
            //Draw the bounding box for this node
            boundingBox!!.draw(position, rotation, scale, viewmtx, projmtx)
        }
    }

    //Render out the node
    internal fun DrawNode(campos: glm_.vec3.Vec3,
                          parentPosition: glm_.vec3.Vec3,
                          parentRotation: glm_.quat.Quat,
                          parentScale: glm_.vec3.Vec3,
                          viewmtx: FloatArray,
                          projmtx: FloatArray,
                          level: Float) {

        //Calculate the cumulative rotation, scale, and position for rendering
        val scale = localScale * parentScale
        // The local rotation is the right-hand operand here, so it is applied to a vector before
        // the parent rotation.
        val rotation = parentRotation * localRotation
        val position = parentPosition + parentRotation * (localPosition * parentScale)

        //Call the given node's renderer
        if (renderer != null) {
            // A null replacement shader is passed, so the renderer uses its own shading.
            renderer!!.Render(campos, position, rotation, scale, viewmtx, projmtx, level, null)
        }

        //If the render level is at least 3 and the product is fully revealed
        if (level >= 3.0f && MXTProductRevealer.REVEALPERCENT >= 1.0f) {
            //Render blob shadow, if any
            if (blobShadow != null) {
                // The shadow is drawn only at render level 3 or above, and only once the revealer
                // reports 100 percent.
                blobShadow!!.Render(campos, position, rotation, scale, viewmtx, projmtx, level)
            }
        }

        //Call the DrawChildNodes for all children of this node
        DrawChildNodes(campos, position, rotation, scale, viewmtx, projmtx, level)
    }

    //Render out the node with a replacement shader
    internal fun DrawNodeWithReplacementShader(campos: glm_.vec3.Vec3,
                                               parentPosition: glm_.vec3.Vec3,
                                               parentRotation: glm_.quat.Quat,
                                               parentScale: glm_.vec3.Vec3,
                                               viewmtx: FloatArray,
                                               projmtx: FloatArray,
                                               level: Float,
                                               replacementShader: Int?) {

        //Calculate the cumulative rotation, scale, and position for rendering
        val scale = localScale * parentScale
        // As in DrawNode, the local rotation is the right-hand operand, so it is applied to a
        // vector before the parent rotation.
        val rotation = parentRotation * localRotation
        val position = parentPosition + parentRotation * (localPosition * parentScale)

        //Call the given node's renderer
        if (renderer != null) {
            renderer!!.Render(campos, position, rotation, scale, viewmtx, projmtx, level, replacementShader)
        }

        //Call the DrawNodeWithReplacementShader for all children of this node
        DrawChildNodesWithReplacementShader(campos, position, rotation, scale, viewmtx, projmtx, level, replacementShader)
    }

    //Returns the closest hit distance of the ray against the bounding box triangles, if any
    internal fun RayIntersect(raystart: glm_.vec3.Vec3,
                              raydirection: glm_.vec3.Vec3): Float? {

        //Declare variable for tracking the closest hit
        var closestHit: Float? = null

        //Calculate collider vertices based on transform in world space

        if (boundingBox != null) {
            //Iterate through the triangles of the bounding box for a collision with the ray
            for (i in 0..11) {
                //Get the vertices of the triangle
                val vertices = boundingBox!!.GetTransformedTriangle(i, localPosition, localRotation, localScale)

                //Get the vertices of the triangle
                val a: glm_.vec3.Vec3 = vertices[0]
                // The twelve triangles cover the six faces of the box, two per face.
                val b: glm_.vec3.Vec3 = vertices[1]
                val c: glm_.vec3.Vec3 = vertices[2]

                //Perform ray collision detection with this triangle
                val hit: Float? = MXT_GLSurfaceView.intersectobj.intersectRayTriangle(raystart, raydirection, a, b, c, glm_.vec2.Vec2(1))

                //Check for collision with this triangle
                if (hit != null && closestHit == null ||
                        hit != null && closestHit != null && hit < closestHit) {
                    //Keep the closest intersection distance
                    closestHit = hit
                }
            }

        }

        // Null when the node has no bounding box or no triangle is hit; otherwise the smallest hit
        // distance over all twelve triangles.
        return closestHit
    }

    /**
     * This sets only the back-reference and does not add this node to the parent's children;
     * AddChildNode keeps both sides in step.
     */
    internal fun SetParentNode(parent: MXTNode?) {
        this.parent = parent
    }

    companion object {

        /**
         * Returns null when the product is not cached. Child nodes are built by recursion with the
         * default withBoundingBox, so only the top-level call can get a bounding box.
         */
        internal fun CreateWithProduct(pid: String,
                                     product: MXTProduct? = null,
                                     withBoundingBox: Boolean = false): MXTNode? {
            var result: MXTNode? = null

            //Declare optional materials that should be attached to the root product in the case of a cascading operation
            val rootMaterials = java.util.HashMap<String, Pair<VirtualProductMaterial, Material>>()

            //Check if the product is already cached
            if (MXTProductManager.isProductCached(pid)) {
                //Create a child node
                result =
                    MXTNode(pid + UUID.randomUUID(), null) //Use randomized string so all nodes of the same VCN can be referenced individually

                //Check if node has product reference at the current address
                val productBinary: com.branotor.VisualCommerceCPP.Product? = MXTBinaryManager.GetMXTProductBinary(pid)
                // Without a binary the node is still returned, but with zero bounds, no box, no
                // children and no renderer.
                if (productBinary != null) {

                    //Store model space bounding data in the node
                    result.modelSpaceBoundsCenter =
                        Vec3(productBinary.dataProduct.rModelSpaceBoundsCenterX, productBinary.dataProduct.rModelSpaceBoundsCenterY, productBinary.dataProduct.rModelSpaceBoundsCenterZ)
                    result.modelSpaceBoundsSize =
                        Vec3(productBinary.dataProduct.rModelSpaceBoundsSizeX, productBinary.dataProduct.rModelSpaceBoundsSizeY, productBinary.dataProduct.rModelSpaceBoundsSizeZ)

                    //Check if node needs bounding box for raytracing
                    if (withBoundingBox) {
                        // The box is built from the model-space bounds stored just above, so it
                        // must come after them.
                        result.boundingBox =
                            MXTBoundingBox(result.modelSpaceBoundsCenter, result.modelSpaceBoundsSize)
                    }

                    //Iterate through the assembly wizard steps present on the given product
                    val virtualProduct: VirtualProduct? = productBinary.virtualProduct
                    // A product with no virtual product, wizard or steps gets no child nodes, only
                    // its own renderer.
                    if (virtualProduct?.assemblyWizard?.assemblyWizardSteps != null) {
                        for (assemblyWizardStep in productBinary.virtualProduct.assemblyWizard.assemblyWizardSteps) {

                            //Check if this assembly wizard step has mount points
                            if (assemblyWizardStep.mountPoints != null && assemblyWizardStep.mountPoints.size > 0) {

                                //Declare reference to product with VCN to be rendered into the assembly wizard step
                                var displayProduct: String? = null
                                var customProduct: MXTProduct? = null

                                // Without product assemblies, displayProduct stays null and
                                // nothing is mounted for this step.
                                if (productBinary.productAssemblies != null) {
                                    //Iterate through the product assemblies to find the one selected for the current assembly wizard step
                                    val productAssemblies: List<ProductAssembly> =
                                        productBinary.productAssemblies
                                    // An empty vcn means neither a selected assembly nor a default
                                    // has been found yet. It is declared outside the outer loop,
                                    // so a value found in one pass is kept in later passes.
                                    var vcn: String = ""
                                    for (productAssembly in productAssemblies) {
                                        for (subProductAssembly in productAssemblies) {
                                            //Get the id of the current assembly wizard step

                                            val dataAssemblyWizardStep: DataAssemblyWizardStep? = assemblyWizardStep.dataAssemblyWizardStep
                                            // Ids are compared as nullable Ints, so a step without
                                            // data matches an assembly whose step has no data,
                                            // because null equals null.
                                            var currentAssemblyWizardStepId: Int? = dataAssemblyWizardStep?.id

                                            //Get the assembly wizard step id for the inner iteration
                                            var nextAssemblyWizardStepId: Int? = null;
                                            // This local shadows the outer step only inside the
                                            // inner loop; the code after the inner loop uses the
                                            // step being processed.
                                            val assemblyWizardStep: AssemblyWizardStep? = subProductAssembly.assemblyWizardStep
                                            val nextDataAssemblyWizardStep: DataAssemblyWizardStep? = assemblyWizardStep?.dataAssemblyWizardStep
                                            if (nextDataAssemblyWizardStep != null) {
                                                nextAssemblyWizardStepId = nextDataAssemblyWizardStep.id
                                            }

                                            //Check for an id match with the current outter and inner loop
                                            if (currentAssemblyWizardStepId == nextAssemblyWizardStepId) {
                                                val selectedProduct: DataProduct? =
                                                    subProductAssembly.selectedProduct?.dataProduct
                                                val selectedProductProductId = selectedProduct?.productId
                                                // No selected product, no id or the literal string
                                                // "null" count as no selection; any other id is taken.
                                                if (selectedProductProductId?.equals("null", ignoreCase = true) == false) {
                                                    // A product assembly is found for the current assembly wizard step, exit the loop
                                                    vcn = subProductAssembly.selectedProduct.dataProduct.productId
                                                    // This exits only the inner loop.
                                                    break
                                                }
                                            }
                                            nextAssemblyWizardStepId = null;
                                        }
                                        // If no assembly selected a product for this step, the
                                        // step's default VCN is used, unless it is missing or the
                                        // literal "null".
                                        if (vcn.length == 0) {
                                            if (assemblyWizardStep.dataAssemblyWizardStep?.defaultVcn?.equals("null", ignoreCase = true) == false) {
                                                vcn = assemblyWizardStep.dataAssemblyWizardStep.defaultVcn
                                            }
                                        }

                                        //Get the custom product's displayable VCN and product
                                        val customProductValues: Pair<String, MXTProduct?> = MXTProductManager.customCompare(product, assemblyWizardStep, vcn)

                                        // An empty or literal "null" VCN means there is no
                                        // displayable product; the outer loop then goes on to its
                                        // next pass.
                                        if (customProductValues.first.isNotEmpty() && customProductValues.first != "null") {
                                            displayProduct = customProductValues.first;

                                            // The product's configuration data may be null when no
                                            // product was passed in.
                                            customProduct = MXTProductManager.cascadingOperation(product?.configurationData, customProductValues.second, assemblyWizardStep)

                                            // A material swap needs both the step flag and at
                                            // least one virtual material on the root product.
                                            if (assemblyWizardStep.dataAssemblyWizardStep.isMaterialSwap) {
                                                if (productBinary.virtualProduct?.virtualProductMaterials != null &&
                                                    productBinary.virtualProduct.virtualProductMaterials.size > 0) {

                                                    //Get the swap product binary so it can be compared to the root product
                                                    val swapProductBinary: Product? = MXTBinaryManager.GetMXTProductBinary(displayProduct)
                                                    if (swapProductBinary != null) {
                                                        //Sort through the materials and store the ids that are returned from the material swap matching
                                                        val materialSwapData: Pair<VirtualProductMaterial, Material>? = materialSwap(
                                                            productBinary,
                                                            swapProductBinary,
                                                            assemblyWizardStep)

                                                        if (materialSwapData != null) {
                                                            // Entries are keyed by the base material's VCN, so a
                                                            // later step that matches the same material replaces
                                                            // the earlier entry.
                                                            rootMaterials.put(materialSwapData.second.asset.dataAsset.vcn, materialSwapData)
                                                        }
                                                    }
                                                }
                                            }

                                            // This exits the outer loop, so each step takes at
                                            // most one display product.
                                            break


                                        }

                                    }
                                }


                                //Check if a product has been found for this assembly wizard step
                                if (displayProduct != null) {
                                    //Iterate through the mount points
                                    for (mountPoint in assemblyWizardStep.mountPoints) {

                                        //Recursively create and assign child nodes for the dependent assembly wizard step
                                        val childNode: MXTNode? = CreateWithProduct(
                                            displayProduct,
                                            customProduct
                                        )
                                        // Mount points whose product is not cached get no child
                                        // node and no error.
                                        if (childNode != null) {

                                            //Assign position and rotation of the mount point to the child node, mirrored on the X axis
                                            childNode.localPosition = Vec3(
                                                -mountPoint.dataAssemblyWizardStepMountPoint.positionX,
                                                mountPoint.dataAssemblyWizardStepMountPoint.positionY,
                                                mountPoint.dataAssemblyWizardStepMountPoint.positionZ
                                            )

                                            // The position is mirrored on X, so rotations about Y
                                            // and Z change sign while rotation about X keeps it.
                                            // For example, eulerY = 90 becomes -90 degrees about
                                            // Y.
                                            val rotateZ: glm_.quat.Quat =
                                                glm_.glm.angleAxis(glm_.glm.radians(-mountPoint.dataAssemblyWizardStepMountPoint.eulerZ),
                                                    glm_.vec3.Vec3(0, 0, 1)
                                                )
                                            val rotateX: glm_.quat.Quat =
                                                glm_.glm.angleAxis(glm_.glm.radians(mountPoint.dataAssemblyWizardStepMountPoint.eulerX),
                                                    glm_.vec3.Vec3(1, 0, 0)
                                                )
                                            val rotateY: glm_.quat.Quat =
                                                glm_.glm.angleAxis(glm_.glm.radians(-mountPoint.dataAssemblyWizardStepMountPoint.eulerY),
                                                    glm_.vec3.Vec3(0, 1, 0)
                                                )
                                            // In this product, X is applied to a vector first,
                                            // then Y, then Z.
                                            childNode.localRotation = rotateZ * rotateY * rotateX
                                            // Mount points carry no scale, so the child always
                                            // starts at unit scale.
                                            childNode.localScale = Vec3(1)

                                            //Add the child node to the result
                                            result.AddChildNode(childNode)
                                        }
                                    }
                                }

                            }
                        }

                    }

                    //Create a new renderer for this node and assign it
                    val newRenderer: MXTRenderer? = MXTRenderer.GetMXTRenderer(productBinary, rootMaterials)
                    // The renderer is built after all steps so that it sees every material swap
                    // collected in rootMaterials. It may be null.
                    result.AddRenderer(newRenderer)
                }
            }

            return result
        }

        //Compare any data macs in the current assembly step with the materials in the sub product
        private fun materialSwap(baseProductBinary: com.branotor.VisualCommerceCPP.Product,
                                 customProductBinary: com.branotor.VisualCommerceCPP.Product,
                                 assemblyWizardStep: AssemblyWizardStep): Pair<VirtualProductMaterial, Material>? {
            //Initialize a temporary list for the matching material VCNs of the base product
            val materialordinals: MutableList<String> = mutableListOf()

            //Iterate through the virtual product materials in the base product binary
            val baseProductVirtualProductMaterials: MutableList<VirtualProductMaterial> = baseProductBinary.virtualProduct.virtualProductMaterials
            // For each base material whose mac name matches one of the step's data macs, that
            // material's VCN is collected.
            for (baseProductVirtualMaterial in baseProductVirtualProductMaterials) {
                //Save a reference to the macName for this virtual product material
                val baseProductMacName: String = baseProductVirtualMaterial.dataVirtualProductMaterial.macName

                // Base materials with an empty mac name are skipped.
                if (baseProductMacName.length != 0) {
                    //Strip a trailing "*" suffix character from the macname
                    var macName: String = baseProductMacName
                    if (baseProductMacName.endsWith("*")) {
                        // A trailing "*" is dropped, so "Wood*" is matched as "Wood".
                        macName = baseProductMacName.substring(0, baseProductMacName.length - 1)
                    }

                    //Iterate through the dependent product's data macs to return all matching
                    for (dataMac in assemblyWizardStep.macs) {
                        //if this data mac name contains a product mac name
                        val dataMacName: String = dataMac.name
                        // This is a substring test, so a data mac named "WoodOak" matches the mac
                        // name "Wood".
                        if (dataMacName.contains(macName)) {
                            //Add the macs referenced name to a list
                            val baseProductVcn: String = baseProductVirtualMaterial.material.asset.dataAsset.vcn
                            // At most one VCN is added per base material because of the break, but
                            // two base materials can add the same VCN.
                            materialordinals.add(baseProductVcn)
                            //Break from the loop so only one data mac is entered for this virtual product material
                            break
                        }
                    }
                }
            }

            //Get the first virtual product material of the swap product binary; a swap product without materials has none to swap in
            val customProductVirtualProductMaterial: VirtualProductMaterial = customProductBinary.virtualProduct.virtualProductMaterials.firstOrNull() ?: return null

            //Iterate through the materials of the base product
            for (baseProductVirtualProductMaterial in baseProductVirtualProductMaterials) {
                //Save reference to materials
                val baseProductMaterial: Material = baseProductVirtualProductMaterial.material

                //Get the Vcn for the base material
                val materialVcn: String = baseProductMaterial.asset.dataAsset.vcn

                //Iterate through the matrialOrdinals List
                for (ordinal in materialordinals) {
                    //Check if the base products material is a swap material
                    if (materialVcn.contains(ordinal)) {
                        //Return the information of this material to use for lookup later
                        return Pair<VirtualProductMaterial, Material>(
                            customProductVirtualProductMaterial,
                            baseProductMaterial
                        )
                    }
                }
            }

            // Null when the swap product has no materials, no base material's mac name matched any
            // data mac of the step, or no base material VCN contains a collected one.
            return null
        }

    }

}
