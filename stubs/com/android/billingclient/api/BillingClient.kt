/*
 * Stand-in for the Google Play Billing client library: a plain local billing service with only
 * the members that LabelXBilling calls. It answers on the main looper, as the real service does,
 * reads its catalog at each query from the JSON file stubs/play-catalog.json (or the file that the
 * system property labelx.catalog names), and answers unpaid: the account's purchases are a list
 * that nothing outside the tests fills, and every billing flow ends USER_CANCELED, never charging.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
  object BillingResponseCode {
    const val OK = 0
    const val USER_CANCELED = 1
  }

  object ProductType {
    const val SUBS = "subs"
  }

  class Builder {
    private var listener: PurchasesUpdatedListener? = null

    fun setListener(value: PurchasesUpdatedListener) = apply { listener = value }

    fun enablePendingPurchases(params: PendingPurchasesParams) = this

    fun enableAutoServiceReconnection() = this

    fun build() = BillingClient(listener!!)
  }

  private val handler = Handler(Looper.getMainLooper())
  var isReady = false
    private set

  fun startConnection(listener: BillingClientStateListener) {
    // Setup always succeeds on the next looper turn, and onBillingServiceDisconnected is never
    // called, unlike Play Billing, which binds to the Play Store service and can fail or lose the
    // connection.
    handler.post {
      isReady = true
      listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }
  }

  fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
    handler.post {
      val asked = params.productList.map { it.productId to it.productType }
      // Products are read from a local JSON file at each query, unlike Play Billing, which fetches
      // them from Google Play.
      val found = catalog().filter { (it.productId to it.productType) in asked }
      listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), QueryProductDetailsResult(found))
    }
  }

  fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
    handler.post {
      listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), accountPurchases[params.productType].orEmpty())
    }
  }

  fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
    // Every flow ends USER_CANCELED with null purchases and never shows a purchase screen, unlike
    // Play Billing, which opens its purchase UI and reports the user's choice.
    handler.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
    return BillingResult(BillingResponseCode.OK)
  }

  private fun catalog(): List<ProductDetails> {
    val products = JSONArray(File(System.getProperty("labelx.catalog", "stubs/play-catalog.json")).readText())
    return (0 until products.length()).map { products.getJSONObject(it) }.map { product ->
      val offers = product.getJSONArray("offers")
      ProductDetails(product.getString("productId"), product.getString("type"), (0 until offers.length()).map {
        val offer = offers.getJSONObject(it)
        val phases = offer.getJSONArray("phases")
        ProductDetails.SubscriptionOfferDetails(
          offer.getString("basePlanId"),
          if (offer.has("offerId")) offer.getString("offerId") else null,
          offer.getString("offerToken"),
          ProductDetails.PricingPhases((0 until phases.length()).map { phases.getJSONObject(it).toPhase() })
        )
      })
    }
  }

  private fun JSONObject.toPhase() =
    ProductDetails.PricingPhase(getString("price"), getString("period"), getInt("recurrenceMode"))

  companion object {
    /** The signed-in account's purchases by product type; only tests put any here. */
    val accountPurchases = mutableMapOf<String, List<Purchase>>()

    fun newBuilder(context: Context) = Builder()
  }
}

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
  fun onBillingSetupFinished(billing: BillingResult)

  fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
  fun onPurchasesUpdated(billing: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
  fun onProductDetailsResponse(billing: BillingResult, result: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
  fun onQueryPurchasesResponse(billing: BillingResult, purchases: List<Purchase>)
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class Purchase(val products: List<String>, val purchaseToken: String, val purchaseState: Int)

class ProductDetails(val productId: String, val productType: String, val subscriptionOfferDetails: List<SubscriptionOfferDetails>?) {
  class SubscriptionOfferDetails(val basePlanId: String, val offerId: String?, val offerToken: String, val pricingPhases: PricingPhases)

  class PricingPhases(val pricingPhaseList: List<PricingPhase>)

  class PricingPhase(val formattedPrice: String, val billingPeriod: String, val recurrenceMode: Int)

  object RecurrenceMode {
    const val INFINITE_RECURRING = 1
  }
}

class PendingPurchasesParams {
  class Builder {
    fun enableOneTimeProducts() = this

    fun build() = PendingPurchasesParams()
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class QueryProductDetailsParams(val productList: List<Product>) {
  class Product(val productId: String, val productType: String) {
    class Builder {
      private var id = ""
      private var type = ""

      fun setProductId(value: String) = apply { id = value }

      fun setProductType(value: String) = apply { type = value }

      fun build() = Product(id, type)
    }

    companion object {
      fun newBuilder() = Builder()
    }
  }

  class Builder {
    private var products = listOf<Product>()

    fun setProductList(value: List<Product>) = apply { products = value }

    fun build() = QueryProductDetailsParams(products)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class QueryPurchasesParams(val productType: String) {
  class Builder {
    private var type = ""

    fun setProductType(value: String) = apply { type = value }

    fun build() = QueryPurchasesParams(type)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class BillingFlowParams {
  class ProductDetailsParams {
    class Builder {
      fun setProductDetails(value: ProductDetails) = this

      fun setOfferToken(value: String) = this

      fun build() = ProductDetailsParams()
    }

    companion object {
      fun newBuilder() = Builder()
    }
  }

  class Builder {
    fun setProductDetailsParamsList(value: List<ProductDetailsParams>) = this

    fun build() = BillingFlowParams()
  }

  companion object {
    fun newBuilder() = Builder()
  }
}
