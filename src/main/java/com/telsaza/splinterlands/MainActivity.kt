/*
 * Hosts a remote web app in a WebView and connects it to Google Play Billing for in-app product
 * purchases. onCreate sets up the WebView, exposes a JavaScript bridge named BlockHandler, loads
 * the page and opens the billing connection. Page scripts call purchase() to start a flow, and the
 * result arrives in onPurchasesUpdated, which feeds handlePurchases. A signed, unacknowledged
 * purchase is reported to the page through window.purchaseComplete, and the page answers through
 * purchaseVerified, which consumes the token. Every native-to-page message is a javascript: URL
 * posted to the WebView, and two flags limit some page-load work to a single run.
 */
package com.telsaza.splinterlands

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import java.io.IOException
import java.lang.reflect.InvocationTargetException

/**
 * Registered as the billing client's PurchasesUpdatedListener in onCreate, so the result of every
 * launched purchase flow comes back to onPurchasesUpdated.
 */
class MainActivity : AppCompatActivity(), PurchasesUpdatedListener {
    private val LOG_TAG = "MainActivity"

    private lateinit var mWebView: WebView
    private lateinit var mLoading: ProgressBar
    private lateinit var billingClient: BillingClient

    /**
     * Cleared on the first onPageFinished, so the loading bar is hidden once and later navigations
     * leave its visibility alone.
     */
    private var firstLoad: Boolean = true
    /**
     * Cleared the first time a finished page's URL ends with /#/battle, so restoreIAP runs at most
     * once per activity instance.
     */
    private var firstHomeScreenLoad: Boolean = true

