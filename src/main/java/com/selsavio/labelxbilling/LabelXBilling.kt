/*
 * Wraps Google Play Billing subscriptions and answers every call with a JSON string carrying an
 * "ok" flag. query, purchase and restore post their work to a main-looper handler, so the shared
 * fields are only touched on the main thread. query and restore go through connected, which builds
 * one BillingClient on first use and queues callers until setup finishes. query caches the
 * ProductDetails that purchase needs, so purchase reports "prepare" until a query has succeeded.
 * The purchase outcome comes back through the client's listener, which hands it to the one stored
 * purchaseCallback.
 */
package com.selsavio.labelxbilling

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import io.dcloud.uts.UTSAndroid

import org.json.JSONArray
import org.json.JSONObject

object LabelXBilling {
	/**
	 * Keys are the plan names callers pass in; values are the Play product IDs.
	 */
	private val products = mapOf("pro" to "labelx_pro", "max" to "labelx_max")
	private val basePlans = mapOf("pro" to "pro-monthly", "max" to "monthly")
	private var client: BillingClient? = null
	/**
	 * Replaced by each successful query; purchase only searches this cache and never fetches
	 * details itself.
	 */
	private var details: List<ProductDetails> = listOf()
	/**
	 * True from startConnection until setup finishes, so later callers join the queue instead of
	 * starting a second connection.
	 */
	private var connecting = false
	// Only one purchase flow may be in progress at a time
	private var purchaseCallback: ((String) -> Unit)? = null
	// Callers waiting for the billing connection to finish
	private val connections = mutableListOf<(BillingClient?, String?) -> Unit>()
	private val handler = Handler(Looper.getMainLooper())

	/**
	 * For example, error(-1002, "busy") gives {"ok":false,"code":-1002,"stage":"busy"}.
	 */
	fun error(code: Int, stage: String): String =
		JSONObject().put("ok", false).put("code", code).put("stage", stage).toString()

	/**
	 * sortedByDescending on a Boolean puts true first, and the sort is stable. A labelx_max
	 * purchase therefore comes before a labelx_pro one, and other purchases keep their order.
	 */
	private fun result(purchases: List<Purchase>): String {
		val items = JSONArray()
		// Known products only, max subscriptions first
		for (purchase in purchases
			.filter { it.products.any(products.values::contains) }
			.sortedByDescending { it.products.contains("labelx_max") }) {
			items.put(JSONObject().put("token", purchase.purchaseToken).put("state", purchase.purchaseState))
		}
		return JSONObject().put("ok", true).put("purchases", items).toString()
	}

	private fun connected(callback: (BillingClient?, String?) -> Unit) {
		val context = UTSAndroid.getAppContext()
		if (context == null) {
			callback(null, error(-1001, "context"))
			return
		}
		if (client == null) {
			// The listener is attached once, when the client is built. It clears purchaseCallback
			// before calling it, so a new purchase can start from inside that callback. A null
			// purchase list is treated as empty.
			client = BillingClient.newBuilder(context)
				.setListener { billing, items ->
					val callback = purchaseCallback
					purchaseCallback = null
					if (callback != null)
						callback(if (billing.responseCode == BillingClient.BillingResponseCode.OK) result(items ?: listOf()) else error(billing.responseCode, "purchase"))
				}
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
				.enableAutoServiceReconnection()
				.build()
		}
		// The client is reused, so this check skips the queue once a connection is up.
		val value = client!!
		if (value.isReady) {
			callback(value, null)
			return
		}
		connections.add(callback)
		if (connecting) return
		connecting = true
		value.startConnection(object : BillingClientStateListener {
			override fun onBillingSetupFinished(billing: BillingResult) {
				connecting = false
				// The list is copied and cleared before notifying, so a waiter that calls
				// connected again queues for a fresh attempt rather than into the list being
				// iterated.
				val waiters = connections.toList()
				connections.clear()
				for (waiter in waiters)
					if (billing.responseCode == BillingClient.BillingResponseCode.OK) waiter(value, null) else waiter(
						null,
						error(billing.responseCode, "connect")
					)
			}
			// Waiters are only notified at setup; connected checks isReady on every call instead.
			override fun onBillingServiceDisconnected() {}
		})
	}

