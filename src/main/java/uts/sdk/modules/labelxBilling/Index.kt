/*
 * Exposes subscription query, purchase and restore to the script layer by passing each callback
 * straight to LabelXBilling. The ByJs variants first adapt a UTSCallback into a Kotlin String
 * callback.
 */
package uts.sdk.modules.labelxBilling

import com.selsavio.labelxbilling.LabelXBilling
import io.dcloud.uts.UTSCallback

fun querySubscriptions(callback: (result: String) -> Unit) {
  LabelXBilling.query(callback)
}

fun purchaseSubscription(basePlan: String, callback: (result: String) -> Unit) {
  LabelXBilling.purchase(basePlan, callback)
}

fun restoreSubscriptions(callback: (result: String) -> Unit) {
  LabelXBilling.restore(callback)
}

fun querySubscriptionsByJs(callback: UTSCallback) {
  // Wrap the JS callback once and reuse the wrapper afterwards
  if (callback.fnJS == null) {
    // Storing the lambda in fnJS means repeat calls with the same UTSCallback pass the same
    // function object. That lambda forwards each result string to the script callback.
    callback.fnJS = { result: String -> callback.invoke(result) }
  }
  @Suppress("UNCHECKED_CAST")
  querySubscriptions(callback.fnJS as (result: String) -> Unit)
}

fun purchaseSubscriptionByJs(basePlan: String, callback: UTSCallback) {
  if (callback.fnJS == null) {
    callback.fnJS = { result: String -> callback.invoke(result) }
  }
  @Suppress("UNCHECKED_CAST")
  purchaseSubscription(basePlan, callback.fnJS as (result: String) -> Unit)
}

fun restoreSubscriptionsByJs(callback: UTSCallback) {
  if (callback.fnJS == null) {
    callback.fnJS = { result: String -> callback.invoke(result) }
  }
  @Suppress("UNCHECKED_CAST")
  restoreSubscriptions(callback.fnJS as (result: String) -> Unit)
}