    companion object {
        // Base64-encoded public key used to verify purchase signatures
        private const val ENCODED_APP_KEY = "BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER"

        /**
         * handlePurchases and restoreIAP act only on purchases whose first sku is in this list;
         * any other purchase is skipped after its two log lines.
         */
        val purchaseItemIDs = arrayListOf("spellbook", "small", "middle", "large", "purse", "ransom", "bounty")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        Log.i(LOG_TAG, "Initial Page: Main Activity Load Successful.");

        mWebView = findViewById(R.id.my_web_view)
        mLoading = findViewById(R.id.loadingBar)
        val webSettings = mWebView.settings
        // The page, the javascript: callbacks and the BlockHandler bridge all need JavaScript
        // enabled.
        webSettings.javaScriptEnabled = true
        webSettings.allowFileAccess = true
        // Each setter is looked up by name through reflection, and all share one try, so if a
        // lookup or call throws, the setters after it in the block are not applied. The cache size
        // is 1024 * 1024 * 8 = 8,388,608 bytes.
        try {
            Log.d("WebView", "Enabling HTML5-Features")
            WebSettings::class.java
                .getMethod("setDomStorageEnabled", Boolean::class.javaPrimitiveType)
                .invoke(webSettings, true)
            WebSettings::class.java
                .getMethod("setDatabaseEnabled", Boolean::class.javaPrimitiveType)
                .invoke(webSettings, true)
            WebSettings::class.java.getMethod("setDatabasePath", String::class.java)
                .invoke(webSettings, "/data/data/" + packageName + "/databases/")
            WebSettings::class.java.getMethod("setAppCacheMaxSize", java.lang.Long.TYPE)
                .invoke(webSettings, 1024 * 1024 * 8)
            WebSettings::class.java.getMethod("setAppCachePath", String::class.java)
                .invoke(webSettings, "/data/data/" + packageName + "/cache/")
            WebSettings::class.java.getMethod("setAppCacheEnabled", Boolean::class.javaPrimitiveType)
                .invoke(webSettings, true)
            Log.d("WebView", "Enabled HTML5-Features")
        } catch (e: NoSuchMethodException) {
            Log.e("WebView", "Reflection fail", e)
        } catch (e: InvocationTargetException) {
            Log.e("WebView", "Reflection fail", e)
        } catch (e: IllegalAccessException) {
            Log.e("WebView", "Reflection fail", e)
        }

        mWebView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                // Page console output goes to logcat; returning true marks the message as handled.
                Log.d("WebView", consoleMessage.message())
                return true
            }
        }

        // Page scripts reach WebviewInterface as window.BlockHandler, and only its
        // @JavascriptInterface methods can be called.
        mWebView.addJavascriptInterface(WebviewInterface(this), "BlockHandler")

        WebView.setWebContentsDebuggingEnabled(true)

        mWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // The route check uses the view's current URL, not the url argument.
                val previousURL = view!!.url
                Log.i(LOG_TAG, "LOAD complete view.url: " + view.url);
                Log.i(LOG_TAG, "LOAD complete url ends with battle: " + previousURL!!.endsWith("/#/battle", true));
                if(firstLoad == true)
                {
                    Log.i(LOG_TAG, "LOAD complete FIRSTLOAD");
                    firstLoad = false
                    mLoading.visibility = View.GONE
                }

                // endsWith ignores case here, so a URL ending in /#/Battle also matches; owned
                // in-app purchases are then queried once and, if any exist, handed to restoreIAP.
                if(firstHomeScreenLoad == true && previousURL.endsWith("/#/battle", true)) {
                    firstHomeScreenLoad = false
                    val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                    val purchases = result.purchasesList
                    if (purchases != null && purchases.size > 0) {
                        restoreIAP(purchases);
                    }
                }

                // Runs after every finished load, so window.startWrappedApp is called on each
                // completed navigation, not only the first.
                startApp()
            }
        }

        mWebView.loadUrl("https://m.splinterlands.io/")

        // Built in the same onCreate call as loadUrl, before onPageFinished can run on the main
        // thread, so the lateinit billingClient is set when the page callback reads it.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
        // On a successful connection, owned purchases are sent through handlePurchases again, so a
        // purchase left unconsumed in an earlier session is reported or consumed again. A
        // disconnect is only received; no reconnection is started.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                    val purchases = result.purchasesList
                    if (purchases != null && purchases.size > 0) {
                        handlePurchases(purchases);
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    override fun onBackPressed() {
        // Back first walks the WebView's history and leaves the activity only when there is none.
        if (mWebView.canGoBack()) {
            mWebView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Page JavaScript calls these methods on a WebView background thread, which is why page
     * updates from here go through mWebView.post.
     */
    inner class WebviewInterface(private val mContext: Context) {
        /**
         * Called by the page with a product id; it shows the page's waiting overlay, then looks up
         * the product and launches the purchase sheet.
         */
        @JavascriptInterface
        fun purchase(skuname: String) {
            Log.i(LOG_TAG, "triggerIAP " + skuname);
            showWebLoadingAnimation(true, "Waiting for purchase")
            Log.d(LOG_TAG, "JavascriptInterface: purchase called: starting purchase flow for SkuDetail: " + skuname);
            initiatePurchase(skuname);
        }

        /**
         * The page's answer to purchaseComplete: when verified is true the token is consumed so
         * the product can be bought again, and when false nothing happens and the purchase stays
         * owned.
         */
        @JavascriptInterface
        fun purchaseVerified(purchaseToken:String, verified:Boolean) {
            Log.i(LOG_TAG, "purchaseVerified " + purchaseToken + " " + verified);

            if(verified == true)
            {
                val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
                billingClient.consumeAsync(consumeParams) { billingResult, outToken ->
                    Log.i(LOG_TAG, "purchaseVerified: In consumeAsync " + outToken);
                }
            }
        }
    }

     private fun startApp() {
         val jsCallbackString = "javascript:window.startWrappedApp();";
         Log.i(LOG_TAG, "Calling JavaScript: " + jsCallbackString);
         // A javascript: URL passed to loadUrl runs the script in the current page; post queues it
         // on the WebView's thread, because callers may be on the bridge or billing threads.
         mWebView.post { mWebView.loadUrl(jsCallbackString) }
    }

    private fun showWebLoadingAnimation(visible: Boolean, visibleText: String = "") {
        // Example: visible true with the text Waiting for purchase yields
        // javascript:window.showLoadingAnimation(true, 'Waiting for purchase');, and the default
        // empty text yields ''.
        val jsCallbackString = "javascript:window.showLoadingAnimation(" + visible + ", '" + visibleText + "');"
        Log.i(LOG_TAG, "Calling SUCCESS JavaScript: " + jsCallbackString);
        mWebView.post { mWebView.loadUrl(jsCallbackString) }
    }

    private fun showWebPurchaseError(error: String) {
        // Escape the message so it stays inside the JavaScript string literal
        val escapedError = error.replace("\\", "\\\\").replace("'", "\\'")
        // Example: the message it's fails becomes 'it\'s fails' inside the call.
        val jsCallbackString = "javascript:window.purchaseError('" + escapedError + "');"
        Log.i(LOG_TAG, "Calling Error JavaScript: " + jsCallbackString);
        mWebView.post { mWebView.loadUrl(jsCallbackString) }
        // Queued after the error call, so the page gets the error message before its overlay is
        // hidden.
        showWebLoadingAnimation(false);
    }

    /**
     * Asks for details of exactly one sku and launches the flow with the first match. If the sku
     * isn't found or the query fails, only a log line is written and nothing is sent to the page.
     */
    private fun initiatePurchase(skuname: String) {
        Log.i(LOG_TAG, "initiatePurchase: Begin");

        val skuList = ArrayList<String>()
        skuList.add(skuname)
        Log.i(LOG_TAG, "initiatePurchase: skuList " + skuList);
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        Log.i(LOG_TAG, "initiatePurchase: params " + params);

        billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            Log.i(LOG_TAG, "initiatePurchase: inside querySkuDetailsAsync");
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.i(LOG_TAG, "initiatePurchase: Response code OK");
                if(skuDetailsList != null && skuDetailsList.size > 0) {
                    val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList[0])
                        .build()
                    Log.i(LOG_TAG, "initiatePurchase: calling launchBillingFlow");
                    // Here this is the activity, which launchBillingFlow needs as its host; the
                    // outcome is delivered later to onPurchasesUpdated.
                    billingClient.launchBillingFlow(this, flowParams)
                } else {
                    Log.i(LOG_TAG, "initiatePurchase: Purchase Item " + skuname + " not Found");
                }
            } else {
                Log.i(LOG_TAG, "initiatePurchase Error: " + billingResult.debugMessage);
            }
        }
    }

    /* Implement PurchasesUpdatedListener */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // OK with a list goes to handlePurchases. ITEM_ALREADY_OWNED shows an error, then
        // reprocesses every owned purchase so an unconsumed earlier one can reach the page or be
        // consumed. A user cancel or any other code reports an error and hides the overlay. OK
        // with a null list falls through to that last branch.
        Log.i(LOG_TAG, "onPurchasesUpdated: begin");
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
            && purchases != null) {
            Log.i(LOG_TAG, "onPurchasesUpdated: calling handlePurchases");
            handlePurchases(purchases);
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            val queryAlreadyPurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            val alreadyPurchases = queryAlreadyPurchasesResult.purchasesList
            Log.i(LOG_TAG, "onPurchasesUpdated ITEM_ALREADY_OWNED: calling handlePurchases");
            showWebPurchaseError("Unknown error, please try again.");
            if (alreadyPurchases != null) {
                handlePurchases(alreadyPurchases)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            showWebPurchaseError("User canceled purchase.");
        } else {
            Log.i(LOG_TAG, "onPurchasesUpdated: Need to Error: " + billingResult.debugMessage);
            showWebPurchaseError("Unknown responseCode Error: " + billingResult.responseCode + " " + billingResult.debugMessage);
        }
    }

    /**
     * PENDING keeps the overlay up with a prompt. PURCHASED with a valid signature goes to the
     * page if unacknowledged and is consumed at once if acknowledged. An invalid signature is only
     * logged. Any other state is consumed.
     */
    private fun handlePurchases(purchases: List<Purchase>) {
        Log.i(LOG_TAG, "handlePurchases call");
        for(purchase in purchases) {
            Log.i(LOG_TAG, "purchase info: " + purchase + ":");
            Log.i(LOG_TAG, "purchase skus: " + purchase.skus + ":");
            // Only the first sku is read, so every purchase must carry at least one, and a
            // multi-sku purchase is judged by its first sku alone.
            val sku = purchase.skus[0]
            if(purchaseItemIDs.indexOf(sku) > -1) {
                when(purchase.purchaseState) {
                    Purchase.PurchaseState.PENDING -> {
                        Log.i(LOG_TAG, "handlePurchases: Purchase Pending")
                        showWebLoadingAnimation(true, "Purchase is Pending<br><br>Please complete Transaction")
                    }
                    Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                        Log.i(LOG_TAG, "handlePurchases: Purchase State Unknown");
                    }
                    Purchase.PurchaseState.PURCHASED -> {
                        if(verifyValidSignature(purchase.originalJson, purchase.signature)) {
                            // An unacknowledged purchase is sent to the page with success true and
                            // stays unconsumed until the page replies through purchaseVerified.
                            if(purchase.isAcknowledged == false) {
                                val purchaseToken = purchase.purchaseToken
                                val orderId = purchase.orderId
                                purchaseWebVerification(sku, purchaseToken, orderId, true);
                            } else {
                                Log.i(LOG_TAG, "handlePurchases: Purchase Acknowledged...Consuming");
                                val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                                billingClient.consumeAsync(consumeParams) { billingResult, outToken ->
                                    Log.i(LOG_TAG, "handlePurchases: In consumeAsync " + outToken);
                                }
                            }
                        } else {
                            Log.i(LOG_TAG, "handlePurchases: Error : Verification Failed")
                        }
                    }
                    else -> {
                        Log.i(LOG_TAG, "handlePurchases: Unknown purchase state: " + purchase.purchaseState + ". Force consuming.");
                        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                        billingClient.consumeAsync(consumeParams) { billingResult, outToken ->
                            Log.i(LOG_TAG, "handlePurchases: In consumeAsync " + outToken);
                        }
                    }
                }
            }
        }
    }

    /**
     * Delegates to Security.verifyPurchase with the embedded key; an IOException from it becomes
     * false, and other exceptions reach the caller.
     */
    private fun verifyValidSignature(signedData:String, signature:String): Boolean {
        return try {
            Security.verifyPurchase(ENCODED_APP_KEY, signedData, signature)
        } catch(e: IOException) {
            false
        }
    }

    private fun purchaseWebVerification(productid: String, token:String, orderid: String, success: Boolean) {
        // Example: sku small, token t1 and order o1 give
        // javascript:window.purchaseComplete('small','t1','o1', true);.
        val jsCallbackString = "javascript:window.purchaseComplete('" + productid + "','" + token + "','" + orderid + "', " + success + ");"
        Log.i(LOG_TAG, "Calling SUCCESS JavaScript: " + jsCallbackString);
        mWebView.post { mWebView.loadUrl(jsCallbackString) }
        // Queued after purchaseComplete, so the page gets the purchase data before the
        // verification message is shown.
        showWebLoadingAnimation(true, "Waiting for verification<br><br>Do not close the app")
    }

    /**
     * Like handlePurchases, but each PURCHASED item goes directly to the page's Store.restore_iap
     * handler with its sku and token, with no signature call or consume here. Pending and
     * unspecified items are only logged, and any other state is consumed.
     */
    private fun restoreIAP(purchases: List<Purchase>) {
        Log.i(LOG_TAG, "restore_iap call");

        for(purchase in purchases) {
            Log.i(LOG_TAG, "purchase info: " + purchase + ":");
            Log.i(LOG_TAG, "purchase skus: " + purchase.skus + ":");
            val sku = purchase.skus[0]
            if(purchaseItemIDs.indexOf(sku) > -1) {
                when(purchase.purchaseState) {
                    Purchase.PurchaseState.PENDING -> {
                        Log.i(LOG_TAG, "restore_iap: Purchase Pending");
                    }
                    Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                        Log.i(LOG_TAG, "restore_iap: Purchase State Unknown");
                    }
                    Purchase.PurchaseState.PURCHASED -> {

                        // Example: sku large with token t2 gives restore_iap('large','t2'); the
                        // page decides what to do with it.
                        val newJsCallbackString = "javascript:splinterlands.Store.restore_iap('" + purchase.skus[0]  + "','" + purchase.purchaseToken + "');"
                        Log.i(LOG_TAG, "Calling restoreIAP JavaScript: " + newJsCallbackString );

                        mWebView.post { mWebView.loadUrl(newJsCallbackString) }
                    }
                    else -> {
                        Log.i(LOG_TAG, "restore_iap: Unknown purchaseState: " + purchase.purchaseState + " ");

                        Log.i(LOG_TAG, "restore_iap: Force consume");

                        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                        // Both callback arguments are ignored, so the result of this consume is
                        // not logged.
                        billingClient.consumeAsync(consumeParams) { _, _ ->
                        }
                    }
                }
            }
        }
    }

}
