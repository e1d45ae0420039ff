/*
 * Tests the purchase-screen fragment and BillingViewModel against the client built under test,
 * with spellbook and small listed before each test. The first test hosts MakePurchaseFragment in a
 * plain AppCompatActivity and reads the fragment's log to see which SkuDetails each item click
 * found. The second test drives the view model through MainActivity: looking up SKUs, launching,
 * querying, consuming and ending the connection when the activity is destroyed.
 */
package com.telsaza.splinterlands

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.telsaza.splinterlands.viewmodels.BillingViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import stubs.PlayBillingStandIn

@RunWith(RobolectricTestRunner::class)
class PurchaseScreenTest {
    private fun skuDetails(sku: String) = SkuDetails(
        """{"productId":"$sku","type":"inapp","price":"$1","price_amount_micros":1000000,"price_currency_code":"USD"}""")

    @Before
    fun listProducts() {
        // Reset first, because the product and owned lists are shared by all tests.
        PlayBillingStandIn.reset()
        PlayBillingStandIn.products["spellbook"] = skuDetails("spellbook")
        PlayBillingStandIn.products["small"] = skuDetails("small")
    }

    @Test
    fun itemClicksLookUpSkuDetailsAndResultsShow() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = MakePurchaseFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val logs = { ShadowLog.getLogsForTag("MakePurchaseFragment").map { it.msg } }

        host.findViewById<TextView>(R.id.inapp_spellbook).performClick()
        assertTrue(logs().last().contains("\"productId\":\"spellbook\""))
        host.findViewById<TextView>(R.id.inapp_default).performClick()
        // The default item finds no SkuDetails, so its log line ends in null.
        assertTrue(logs().last().endsWith(" null"))

        fragment.updateResultsText("Purchase done")
        assertEquals("Purchase done", host.findViewById<TextView>(R.id.result).text.toString())
    }

    @Test
    fun viewModelRunsTheRepositoryConnection() {
        // The JSON holds only a product and a token, which is enough for the query log to show the
        // token and for consuming by that token.
        PlayBillingStandIn.owned += Purchase("""{"productId":"small","purchaseToken":"token1"}""", "sig")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val viewModel = ViewModelProviders.of(activity).get(BillingViewModel::class.java)
        val client = PlayBillingStandIn.lastClient
        assertTrue(client.isReady)

        val small = viewModel.getSkuDetailsItem("small")!!
        assertEquals("small", small.sku)
        // Only SKUs the store lists are cached after connecting, so ransom has no entry.
        assertNull(viewModel.getSkuDetailsItem("ransom"))
        viewModel.makePurchase(activity, small)
        assertEquals(listOf("small"), PlayBillingStandIn.launched)

        viewModel.queryPurchases()
        // BillingRepository only logs query results, so its log is where they can be checked.
        assertTrue(ShadowLog.getLogsForTag("BillingRepository").any { it.msg.contains("token1") })
        viewModel.verifyPurchase(activity, "token1")
        assertTrue(PlayBillingStandIn.owned.isEmpty())

        controller.destroy()
        // Destroying the activity must end the client's connection.
        assertFalse(client.isReady)
    }
}
