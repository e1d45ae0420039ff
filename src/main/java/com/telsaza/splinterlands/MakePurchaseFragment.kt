/*
 * Shows a purchase screen where each item text view maps a click to a fixed SKU name, looks up
 * that name's SkuDetails through BillingViewModel, and logs the result. onCreateView inflates the
 * layout, then onViewCreated wires the click listeners and gets the view model. The listeners read
 * billingViewModel only when clicked, after it has been assigned. updateResultsText writes into
 * the result view and needs onViewCreated to have run first.
 */
package com.telsaza.splinterlands

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.android.billingclient.api.SkuDetails
import com.telsaza.splinterlands.viewmodels.BillingViewModel

/**
 * Fragment listing the in-app items; each item starts a purchase for its SKU name.
 * constructor -> onCreateView -> onViewCreated -> ...
 */
class MakePurchaseFragment : Fragment() {

    val LOG_TAG = MakePurchaseFragment::class.java.simpleName
    /**
     * Assigned in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var resultsArea: TextView
    private lateinit var billingViewModel: BillingViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_make_purchase, container, false)
    }

    /**
     * store the UI from XML into fields, bind the in-app items to their SKU names
     * and obtain a reference to the BillingViewModel instance.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(LOG_TAG, "onViewCreated")

        resultsArea = view.findViewById(R.id.result)
        // Each listener passes the root view and a hard-coded SKU name, so a new item needs its
        // own block here.
        view.findViewById<TextView>(R.id.inapp_spellbook).apply {
            setOnClickListener { onPurchase(view, "spellbook") }
        }
        view.findViewById<TextView>(R.id.inapp_default).apply {
            setOnClickListener { onPurchase(view, "default") }
        }
        view.findViewById<TextView>(R.id.inapp_purpose).apply {
            setOnClickListener { onPurchase(view, "purse") }
        }
        view.findViewById<TextView>(R.id.inapp_ransom).apply {
            setOnClickListener { onPurchase(view, "ransom") }
        }
        view.findViewById<TextView>(R.id.inapp_large).apply {
            setOnClickListener { onPurchase(view, "large") }
        }
        view.findViewById<TextView>(R.id.inapp_small).apply {
            setOnClickListener { onPurchase(view, "small") }
        }
        view.findViewById<TextView>(R.id.inapp_middle).apply {
            setOnClickListener { onPurchase(view, "middle") }
        }
        view.findViewById<TextView>(R.id.inapp_bounty).apply {
            setOnClickListener { onPurchase(view, "bounty") }
        }

        // Scoped to this fragment, so the same instance is returned across configuration changes
        // while the fragment lives.
        billingViewModel = ViewModelProviders.of(this).get(BillingViewModel::class.java)
    }

    private fun onPurchase(view: View, skuname:String) {
        // The lookup may yield null, which is passed on unchanged and logged as "null".
        onPurchase(view, billingViewModel.getSkuDetailsItem(skuname))
    }

    private fun onPurchase(view: View, item: SkuDetails?) {
        // only logs the selected item for now
        Log.d(LOG_TAG, "starting purchase flow for SkuDetail:\n " + item)
    }

    public fun updateResultsText(info:String) {
        // Replaces any earlier text rather than appending.
        resultsArea.text = info
    }

}
