/*
 * Reads the product catalog through a SQLite-backed Adapter and turns its rows into MXTProduct
 * values that hold only a SKU, a web ID and a product ID. Each of the three functions opens its
 * own adapter from the given key and runs one or two parameter-bound SELECTs on the product table.
 * Each return path calls cleanup, so no adapter outlives a call. A failed openConnection, meaning
 * any non-zero result, gives an empty array or false instead of an error. Lookups fall back from
 * product ID to SKU to web ID, and rows that share a client_product_id count as variants of one
 * product.
 */
package com.branotor.cloud.cdn

import android.content.Context
import com.branotor.VisualCommerceCPP.Adapter
import com.branotor.VisualCommerceCPP.QueryBuilderSQLite
import com.branotor.cloud.product.MXTProduct

/**
 * Returns one MXTProduct per row of the whole product table, in the order the adapter gives them.
 * An empty table and a failed connection both give an empty array.
 */
fun AllMXTProducts(context: Context, mxtapiKey: MXTAPIKey): Array<MXTProduct> {

    // Every adapter in this file gets the same three empty strings and only the key varies.
    val adapter: Adapter = VCAdapterSQLite.getNewAdapter(context, "", "", "", mxtapiKey)

    if(adapter.openConnection() != 0) {

        adapter.cleanup()
        return arrayOf()
    }

    val query: QueryBuilderSQLite = adapter.createQueryBuilder("SELECT product.* FROM product")

    val products = adapter.getProductsFromBuilder(query)

    // Get the number of products
    val count = products.size

    // Cleanup can run before the mapping because the rows are already held in products and only
    // their dataProduct fields are read afterwards.
    adapter.cleanup()

    return if (count > 0) {

        // Every slot starts with a placeholder because Array needs a value for each index, and the
        // loop below replaces each one.
        val mxtProducts = Array<MXTProduct>(products.size) {i -> MXTProduct()}

        products.forEachIndexed { index, product ->

            mxtProducts[index] = MXTProduct()

            // Only these three columns are copied and every other field of the row is dropped.
            mxtProducts[index].sku = products[index].dataProduct.clientSku
            mxtProducts[index].webID = products[index].dataProduct.clientProductId
            mxtProducts[index].mxtProductID = products[index].dataProduct.productId
        }

        mxtProducts

    } else {

        arrayOf()
    }
}

/**
 * Reports whether the product exists in the catalog. When it had no product ID, this also writes
 * the matched row's ID back into mxtProduct.
 */
fun MXTProductInCatalog(context: Context, mxtProduct: MXTProduct, mxtapiKey: MXTAPIKey): Boolean {

    val adapter: Adapter = VCAdapterSQLite.getNewAdapter(context, "",  "", "", mxtapiKey)

    if(adapter.openConnection() != 0) {

        adapter.cleanup()
        return false
    }

    // A null mxtProductID throws here, and an empty one switches to a lookup by SKU or web ID.
    if(mxtProduct.mxtProductID!!.isEmpty()) {

        // SKU takes precedence over web ID. If the SKU is non-empty but matches nothing, the web
        // ID is never tried and the function returns false.
        if(mxtProduct.sku.isNotEmpty()) {

            val query: QueryBuilderSQLite = adapter.createQueryBuilder("SELECT product.* FROM product WHERE product.client_sku=?")
            query.addStringBinding(mxtProduct.sku)

            val products = adapter.getProductsFromBuilder(query)

            // Get the number of products
            val count = products.size

            if (count > 0) {

                // When several rows share the SKU, the first row returned supplies the ID.
                mxtProduct.mxtProductID = products[0].dataProduct.productId

                adapter.cleanup()
                return true
            }

        } else if (mxtProduct.webID.isNotEmpty()) {

            val query: QueryBuilderSQLite = adapter.createQueryBuilder("SELECT product.* FROM product WHERE product.client_product_id=?")
            query.addStringBinding(mxtProduct.webID)

            val products = adapter.getProductsFromBuilder(query)

            // Get the number of products
            val count = products.size

            if (count > 0) {

                mxtProduct.mxtProductID = products[0].dataProduct.productId

                adapter.cleanup()
                return true
            }
        }

    } else {

        // A known ID is only checked for existence, and mxtProduct is left unchanged.
        val query: QueryBuilderSQLite = adapter.createQueryBuilder("SELECT product.* FROM product WHERE product.product_id=?")
        query.addStringBinding(mxtProduct.mxtProductID)

        val products = adapter.getProductsFromBuilder(query)

        // Get the number of products
        val count = products.size

        if (count > 0) {

            adapter.cleanup()
            return true
        }
    }

    adapter.cleanup()
    return false
}

