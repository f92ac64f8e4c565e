/*
 * Connects to Google Play Billing once, at construction, and when setup succeeds it loads the
 * details of the two in-app products and replays owned lifetime purchases. Every store purchase
 * passes through handlePurchase, whether it was restored or just completed through
 * launchPurchaseFlow. handlePurchase writes the lifetime flag to PreferencesManager and
 * acknowledges it, and it consumes tips. The exposed StateFlow does not watch purchases directly:
 * it re-reads the stored flag whenever the preference file changes, so an activation key redeemed
 * elsewhere shows up the same way. The Job of the given coroutine scope decides when the
 * preference listener is removed and the billing connection ended.
 */
package net.sybetec.choptorch

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Google Play Billing for the lifetime unlock and the coffee tip. The lifetime state is the stored
 * flag, which a completed purchase or a redeemed activation key sets.
 */
class BillingManager(
    context: Context,
    private val preferencesManager: PreferencesManager,
    coroutineScope: CoroutineScope
) : PurchasesUpdatedListener {

    /**
     * Both ids are queried as INAPP products, and handlePurchase tells the two apart only by these
     * strings.
     */
    companion object {
        private const val TAG = "BillingManager"
        const val PRODUCT_LIFETIME = "choptorch_lifetime_299"
        const val PRODUCT_COFFEE_TIP = "choptorch_coffee_tip"
    }

    /**
     * enableOneTimeProducts lets pending one-time purchases reach onPurchasesUpdated;
     * handlePurchase ignores them until their state is PURCHASED.
     */
    private val billingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /**
     * Filled only by loadProductDetails after a successful setup. Until then, or for an id the
     * store did not return, launchPurchaseFlow finds nothing and returns false.
     */
    private val productDetails = mutableMapOf<String, ProductDetails>()

    /**
     * Seeded from the stored flag, so collectors get the right value before billing has connected.
     */
    private val _isLifetimeUnlocked = MutableStateFlow(preferencesManager.isLifetimeUnlocked())

    // Kept in a field: SharedPreferences holds its listeners weakly.
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        _isLifetimeUnlocked.value = preferencesManager.isLifetimeUnlocked()
    }

    init {
        // The listener fires for any key in the file, not only the lifetime flag, and each time
        // re-reads the flag. A change to another setting just assigns the same value again, which
        // a StateFlow does not emit a second time.
        preferencesManager.registerChangeListener(preferenceListener)
        // The connection and the listener live as long as the caller's scope.
        coroutineScope.coroutineContext[Job]?.invokeOnCompletion {
            // Runs once, when the scope's Job completes or is cancelled; if the context carries no
            // Job, no cleanup is registered here.
            preferencesManager.unregisterChangeListener(preferenceListener)
            billingClient.endConnection()
        }
        // Asynchronous: the setup callback runs later, so product details and restored purchases
        // are absent right after construction.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The two queries run independently; restoring does not wait for the product
                    // details.
                    loadProductDetails()
                    restorePurchases()
                } else {
                    Log.w(TAG, "Billing setup failed: ${billingResult.responseCode} ${billingResult.debugMessage}")
                }
            }

            // Only logged; product details already loaded stay in the map.
            override fun onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected")
            }
        })
    }

    fun isLifetimeUnlocked(): StateFlow<Boolean> = _isLifetimeUnlocked.asStateFlow()

    /** True only when the client is ready, the product is loaded and the flow was launched. */
    fun launchPurchaseFlow(activity: Activity, productId: String): Boolean {
        if (!billingClient.isReady) return false
        val details = productDetails[productId] ?: return false
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())
            )
            .build()
        // OK only means the store's purchase screen was shown; the outcome arrives later in
        // onPurchasesUpdated.
        return billingClient.launchBillingFlow(activity, params).responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Receives the outcome of each launched billing flow. A cancelled or failed flow is only
     * logged and changes no state, and a null list with OK is covered by the safe call.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            purchases?.forEach { handlePurchase(it) }
        } else {
            Log.i(TAG, "Purchase not completed: ${billingResult.responseCode}")
        }
    }

    private fun loadProductDetails() {
        val products = listOf(PRODUCT_LIFETIME, PRODUCT_COFFEE_TIP).map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }
        billingClient.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(products).build()
        ) { result, queryResult ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Keyed by product id, so a second load replaces earlier entries instead of adding
                // duplicates.
                queryResult.productDetailsList.forEach { productDetails[it.productId] = it }
            }
        }
    }

    private fun restorePurchases() {
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Only lifetime purchases are replayed, so owning the unlock restores the flag.
                // Setting an already true flag again leaves the flow unchanged.
                purchases.filter { PRODUCT_LIFETIME in it.products }.forEach { handlePurchase(it) }
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Pending and other non-PURCHASED states return here without touching the flag or the
        // store.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        if (PRODUCT_LIFETIME in purchase.products) {
            // The flag is written before acknowledging and regardless of the acknowledgement's
            // result, so the unlock does not wait on the network.
            preferencesManager.setLifetimeUnlocked(true)
            // Purchases already acknowledged, such as ones found again by restorePurchases, skip a
            // second request.
            if (!purchase.isAcknowledged) {
                billingClient.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                ) { result -> Log.i(TAG, "Acknowledge: ${result.responseCode}") }
            }
        }
        // Not an else-if: a purchase listing both products goes through both branches.
        if (PRODUCT_COFFEE_TIP in purchase.products) {
            // Consumed so that the tip can be bought again.
            billingClient.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            ) { result, _ -> Log.i(TAG, "Consume: ${result.responseCode}") }
        }
    }
}
