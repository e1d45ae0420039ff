/*
 * Stand-in for Google Play's billing service, which these machines do not have (it is not rebuilt).
 * A Robolectric shadow of BillingClient.Builder, listed under shadows= in robolectric.properties,
 * makes every build() hand out a PlayBillingStandIn with the listener that setListener got.
 * The store lists no products and owns no purchases until a test's own call adds them: it answers
 * unpaid, and a launched purchase flow ends as a buyer who does not pay, USER_CANCELED.
 */
package stubs

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PriceChangeConfirmationListener
import com.android.billingclient.api.PriceChangeFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(className = "com.android.billingclient.api.BillingClient\$Builder", isInAndroidSdk = false)
class ShadowBillingClientBuilder {
    @RealObject
    private lateinit var builder: BillingClient.Builder
    private var listener: PurchasesUpdatedListener? = null

    @Implementation
    fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder {
        this.listener = listener
        return builder
    }

    @Implementation
    fun build(): BillingClient = PlayBillingStandIn(listener!!).also { PlayBillingStandIn.lastClient = it }
}

class PlayBillingStandIn(private val purchasesListener: PurchasesUpdatedListener) : BillingClient() {
    companion object {
        /** The store's listed products by SKU, and the owned purchases: empty until a test adds to them. */
        val products = HashMap<String, SkuDetails>()
        val owned = ArrayList<Purchase>()
        /** The SKUs whose purchase flow was launched. */
        val launched = ArrayList<String>()
        lateinit var lastClient: PlayBillingStandIn

        fun reset() {
            products.clear()
            owned.clear()
            launched.clear()
        }

        private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()
    }

    private var ready = false

    override fun startConnection(listener: BillingClientStateListener) {
        ready = true
        // The real BillingClient reports setup later; this stub calls onBillingSetupFinished
        // before startConnection returns.
        listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    override fun endConnection() {
        ready = false
    }

    override fun isReady() = ready

    override fun getConnectionState() = if (ready) ConnectionState.CONNECTED else ConnectionState.CLOSED

    override fun queryPurchases(skuType: String) = Purchase.PurchasesResult(result(BillingResponseCode.OK), ArrayList(owned))

    override fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), ArrayList(owned))

    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), params.skusList.mapNotNull { products[it] })

    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // billing 4.0.0 hands out the flow's SkuDetails only through zzj()
        launched += params.zzj().map { it.sku }
        // The real client waits for the buyer; here every flow ends at once as USER_CANCELED with
        // null purchases.
        purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        return result(BillingResponseCode.OK)
    }

    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val consumed = owned.removeAll { it.purchaseToken == params.purchaseToken }
        val code = if (consumed) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        listener.onConsumeResponse(result(code), params.purchaseToken)
    }

    /**
     * This always returns FEATURE_NOT_SUPPORTED, whatever the feature.
     */
    override fun isFeatureSupported(feature: String) = result(BillingResponseCode.FEATURE_NOT_SUPPORTED)

    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {}

    override fun launchPriceChangeConfirmationFlow(
        activity: Activity, params: PriceChangeFlowParams, listener: PriceChangeConfirmationListener) {}

    override fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {}
}
