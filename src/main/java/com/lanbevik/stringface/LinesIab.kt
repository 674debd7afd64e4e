/*
 * Wraps an IabHelper for one in-app product. create() runs the asynchronous setup and keeps the
 * helper only when setup succeeds; hasPurchase() and purchase() use that stored helper; destroy()
 * disposes and clears it. Both query methods answer false through their callback when no helper is
 * stored, so they reach the billing service only between a successful create() and destroy().
 */
package com.lanbevik.stringface

import android.app.Activity
import android.content.Context
import android.util.Log
import com.lanbevik.stringface.iap.IabHelper
import com.lanbevik.stringface.iap.IabResult

class LinesIab {

    /**
     * Non-null only between a successful setup and destroy(); each method copies it into a local
     * before use.
     */
    private var helper: IabHelper? = null

    fun create(context: Context, onComplete: (isSuccess: Boolean) -> Unit) {
        // The key argument is assembled at run time from several string pieces. Every reversed()
        // or substring() call and the order of concatenation change the resulting value.
        val helper = IabHelper(context, "xeEYwbgzCMG51joAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM".reversed() + "22wDzIctO/D2Ghou9QrqUserMKyLJ1DrOeBnh/LShKwBiYDzFMCsQHBJKl74R".substring(2) + "FRA0nnrtpzv4XEWmI2GGZplxYtc/m2QYqKoLBnvFn4HHrD2AlKPj0il4oAe".reversed() + "4444zOBQbAk+ZXpHHZQi4Y1VVA8YgA7HOzekOksvXPb6q0sUZiWVNZBASIPEQGI".substring(4) + "S/t8sZ0zjv911duP9BtjgE27eHX58pgSZY1a1YBjghj9E/S3onAT4SJ6GC7".reversed() + "666666HWmrmbSnSPFNJZycW4DGVGCUv5JFKATOTDPRoGlefb68uv+m4hG7bKDMshY".substring(6) + "BAQADIwEipUxR/llP5MAh26uVLtRq4YlA+3lRJ".reversed())
        helper.startSetup { result: IabResult ->
            if (!result.isSuccess) {
                Log.e("javaClass", "Problem setting up In-app Billing: $result")
                onComplete(false)
            } else {
                // Stored only on success, so after a failed setup the field stays null and later
                // calls report false.
                this.helper = helper
                onComplete(true)
            }
        }
    }

    fun destroy() {
        helper?.let { helper ->
            try {
                helper.disposeWhenFinished()
            } catch (e: Exception) {
                Log.e("javaClass", "Could not dispose AIB helper", e)
            }
            // Cleared even when dispose throws, so a second destroy() does nothing.
            this.helper = null
        }
    }

    fun hasPurchase(callback: (Boolean) -> Unit) {
        val helper = this.helper
        if (helper == null) {
            callback(false)
            return
        }

        helper.queryInventoryAsync { result, inventory ->
            if (result.isFailure) {
                callback(false)
            } else {
                // True only when the queried inventory holds a purchase of SKU.
                callback(inventory.hasPurchase(SKU))
            }
        }
    }

    fun purchase(activity: Activity, callback: (Boolean) -> Unit) {
        val helper = this.helper
        if (helper == null) {
            callback(false)
            return
        }

        try {
            helper.launchPurchaseFlow(activity, SKU, 1) { result, purchase ->
                if (result.isFailure)
                    callback(false)
                else {
                    // A successful flow counts only if the returned purchase is for SKU.
                    callback(purchase.sku == SKU)
                }
            }
        } catch (e: Exception) {
            Log.e("javaClass", "Could not launchPurchaseFlow", e)
        }
    }

    companion object {
        private const val SKU = "view_lines_description"
    }
}
