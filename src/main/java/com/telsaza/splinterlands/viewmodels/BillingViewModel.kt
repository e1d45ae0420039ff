/*
 * Exposes a BillingRepository to the UI: creating the ViewModel opens the repository's data source
 * connections, and onCleared ends them and cancels this scope. Every public method forwards its
 * call straight to the repository.
 */
package com.telsaza.splinterlands.viewmodels

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel

import com.android.billingclient.api.SkuDetails
import com.telsaza.splinterlands.MainActivity
import com.telsaza.splinterlands.billingrepo.BillingRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

class BillingViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: BillingRepository =
        BillingRepository.getInstance(application)
    private val LOG_TAG = "BillingViewModel"
    /**
     * Runs on the main dispatcher under its own Job, so cancelling that Job in onCleared cancels
     * the whole scope.
     */
    private val viewModelScope = CoroutineScope(Job() + Dispatchers.Main)

    init {
        // Start the data source connections for this ViewModel
        repository.startDataSourceConnections()
    }

    /**
     * Queries the repository for purchases
     */
    fun queryPurchases() {
        repository.queryPurchasesAsync(false)
    }

    fun  getSkuDetailsItem(name:String) : SkuDetails? {
        // The result is nullable, so callers must handle the case where the repository has no
        // details for this name.
        return repository.getSkuDetailsItem(name)
    }

    /**
     * Ends the repository's data source connections and cancels the scope
     */
    override fun onCleared() {
        super.onCleared()
        Log.d(LOG_TAG, "onCleared")
        repository.endDataSourceConnections()
        viewModelScope.coroutineContext.cancel()
    }


    fun makePurchase(
        activity: MainActivity,
        augmentedSkuDetails: SkuDetails
    ) {
        // The activity is passed through because the repository needs it to launch the purchase
        // flow.
        repository.launchBillingFlow(activity, augmentedSkuDetails)
    }

    fun verifyPurchase(
        activity: MainActivity,
        purchasetoken: String) {
        repository.verifyBillingFlow(activity, purchasetoken)
    }
}
