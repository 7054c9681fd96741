/*
 * Loads and caches configurable products whose assembly wizard steps resolve to child product IDs,
 * forming a tree of products. LoadMXTProduct walks that tree level by level with lazy async jobs,
 * using each product binary to find its children, then loads every product's mesh and textures
 * before calling its completion handlers. CacheMXTProductData walks the same tree without
 * suspending, over binaries MXTBinaryManager already holds, caches mesh renderers and records each
 * ID in MXTProductDataMap, which LoadMXTProduct checks to answer at once. customCompare picks a
 * child ID for a step from configuration instructions, and cascadingOperation passes inherited
 * cascade instructions down to that child. Both maps are plain HashMaps in the companion object,
 * shared by every caller.
 */
package com.branotor.cloud.assets

import com.branotor.VisualCommerceCPP.AssemblyWizardStep
import com.branotor.VisualCommerceCPP.Product
import com.branotor.VisualCommerceCPP.ProductAssembly
import com.branotor.cloud.extensions.COMPARISONTYPE
import com.branotor.cloud.interfaces.MXTCompletionHandler
import com.branotor.cloud.logging.MXTLogging
import com.branotor.cloud.product.MXTProduct
import com.branotor.cloud.rendering.MXTMeshRenderer
import com.branotor.cloud.rendering.MXTTexture
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Every member sits in the companion object, so the maps and loads are shared by the whole
 * process, not per instance.
 */
