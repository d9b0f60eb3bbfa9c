/*
 * Checks the answers that the labelxBilling functions give the page script, running them against
 * the billing stub and a Robolectric activity. Each test calls a ...ByJs function with an Answers
 * callback and then idles the main looper, because the stub posts every reply to it. The tests
 * cover querying plans, one purchase flow at a time, restoring purchases and having no activity.
 */
package com.selsavio.labelxbilling

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.labelxBilling.purchaseSubscriptionByJs
import uts.sdk.modules.labelxBilling.querySubscriptionsByJs
import uts.sdk.modules.labelxBilling.restoreSubscriptionsByJs

/** Records what a module answers, as the page script's callback would. */
class Answers : UTSCallback() {
  /**
   * Holds every invoke in order, so a test can check both the answer and that only one came.
   */
  val results = mutableListOf<String>()

  override fun invoke(vararg args: Any?) {
    results.add(args[0] as String)
  }
}

@RunWith(RobolectricTestRunner::class)
class LabelXBillingTest {
  private val unpaid = """{"ok":false,"code":1,"stage":"purchase"}"""

  @Before
  fun handActivity() = UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())

  @After
  fun dropActivity() = UTSAndroid.setUniActivity(null)

  /**
   * Idles the main looper only once, which is enough here because each stub reply is a single
   * posted task.
   */
  private fun call(job: (UTSCallback) -> Unit): List<String> {
    val answers = Answers()
    job(answers)
    shadowOf(Looper.getMainLooper()).idle()
    return answers.results
  }

  @Test
  fun queryAnswersOnlyTheMonthlyBasePlans() {
    assertEquals(
      listOf("""{"ok":true,"plans":[{"id":"pro","price":"US$4.99","period":"P1M"},{"id":"max","price":"US$9.99","period":"P1M"}]}"""),
      call { querySubscriptionsByJs(it) }
    )
  }

  @Test
  fun purchaseNeedsAQueriedPlanAndOneFlowAtATime() {
    // "gold" is bought before any query has run, and the test expects a -1003 answer at stage
    // "prepare".
    assertEquals(listOf("""{"ok":false,"code":-1003,"stage":"prepare"}"""), call { purchaseSubscriptionByJs("gold", it) })
    call { querySubscriptionsByJs(it) }
    val first = Answers()
    val second = Answers()
    // Both purchases start before the looper runs, so the second one arrives while the first flow
    // is still open.
    purchaseSubscriptionByJs("pro", first)
    purchaseSubscriptionByJs("max", second)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf(unpaid), first.results)
    assertEquals(listOf("""{"ok":false,"code":-1002,"stage":"busy"}"""), second.results)
    // Once the first flow has ended unpaid, a new purchase is accepted again.
    assertEquals(listOf(unpaid), call { purchaseSubscriptionByJs("max", it) })
  }

  @Test
  fun restoreListsKnownPurchasesMaxFirst() {
    assertEquals(listOf("""{"ok":true,"purchases":[]}"""), call { restoreSubscriptionsByJs(it) })
    // accountPurchases lives in the stub's companion and is shared by all tests, so the finally
    // block empties it. The test expects the other app's product to be dropped and max to be
    // listed before pro.
    BillingClient.accountPurchases[BillingClient.ProductType.SUBS] =
      listOf(Purchase(listOf("labelx_pro"), "pro", 1), Purchase(listOf("other_app_premium"), "other", 1), Purchase(listOf("labelx_max"), "max", 2))
    try {
      assertEquals(
        listOf("""{"ok":true,"purchases":[{"token":"max","state":2},{"token":"pro","state":1}]}"""),
        call { restoreSubscriptionsByJs(it) }
      )
    } finally {
      BillingClient.accountPurchases.clear()
    }
  }

  @Test
  fun noActivityAnswersContext() {
    // This clears the activity that @Before handed in, so the module has no context when it is
    // called.
    UTSAndroid.setUniActivity(null)
    assertEquals(listOf("""{"ok":false,"code":-1001,"stage":"context"}"""), call { querySubscriptionsByJs(it) })
  }
}
