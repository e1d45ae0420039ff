/*
 * Drives MainActivity under Robolectric with the client that PlayBillingStandIn builds, whose
 * shared products, owned and launched lists are cleared before each test. Each test calls start
 * and then acts through the WebView shadow, the BlockHandler JavaScript interface or the
 * activity's billing callbacks. Effects on the page are read as URLs loaded into the WebView.
 * pageCalls gathers these while draining the main looper, so each later call sees only work queued
 * since the previous one.
 */
package com.telsaza.splinterlands

import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PlayBillingStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView

    /**
     * The lists are static, so without this reset a purchase or launch from one test would carry
     * into the next.
     */
    @Before
    fun resetStore() = PlayBillingStandIn.reset()

    private fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.my_web_view)
    }

    /**
     * The object registered under BlockHandler is the one the page's JavaScript calls.
     */
    private fun blockHandler() = shadowOf(webView).getJavascriptInterface("BlockHandler") as MainActivity.WebviewInterface

    /** Runs the main looper's tasks, one at a time, and returns each URL that the WebView was asked to load. */
    private fun pageCalls(): List<String> {
        val looper = shadowOf(Looper.getMainLooper())
        val urls = ArrayList<String>()
        while (!looper.isIdle) {
            looper.runOneTask()
            // A task may load nothing, which adds the same last URL again; this is why tests check
            // with contains rather than comparing whole lists.
            urls += shadowOf(webView).lastLoadedUrl
        }
        return urls
    }

    private fun finishPage(url: String) {
        // The shadow WebView loads nothing, so the page-finished callback is invoked by hand after
        // loadUrl records the URL.
        webView.loadUrl(url)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
    }

    /**
     * The state is written into the JSON; these tests use 4 for a pending purchase and 1 for a
     * completed one.
     */
    private fun purchase(state: Int, token: String = "token1") = Purchase(
        """{"orderId":"GPA.1","packageName":"com.telsaza.splinterlands","productId":"small",""" +
            """"purchaseState":$state,"purchaseToken":"$token","acknowledged":false}""", "c2lnbmF0dXJl")

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).setDebugMessage("msg").build()

    @Test
    fun startSetsUpWebViewAndConnectsBilling() {
        start()
        assertEquals("https://m.splinterlands.io/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("BlockHandler") is MainActivity.WebviewInterface)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadingBar).visibility)
        // Connecting happens during setup, and PlayBillingStandIn's startConnection marks the
        // client ready at once.
        assertTrue(PlayBillingStandIn.lastClient.isReady)
    }

    @Test
    fun finishedPagesHideLoadingBarAndStartWrappedApp() {
        start()
        finishPage("https://m.splinterlands.io/")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingBar).visibility)
        assertTrue(pageCalls().contains("javascript:window.startWrappedApp();"))
        finishPage("https://m.splinterlands.io/#/shop")
        // A second finished page must produce the call again, so the call is not limited to the
        // first page.
        assertTrue(pageCalls().contains("javascript:window.startWrappedApp();"))
    }

    @Test
    fun ownedPendingPurchaseAtConnectionShowsPending() {
        PlayBillingStandIn.owned += purchase(4)
        start()
        // The pending message is already the last URL after setup, without running the looper.
        assertEquals("javascript:window.showLoadingAnimation(true, 'Purchase is Pending<br><br>Please complete Transaction');",
            shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun purchaseFromPageLaunchesFlowForListedSkuOnly() {
        PlayBillingStandIn.products["small"] = SkuDetails(
            """{"productId":"small","type":"inapp","price":"$1","price_amount_micros":1000000,"price_currency_code":"USD"}""")
        start()
        // Each launched flow is answered with USER_CANCELED, which the page sees as the cancel
        // error after the waiting message.
        blockHandler().purchase("small")
        assertEquals(listOf("small"), PlayBillingStandIn.launched)
        val calls = pageCalls()
        assertTrue(calls.contains("javascript:window.showLoadingAnimation(true, 'Waiting for purchase');"))
        assertTrue(calls.contains("javascript:window.purchaseError('User canceled purchase.');"))

        // A SKU with no listed SkuDetails launches nothing.
        blockHandler().purchase("ransom")
        assertEquals(listOf("small"), PlayBillingStandIn.launched)
    }

    @Test
    fun purchaseResultsReachThePage() {
        start()
        activity.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase(1)))
        // An OK result alone must not report completion to the page.
        assertFalse(pageCalls().any { it.contains("purchaseComplete") })

        activity.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null)
        assertTrue(pageCalls().contains("javascript:window.purchaseError('Unknown error, please try again.');"))

        activity.onPurchasesUpdated(result(BillingResponseCode.ERROR), null)
        // Unhandled codes reach the page with the number and the debug message: ERROR is 6, and
        // result sets the message to msg.
        assertTrue(pageCalls().contains("javascript:window.purchaseError('Unknown responseCode Error: 6 msg');"))
    }

    @Test
    fun purchaseVerifiedConsumesOnlyWhenVerified() {
        PlayBillingStandIn.owned += purchase(1)
        start()
        // False leaves the purchase owned; only true consumes it, which removes the entry with
        // token1.
        blockHandler().purchaseVerified("token1", false)
        assertEquals(1, PlayBillingStandIn.owned.size)
        blockHandler().purchaseVerified("token1", true)
        assertTrue(PlayBillingStandIn.owned.isEmpty())
    }

    @Test
    fun firstBattlePageRestoresOwnedPurchases() {
        PlayBillingStandIn.owned += purchase(1)
        start()
        finishPage("https://m.splinterlands.io/#/battle")
        assertTrue(pageCalls().contains("javascript:splinterlands.Store.restore_iap('small','token1');"))
        finishPage("https://m.splinterlands.io/#/battle")
        // A second battle page restores nothing, so restoring runs only on the first.
        assertFalse(pageCalls().any { it.contains("restore_iap") })
    }

    @Test
    fun backGoesBackInHistoryOrLeaves() {
        start()
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        // With no history left, back finishes the activity instead of calling goBack.
        assertTrue(activity.isFinishing)
    }
}