// Return all products matching passed in parameters
fun AllMXTProductVariants(context: Context, mxtProduct: MXTProduct, mxtapiKey: MXTAPIKey): Array<MXTProduct> {

    val adapter: Adapter = VCAdapterSQLite.getNewAdapter(context, "", "", "", mxtapiKey)

    if(adapter.openConnection() != 0) {

        adapter.cleanup()
        return arrayOf()
    }

    if(mxtProduct.mxtProductID!!.isNotEmpty()) {

        val query: QueryBuilderSQLite = adapter.createQueryBuilder("SELECT product.* FROM product WHERE product.product_id=?")
        query.addStringBinding(mxtProduct.mxtProductID)

        val products = adapter.getProductsFromBuilder(query)

        // Get the number of products
        val count = products.size

        if (count > 0) {

            // For example, product_id "P1" matches a row whose client_product_id is "W9", and this
            // second query then returns every row with "W9", such as P1, P2 and P3.
            val productsVariantQuery: QueryBuilderSQLite = adapter.createQueryBuilder("SELECT product.* FROM product WHERE product.client_product_id=?")
            productsVariantQuery.addStringBinding(products[0].dataProduct.clientProductId)

            val variantProducts = adapter.getProductsFromBuilder(productsVariantQuery)

            // Get all of the product variants
            val variantCount = variantProducts.size

            if(variantCount > 0) {

                adapter.cleanup()

                val mxtVariantProducts = Array<MXTProduct>(variantCount) { i -> MXTProduct() }

                variantProducts.forEachIndexed { index, product ->

                    mxtVariantProducts[index] = MXTProduct()

                    mxtVariantProducts[index].sku = variantProducts[index].dataProduct.clientSku
                    mxtVariantProducts[index].webID = variantProducts[index].dataProduct.clientProductId
                    mxtVariantProducts[index].mxtProductID = variantProducts[index].dataProduct.productId
                }

                return mxtVariantProducts
            }

        }

    } else if (mxtProduct.sku.isNotEmpty()) {

        // Same two-step path as the ID branch, keyed on the first row that matches the SKU.
        val query: QueryBuilderSQLite = adapter.createQueryBuilder("SELECT product.* FROM product WHERE product.client_sku=?")
        query.addStringBinding(mxtProduct.sku)

        val products = adapter.getProductsFromBuilder(query)

        // Get the number of products
        val count = products.size

        if (count > 0) {

            val productsVariantQuery: QueryBuilderSQLite = adapter.createQueryBuilder("SELECT product.* FROM product WHERE product.client_product_id=?")
            productsVariantQuery.addStringBinding(products[0].dataProduct.clientProductId)

            val variantProducts = adapter.getProductsFromBuilder(productsVariantQuery)

            // Get all of the product variants
            val variantCount = variantProducts.size

            if(variantCount > 0) {

                adapter.cleanup()

                val mxtVariantProducts = Array<MXTProduct>(variantCount) { i -> MXTProduct() }

                variantProducts.forEachIndexed { index, product ->

                    mxtVariantProducts[index] = MXTProduct()

                    mxtVariantProducts[index].sku = variantProducts[index].dataProduct.clientSku
                    mxtVariantProducts[index].webID = variantProducts[index].dataProduct.clientProductId
                    mxtVariantProducts[index].mxtProductID = variantProducts[index].dataProduct.productId
                }

                return mxtVariantProducts
            }
        }

    } else if(mxtProduct.webID.isNotEmpty()) {

        // The web ID already is the client_product_id, so a single query finds all variants.
        val query: QueryBuilderSQLite = adapter.createQueryBuilder("SELECT product.* FROM product WHERE product.client_product_id=?")
        query.addStringBinding(mxtProduct.webID)

        val products = adapter.getProductsFromBuilder(query)

        // Get all of the product variants
        val variantCount = products.size

        if(variantCount > 0) {

            adapter.cleanup()

            val mxtVariantProducts = Array<MXTProduct>(variantCount) { i -> MXTProduct() }

            products.forEachIndexed { index, product ->

                mxtVariantProducts[index] = MXTProduct()

                mxtVariantProducts[index].sku = products[index].dataProduct.clientSku
                mxtVariantProducts[index].webID = products[index].dataProduct.clientProductId
                mxtVariantProducts[index].mxtProductID = products[index].dataProduct.productId
            }

            return mxtVariantProducts
        }
    }

    // Reached when a lookup matched nothing or when all three identifiers are empty.
    adapter.cleanup()
    return arrayOf()
}
