/*
 * Keeps one process-wide repository that owns the Play Billing client and a cache of SkuDetails.
 * startDataSourceConnections builds the client, with this object as both its purchase listener and
 * its connection listener, and then starts connecting. Once setup reports OK, querySkuDetailsAsync
 * fills skuDetailsMap for MainActivity.purchaseItemIDs, and getSkuDetailsItem reads from it. The
 * remaining calls pass through to the client to launch a flow, query owned purchases or consume a
 * token, and their results are only logged.
 */
package com.telsaza.splinterlands.billingrepo

import android.app.Activity
import android.app.Application
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.telsaza.splinterlands.MainActivity

/**
 * The BillingViewModel's data source: the Google Play Billing connection and the SkuDetails of the
 * app's in-app items, loaded once the connection is set up.
 */
class BillingRepository private constructor(private val application: Application) :
    PurchasesUpdatedListener, BillingClientStateListener {
    private val LOG_TAG = "BillingRepository"

    /**
     * Assigned only in startDataSourceConnections; as a lateinit property, using it before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var playStoreBillingClient: BillingClient
    /**
     * Keyed by SKU and filled only by the query callback. It stays empty if setup or the query
     * fails, and getSkuDetailsItem then returns null.
     */
    private val skuDetailsMap = HashMap<String, SkuDetails>()

    companion object {
        @Volatile
        private var INSTANCE: BillingRepository? = null

        // Double-checked locking: the volatile read skips the lock once INSTANCE is set, and the
        // second check inside synchronized stops two threads from each creating an instance. The
        // first caller's Application is kept, and later arguments are ignored.
        fun getInstance(application: Application): BillingRepository =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: BillingRepository(application).also { INSTANCE = it }
            }
    }

    fun startDataSourceConnections() {
        Log.i(LOG_TAG, "startDataSourceConnections")
        playStoreBillingClient = BillingClient.newBuilder(application).enablePendingPurchases().setListener(this).build()
        playStoreBillingClient.startConnection(this)
    }

    fun endDataSourceConnections() {
        playStoreBillingClient.endConnection()
        Log.i(LOG_TAG, "endDataSourceConnections")
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.i(LOG_TAG, "onBillingSetupFinished: connected")
            querySkuDetailsAsync()
        } else {
            Log.i(LOG_TAG, "onBillingSetupFinished Error: " + billingResult.debugMessage)
        }
    }

    /**
     * Nothing reconnects here; the client stays disconnected until startDataSourceConnections runs
     * again.
     */
    override fun onBillingServiceDisconnected() {
        Log.i(LOG_TAG, "onBillingServiceDisconnected")
    }

    private fun querySkuDetailsAsync() {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(MainActivity.purchaseItemIDs).setType(BillingClient.SkuType.INAPP).build()
        playStoreBillingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                for (skuDetails in skuDetailsList) {
                    skuDetailsMap[skuDetails.sku] = skuDetails
                }
                Log.i(LOG_TAG, "querySkuDetailsAsync: loaded " + skuDetailsMap.keys)
            } else {
                Log.i(LOG_TAG, "querySkuDetailsAsync Error: " + billingResult.debugMessage)
            }
        }
    }

    fun getSkuDetailsItem(name: String): SkuDetails? {
        return skuDetailsMap[name]
    }

    fun queryPurchasesAsync(fromPurchaseFlow: Boolean) {
        Log.i(LOG_TAG, "queryPurchasesAsync fromPurchaseFlow: " + fromPurchaseFlow)
        playStoreBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResult, purchases ->
            Log.i(LOG_TAG, "queryPurchasesAsync: " + billingResult.responseCode + " " + purchases)
        }
    }

    /**
     * The purchase outcome does not come from this call; it arrives later through
     * onPurchasesUpdated, and the returned BillingResult is discarded.
     */
    fun launchBillingFlow(activity: Activity, augmentedSkuDetails: SkuDetails) {
        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(augmentedSkuDetails).build()
        Log.i(LOG_TAG, "launchBillingFlow: " + augmentedSkuDetails.sku)
        playStoreBillingClient.launchBillingFlow(activity, flowParams)
    }

    /**
     * Consuming by token removes the owned purchase with that token, and the outcome only reaches
     * the log.
     */
    fun verifyBillingFlow(activity: Activity, purchaseToken: String) {
        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
        playStoreBillingClient.consumeAsync(consumeParams) { billingResult, outToken ->
            Log.i(LOG_TAG, "verifyBillingFlow: In consumeAsync " + outToken + " " + billingResult.responseCode)
        }
    }

    /**
     * The client calls this for each purchase-flow result because this object was passed to
     * setListener.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        Log.i(LOG_TAG, "onPurchasesUpdated: " + billingResult.responseCode + " " + purchases)
    }
}