class MXTProductManager {
    companion object {
        /**
         * Used as a set: each key maps to itself and only key presence is ever checked, by
         * LoadMXTProduct and isProductCached.
         */
        internal val MXTProductDataMap = HashMap<String, String>()
        /**
         * Completion handlers waiting on an in-flight load without configuration data, keyed by
         * product ID.
         */
        internal val DownloadJobHandlersMap = HashMap<String, MutableList<MXTCompletionHandler<MXTProduct,Exception,Int>>>()

        /**
         * Every comparison ignores case, and value2 is the pattern taken from an instruction; for
         * example compare("Legs-Oak", "legs", STARTS_WITH) is true.
         */
        private fun compare(value1: String, value2: String, compareType: COMPARISONTYPE): Boolean {
            return when (compareType) {
                COMPARISONTYPE.EXACT -> value1.equals(value2, true)
                COMPARISONTYPE.CONTAINS -> value1.contains(value2, true)
                COMPARISONTYPE.STARTS_WITH -> value1.startsWith(value2, true)
                COMPARISONTYPE.ENDS_WITH -> value1.endsWith(value2, true)
            }
        }

        /**
         * Builds the configuration a child product inherits from its parent: base items flagged
         * cascade are added to primeConfig's configurationData unless primeConfig already has an
         * item with the same mac and stepType, so the child's own instruction wins. The list read
         * from primeConfig is extended and assigned back, so primeConfig itself changes.
         */
        internal fun cascadingOperation(
            baseConfigs: MutableList<MXTProduct>?,
            primeConfig: MXTProduct?,
            step: AssemblyWizardStep
        ): MXTProduct? {

            // Material swap steps hand the matched instruction through untouched, with nothing
            // cascaded into it.
            return when (step.dataAssemblyWizardStep.isMaterialSwap) {
                true -> primeConfig
                else -> {
                    val primeArray: MutableList<MXTProduct>? = primeConfig?.configurationData
                    var itemsToOverride: MutableList<MXTProduct> = mutableListOf<MXTProduct>()
                    var returnValue: MXTProduct? = primeConfig

                    // With a null or empty base list, primeConfig is returned as it is.
                    if (baseConfigs != null && baseConfigs.isEmpty() == false) {
                        for (baseItem in baseConfigs) {
                            if (baseItem.cascade) {
                                if (primeConfig != null) {
                                    var addToOverrides: Boolean = true

                                    if (primeArray != null) {
                                        for (primeItem in primeArray) {
                                            // Example: a cascading base item with mac "Top" and
                                            // stepType "Frame" is skipped when the prime list
                                            // already holds an item with mac "Top" and stepType
                                            // "Frame".
                                            if (primeItem.mac == baseItem.mac && primeItem.stepType == baseItem.stepType) {
                                                addToOverrides = false
                                                break
                                            }
                                        }
                                    }

                                    if (addToOverrides) {
                                        itemsToOverride.add(baseItem)
                                    }
                                } else {
                                    // With no prime config, there is nothing to clash with, so
                                    // every cascading base item becomes an override.
                                    itemsToOverride.add(baseItem)
                                }
                            }
                        }

                        if (itemsToOverride.size > 0) {
                            for (overRideItem in itemsToOverride) {
                                if (primeArray != null) {
                                    primeArray.add(overRideItem)
                                }
                            }

                            // After at least one add the prime list cannot be empty, so the else
                            // branch runs only when there was no prime list: a new product holding
                            // only the overrides is returned, replacing a primeConfig that had no
                            // configurationData.
                            if (primeArray != null && primeArray.isEmpty() == false) {
                                if (primeConfig != null) {
                                    primeConfig.configurationData = primeArray
                                    returnValue = primeConfig
                                }
                            } else {
                                returnValue = MXTProduct()
                                returnValue.configurationData = itemsToOverride
                            }
                        }
                    }

                    returnValue
                }
            }
        }

        /**
         * Scans the instructions in order and returns the first match as (its product ID, the
         * instruction); with no match it returns (defaultID, null). An instruction without a
         * product ID matches at once, keeping defaultID but passing the instruction on, and no
         * later instruction is looked at.
         */
        internal fun customCompare(
            configItem: MXTProduct?,
            assemblyStep: AssemblyWizardStep,
            defaultID: String
        ): Pair<String, MXTProduct?> {
            var instructionItems: MutableList<MXTProduct>? = configItem?.configurationData
            var returnValue: Pair<String, MXTProduct?> = Pair(defaultID, null)

            if (instructionItems != null && instructionItems.isEmpty() == false) {
                for (anInstruction in instructionItems) {
                    if (anInstruction.mxtProductID.isNullOrEmpty() == true) {
                        returnValue = Pair(defaultID, anInstruction)
                        break
                    } else {
                        var canContinue: Boolean = true
                        var totalAvailable: Int = 0
                        var totalMatches: Int = 0

                        // A non-empty stepType counts as one criterion; a mismatch also sets
                        // canContinue, so the instruction fails even if the mac matches.
                        // comparisonType must be set whenever stepType or mac is.
                        anInstruction.stepType?.let { sType ->
                            if (sType.isNullOrEmpty() == false) {
                                totalAvailable++
                                totalMatches += when (compare(assemblyStep.dataAssemblyWizardStep.stepType,
                                    anInstruction.stepType!!,
                                    anInstruction.comparisonType!!
                                )) {
                                    true -> 1
                                    else -> {
                                        canContinue = false
                                        0
                                    }
                                }
                            }
                        }

                        // A non-empty mac counts as one criterion and is met if any mac name on
                        // the step matches; a miss leaves totalMatches below totalAvailable.
                        anInstruction.mac?.let { mac ->
                            if (mac.isNullOrEmpty() == false) {
                                totalAvailable++

                                for (aMac in assemblyStep.macs) {
                                    if (compare(aMac.name, anInstruction.mac!!, anInstruction.comparisonType!!) == true) {
                                        totalMatches++
                                        break
                                    }
                                }
                            }
                        }

                        // Every present criterion must match, and an instruction with neither
                        // stepType nor mac never matches. Example: stepType "Legs" EXACT and mac
                        // "Oak" CONTAINS against step type "legs" with macs ["Dark Oak"] gives 2
                        // of 2, so the step resolves to the instruction's product ID.
                        if (canContinue == true && totalMatches > 0 && totalMatches == totalAvailable) {
                            MXTLogging.WrappedLogPrintln("${anInstruction.stepType} resolved to ${anInstruction.mxtProductID}")
                            returnValue = Pair(anInstruction.mxtProductID!!, anInstruction)
                            break
                        }
                    }
                }
            }

            return returnValue
        }

        /**
         * Every handler waiting on this load gets the same exception.
         */
        internal fun CompletionFail(mxtProduct: MXTProduct, e: Exception, handlers: MutableList<MXTCompletionHandler<MXTProduct,Exception,Int>>) {
            for (handler in handlers) {
                handler.OnFailure(e)
            }

            // Removing the entry lets the next request for this ID start a new load instead of
            // waiting on a finished one. Only this load's own entry goes.
            if (DownloadJobHandlersMap[mxtProduct.mxtProductID] === handlers) {
                DownloadJobHandlersMap.remove(mxtProduct.mxtProductID)
            }
        }

        /**
         * Handlers receive the product object that was passed in to LoadMXTProduct.
         */
        internal fun CompletionSuccess(mxtProduct: MXTProduct, handlers: MutableList<MXTCompletionHandler<MXTProduct,Exception,Int>>) {
            for (handler in handlers) {
                handler.OnSuccess(mxtProduct)
            }

            // Same identity check as in CompletionFail, so only this load's own entry is removed.
            if (DownloadJobHandlersMap[mxtProduct.mxtProductID] === handlers) {
                DownloadJobHandlersMap.remove(mxtProduct.mxtProductID)
            }
        }

        /**
         * Later requests start new loads; a load still in flight calls its own handlers when it
         * ends.
         */
        internal fun ClearMXTProductMaps() {
            MXTProductDataMap.clear()
            DownloadJobHandlersMap.clear()
        }

        /**
         * Returns null if the binary is not held by MXTBinaryManager or if the mesh or any texture
         * fails to load; otherwise returns whether the product has a mesh. Callers treat only null
         * as failure, so false means success without a mesh.
         */
        private suspend fun LoadProductMeshMaterial(pid: String): Boolean? {
            return coroutineScope {
                val mxtProductBinary: Product = MXTBinaryManager.GetMXTProductBinary(pid)
                    ?: return@coroutineScope null
                var hasMesh: Boolean = false
                var textureIds: MutableList<String> = mutableListOf<String>()

                // The mesh is the first asset variant whose ID ends in ".vc", ignoring case, as
                // MXTRenderer looks it up. Without one the product has no mesh and hasMesh stays false.
                val mxtMeshID: String? = mxtProductBinary.virtualProduct?.mesh?.asset?.variants?.firstOrNull {
                    it.id.endsWith(".vc", true)
                }?.id

                if (mxtMeshID != null) {
                    if (MXTMeshManager.LoadMXTMeshObject(mxtMeshID) == null) {
                        return@coroutineScope null
                    }

                    hasMesh = true

                    // Textures of the mesh's own material are collected only when a mesh was
                    // found.
                    mxtProductBinary.virtualProduct?.mesh?.material?.let { material ->
                        for (aTexture in material.materialTextures) {
                            val textureAsset: String? = MXTTexture.GetTextureID(aTexture.texture.asset.variants)

                            if (textureAsset != null) {
                                textureIds.add(textureAsset)
                            }
                        }
                    }
                }

                // With no product materials and no mesh textures, there is nothing to download.
                if (mxtProductBinary.virtualProduct?.virtualProductMaterials == null && textureIds.isEmpty()) {
                    return@coroutineScope hasMesh
                }

                for (productMaterial in mxtProductBinary.virtualProduct.virtualProductMaterials.orEmpty()) {
                    for (materialTexture in productMaterial.material.materialTextures) {
                        val textureAsset: String? = MXTTexture.GetTextureID(materialTexture.texture.asset.variants)

                        if (textureAsset != null) {
                            textureIds.add(textureAsset)
                        }
                    }
                }

                // Ids may repeat across materials; each occurrence gets its own job.
                if (textureIds.size > 0) {
                    val downloadJobs: MutableList<Deferred<MXTTexture?>> = mutableListOf()

                    for (textureId in textureIds) {
                        // Every job is created lazily and all are started before any is awaited,
                        // so the textures download concurrently.
                        downloadJobs.add(async(start = CoroutineStart.LAZY) {
                            MXTTexture.LoadMXTTexture(
                                textureId
                            )
                        })
                    }

                    for (aJob in downloadJobs) {
                        aJob.start()
                    }

                    for (aJob in downloadJobs) {
                        if (aJob.await() == null) {
                            // An early null return still waits for the texture jobs already
                            // started, because coroutineScope waits for its children before it
                            // returns.
                            return@coroutineScope null
                        }
                    }
                }

                hasMesh
            }
        }

        /**
         * For each assembly wizard step, chooses a child product ID and the configuration to load
         * it with. It takes the product's own selected assembly for that step first, then the
         * step's defaultVcn, and lets a matching config instruction override both. Steps that
         * resolve to nothing are left out of the result.
         */
        private fun loadAssemblyProductList(productBinary: Product, config: MXTProduct? = null): MutableList<Pair<String, MXTProduct?>>? {
            var returnValue: MutableList<Pair<String, MXTProduct?>> = mutableListOf()
            var fetchedAtLeastOne: Boolean = false
            var errorOnFailedAsset: Boolean = false

            productBinary.virtualProduct?.assemblyWizard?.assemblyWizardSteps?.let { assemblySteps ->
                val selectedAssemblyItems: MutableList<ProductAssembly>? = productBinary.productAssemblies

                for (anAssemblyStep in productBinary.virtualProduct.assemblyWizard.assemblyWizardSteps) {
                    var defaultId: String = String()
                    // The first selected assembly for this step wins, skipping entries whose
                    // product ID is the text "null" in any case.
                    val filteredItem = selectedAssemblyItems?.filter {
                        it.assemblyWizardStep?.dataAssemblyWizardStep?.id == anAssemblyStep.dataAssemblyWizardStep?.id
                                && it.selectedProduct?.dataProduct?.productId?.equals("null", true) != true
                    }?.firstOrNull()

                    defaultId = when (filteredItem != null) {
                        true -> filteredItem?.selectedProduct?.dataProduct!!.productId
                        else -> String()
                    }

                    if (defaultId.isNullOrEmpty() == true) {
                        // The text "null" in defaultVcn, in any case, means there is no default.
                        defaultId = when (anAssemblyStep.dataAssemblyWizardStep?.defaultVcn.equals("null", true)) {
                            true -> String()
                            else -> anAssemblyStep.dataAssemblyWizardStep.defaultVcn
                        }
                    }

                    // With a null config, customCompare returns (defaultId, null), so the default
                    // is used and no configuration is passed on.
                    val firstConfigStep: Pair<String, MXTProduct?> = customCompare(
                        config,
                        anAssemblyStep,
                        defaultId
                    )

                    // Unlike the checks above, this test for "null" is case-sensitive.
                    if (firstConfigStep?.first.isNullOrEmpty() == false && firstConfigStep?.first.equals("null") == false) {
                        fetchedAtLeastOne = true
                        // The parent's whole configurationData is cascaded into the matched
                        // instruction, so items flagged cascade reach grandchildren one level at a
                        // time.
                        val secondaryConfig = cascadingOperation(
                            config?.configurationData,
                            firstConfigStep?.second,
                            anAssemblyStep
                        )

                        val configPair: Pair<String, MXTProduct?> = Pair(
                            firstConfigStep?.first.toString(),
                            secondaryConfig
                        )

                        returnValue.add(configPair)
                        errorOnFailedAsset = anAssemblyStep.dataAssemblyWizardStep.visible
                    }
                }

                if (fetchedAtLeastOne == false && errorOnFailedAsset == true) {
                    return null
                }
            }

            return returnValue
        }

        /**
         * Reports through the handler instead of returning a result. Plain loads (no
         * configurationData) of one ID share a handler list in DownloadJobHandlersMap. The binary
         * tree is loaded level by level, and then every product's mesh and textures are loaded
         * together.
         */
        internal suspend fun LoadMXTProduct(mxtProduct: MXTProduct, mxtCompletionHandler: MXTCompletionHandler<MXTProduct, Exception, Int>) {
            coroutineScope {
                var canContinue: Boolean = true
                var canLoadObject: Boolean = true
                val mxtProductID: String? = mxtProduct.mxtProductID

                // A cached plain product succeeds at once with no download.
                if (MXTProductDataMap.containsKey(mxtProductID) == true && mxtProduct.configurationData.isNullOrEmpty() == true) {
                    mxtCompletionHandler.OnSuccess(mxtProduct)
                    return@coroutineScope
                } else {
                    // A plain request for an ID already loading joins that load's handlers and
                    // returns; the running load calls it when it finishes.
                    if (mxtProduct.configurationData.isNullOrEmpty() == true &&
                        DownloadJobHandlersMap.containsKey(mxtProductID) == true
                    ) {
                        DownloadJobHandlersMap[mxtProductID]!!.add(mxtCompletionHandler)
                        return@coroutineScope
                    }

                    var handlerList: MutableList<MXTCompletionHandler<MXTProduct,Exception,Int>> = mutableListOf<MXTCompletionHandler<MXTProduct,Exception,Int>>()
                    // A load with configuration data keeps its handler list to itself, so plain
                    // loads of the same ID neither join it nor lose their waiting handlers to it.
                    if (mxtProduct.configurationData.isNullOrEmpty() == true) {
                        DownloadJobHandlersMap[mxtProductID!!] = handlerList
                    }
                    handlerList.add(mxtCompletionHandler)

                    try {
                        // downloadMap holds the current tree level's binary jobs.
                        // downloadJobHandles holds one mesh job per ID seen so far and also serves
                        // as the visited set, so each ID is fetched once.
                        var downloadMap: HashMap<String, Deferred<List<Pair<String, MXTProduct?>>?>> = HashMap()
                        var downloadJobHandles: HashMap<String, Deferred<Boolean?>> = HashMap()

                        // Both jobs are lazy, so nothing runs until they are started below.
                        downloadJobHandles[mxtProductID!!] = async(start = CoroutineStart.LAZY) {
                            LoadProductMeshMaterial(
                                mxtProductID
                            )
                        }
                        downloadMap[mxtProductID] = async(start = CoroutineStart.LAZY) {
                            MXTBinaryManager.LoadMXTProductBinary(mxtProductID)?.let {
                                loadAssemblyProductList(it, mxtProduct)
                            }
                        }

                        // Each pass handles one level of the tree. Example: root A resolves to B
                        // and C; the next pass loads B and C; if B also lists C, C is already in
                        // downloadJobHandles and is not queued again.
                        while (downloadMap.isNullOrEmpty() == false) {
                            for (aJob in downloadMap.values) {
                                aJob.start()
                            }

                            var downloadMapTemp: HashMap<String, Deferred<List<Pair<String, MXTProduct?>>?>> = HashMap()

                            for (aJob in downloadMap.values) {
                                val awaitResult: List<Pair<String, MXTProduct?>>? = aJob.await()

                                if (awaitResult != null) {
                                    // new item ID from config

                                    for (aPairItem in awaitResult) {
                                        // Within one level the first parent to list an ID decides
                                        // the configuration that child is loaded with.
                                        if (downloadJobHandles.containsKey(aPairItem.first) == false) {
                                            downloadMapTemp[aPairItem.first] = async(start = CoroutineStart.LAZY) {
                                                MXTBinaryManager.LoadMXTProductBinary(aPairItem.first)?.let {
                                                    loadAssemblyProductList(it, aPairItem.second)
                                                }
                                            }

                                            downloadJobHandles[aPairItem.first] = async(start = CoroutineStart.LAZY) {
                                                LoadProductMeshMaterial(
                                                    aPairItem.first
                                                )
                                            }
                                        }
                                    }
                                } else {
                                    // A null result, from a missing binary, marks failure, but the
                                    // rest of this level is still awaited before failing.
                                    canContinue = false
                                }
                            }

                            // On failure the mesh jobs are never started, and CompletionFail also
                            // frees the map entry for later requests.
                            if (canContinue == false) {
                                CompletionFail(mxtProduct, Exception("Load MXT Product faiure"), handlerList)
                                // Lazy jobs never started would keep this scope from completing.
                                (downloadJobHandles.values + downloadMapTemp.values).forEach { it.cancel() }
                                return@coroutineScope
                            }

                            downloadMap = downloadMapTemp
                        }

                        // Mesh jobs start only after every binary level has finished, so each
                        // product's binary load is complete before its mesh and textures load; all
                        // of them then run concurrently.
                        for (aJob in downloadJobHandles.values) {
                            aJob.start()
                        }

                        for (aJob in downloadJobHandles.values) {
                            // Only null counts as failure; false from a product with no mesh is
                            // fine.
                            if (aJob.await() == null) {
                                canLoadObject = false
                            }
                        }

                        if (canLoadObject == false) {
                            CompletionFail(mxtProduct, Exception("Product load was cancelled"), handlerList)
                        } else {
                            CompletionSuccess(mxtProduct, handlerList)
                        }
                    } catch (error: Exception) {
                        CompletionFail(mxtProduct, error, handlerList)
                    }
                }
            }
        }

        /**
         * True only after CacheMXTProductData has recorded the ID.
         */
        internal fun isProductCached(pid: String): Boolean {
            return MXTProductDataMap.containsKey(pid)
        }

        /**
         * Walks the product tree breadth first over binaries MXTBinaryManager already holds, then
         * caches a mesh renderer for each product that has a mesh. Returns false if any binary is
         * missing or any renderer fails to cache. IDs recorded before a renderer failure stay in
         * MXTProductDataMap.
         */
        internal fun CacheMXTProductData(pid: String, configData: MXTProduct): Boolean {
            val processedMap: HashMap<String, String> = HashMap()
            var canContinue: Boolean = true
            var processingQueue: HashMap<String, Pair<String, MXTProduct?>> = HashMap()
            var currentItems: HashMap<String, Pair<String, MXTProduct?>> = HashMap()

            currentItems[pid] = Pair(pid, configData)

            // processedMap is the visited set; currentItems is the level being walked and
            // processingQueue collects the next level.
            while (currentItems.size > 0 && canContinue) {
                processingQueue.clear()

                for (anItem in currentItems) {
                    var mxtProductBinary: Product? =
                        MXTBinaryManager.GetMXTProductBinary(anItem.key)

                    // One missing binary stops the whole walk, and nothing is recorded in
                    // MXTProductDataMap.
                    if (mxtProductBinary == null) {
                        MXTLogging.WrappedLogPrintln("PRODUCT BINARY NULL")
                        canContinue = false
                        break
                    }

                    // Marked before its children are read, so a child that refers back to this ID
                    // is not queued.
                    processedMap[anItem.key] = anItem.key
                    var subAssemblies = loadAssemblyProductList(mxtProductBinary, anItem.value.second)

                    for (subItem in subAssemblies!!) {
                        if (processedMap.containsKey(subItem.first) == false) {
                            // Keyed by ID, so a child listed twice in one level is queued once,
                            // with the configuration from the last parent that lists it.
                            processingQueue[subItem.first] =
                                Pair(subItem.first, subItem.second)
                        }
                    }
                }

                if (canContinue == true) {
                    currentItems.clear()
                    // A copy is made because processingQueue is cleared at the start of the next
                    // pass.
                    currentItems = HashMap(processingQueue)
                } else {
                    break
                }
            }

            var ids: MutableList<String> = mutableListOf()

            if (canContinue == true) {
                for (aKey in processedMap) {
                    MXTLogging.WrappedLogPrintln("MESSAGE **** CACHING PRODUCT ${aKey.key}")
                    var mXTProductBinary: Product? = MXTBinaryManager.GetMXTProductBinary(aKey.key)

                    if (mXTProductBinary == null) {
                        canContinue = false
                        break
                    }

                    // Uses the same mesh rule as LoadProductMeshMaterial, the first variant ending
                    // in ".vc" ignoring case, and logs each variant it checks.
                    val vceID: String? = mXTProductBinary.virtualProduct?.mesh?.asset?.variants?.let {
                        var meshID: String? = null

                        for (aVariant in it) {
                            MXTLogging.WrappedLogPrintln("Mesh Variants ${aKey.key} ${aVariant.id}")
                            if (aVariant.id.endsWith(".vc", true) == true) {
                                meshID = aVariant.id
                                break
                            }
                        }

                        meshID
                    }

                    if (vceID != null) {
                        // A product with a mesh is recorded only once its renderer is cached; a
                        // failure ends the loop.
                        canContinue = MXTMeshRenderer.CacheMeshRenderer(vceID)

                        if (canContinue == true) {
                            MXTProductDataMap[aKey.key] = aKey.key
                        } else {
                            break
                        }
                    } else {
                        // Products with no mesh are held back and recorded only if every product
                        // with a mesh caches.
                        ids.add(aKey.key)
                    }
                }
            }

            if (canContinue) {
                // Signal to the async downloaders cached binaries are available
                for (anID in ids) {
                    MXTProductDataMap[anID] = anID
                }
            }

            return canContinue
        }
    }
}