	@JvmStatic
	fun query(callback: (String) -> Unit) {
		handler.post {
			connected { value, failure ->
				if (value == null) {
					callback(failure ?: error(-1, "connect"))
					return@connected
				}
				val rows = products.values.map {
					QueryProductDetailsParams.Product.newBuilder()
						.setProductId(it)
						.setProductType(BillingClient.ProductType.SUBS)
						.build()
				}
				value.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(rows).build()) { billing, result ->
					if (billing.responseCode != BillingClient.BillingResponseCode.OK) {
						callback(error(billing.responseCode, "query"))
						return@queryProductDetailsAsync
					}
					details = result.productDetailsList
					val plans = JSONArray()
					for (detail in details) {
						// Maps the product ID back to "pro" or "max". An unknown ID gives null,
						// and basePlans[null] matches no base plan.
						val id = products.entries.firstOrNull { it.value == detail.productId }?.key
						for (offer in detail.subscriptionOfferDetails.orEmpty()
							.filter { it.offerId == null && it.basePlanId == basePlans[id] }) {
							// Only plain base plans are kept: no offer ID, with a final pricing
							// phase that bills monthly and recurs infinitely.
							val price = offer.pricingPhases.pricingPhaseList.lastOrNull()
							if (price?.billingPeriod == "P1M" && price.recurrenceMode == ProductDetails.RecurrenceMode.INFINITE_RECURRING)
								plans.put(JSONObject().put("id", id).put("price", price.formattedPrice).put("period", price.billingPeriod))
						}
					}
					callback(JSONObject().put("ok", true).put("plans", plans).toString())
				}
			}
		}
	}

	@JvmStatic
	fun purchase(basePlan: String, callback: (String) -> Unit) {
		handler.post {
			// A flow is still waiting for its listener result.
			if (purchaseCallback != null) {
				callback(error(-1002, "busy"))
				return@post
			}
			val activity = UTSAndroid.getUniActivity()
			val product = details.firstOrNull { it.productId == products[basePlan] }
			val offer = product?.subscriptionOfferDetails.orEmpty().firstOrNull {
				it.basePlanId == basePlans[basePlan] &&
					it.offerId == null &&
					it.pricingPhases.pricingPhaseList.lastOrNull()?.billingPeriod == "P1M"
			}
			// purchase never connects by itself, so a ready client and cached details from query
			// are both required.
			if (activity == null || product == null || offer == null || client?.isReady != true) {
				callback(error(-1003, "prepare"))
				return@post
			}
			// The callback is set before launching so the listener can find it. It is cleared
			// below if the launch fails, so later purchases are not locked out as busy.
			purchaseCallback = callback
			val flow = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(
					listOf(
						BillingFlowParams.ProductDetailsParams.newBuilder()
							.setProductDetails(product)
							.setOfferToken(offer.offerToken)
							.build()
					)
				).build()
			val billing = client!!.launchBillingFlow(activity, flow)
			if (billing.responseCode != BillingClient.BillingResponseCode.OK) {
				purchaseCallback = null
				callback(error(billing.responseCode, "purchase"))
			}
		}
	}

	@JvmStatic
	fun restore(callback: (String) -> Unit) {
		handler.post {
			connected { value, failure ->
				if (value == null) {
					callback(failure ?: error(-1, "connect"))
					return@connected
				}
				// Only subscriptions are queried, and result drops any products other than the two
				// known ones.
				value.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()) { billing, purchases ->
					callback(if (billing.responseCode == BillingClient.BillingResponseCode.OK) result(purchases) else error(billing.responseCode, "restore"))
				}
			}
		}
	}
}
