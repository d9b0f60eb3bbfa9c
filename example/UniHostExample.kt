/*
 * Does the uni-app x runtime's part, and no more: it hands one activity to UTSAndroid and calls the
 * modules' ...ByJs functions as the page script would, printing each call and its JSON answer.
 * For each entry of the system property photos (comma-separated paths, or the word cancel) it
 * answers the document picker that labelxMedia opens with that file, or cancels it.
 */
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import uts.sdk.modules.labelxBilling.purchaseSubscriptionByJs
import uts.sdk.modules.labelxBilling.querySubscriptionsByJs
import uts.sdk.modules.labelxBilling.restoreSubscriptionsByJs
import uts.sdk.modules.labelxMedia.pickPhotoByJs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UniHostExample {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  @Test
  fun run() {
    UTSAndroid.setUniActivity(activity)
    val plans = JSONObject(call("querySubscriptionsByJs()") { querySubscriptionsByJs(it) }).optJSONArray("plans") ?: JSONArray()
    for (index in 0 until plans.length()) {
      val id = plans.getJSONObject(index).getString("id")
      call("purchaseSubscriptionByJs(\"$id\")") { purchaseSubscriptionByJs(id, it) }
    }
    call("restoreSubscriptionsByJs()") { restoreSubscriptionsByJs(it) }
    for (entry in System.getProperty("photos", "").split(',').filter { it.isNotBlank() }) {
      call("pickPhotoByJs() with $entry") {
        pickPhotoByJs(it)
        shadowOf(Looper.getMainLooper()).idle()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        if (entry == "cancel") shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null)
        else shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(entry).absoluteFile)))
      }
    }
  }

  /** Makes one call with a callback that prints it and its answer, running the main looper until that comes. */
  private fun call(name: String, job: (UTSCallback) -> Unit): String {
    var answer: String? = null
    job(object : UTSCallback() {
      override fun invoke(vararg args: Any?) {
        answer = args[0] as String
        println("$name -> $answer")
      }
    })
    for (wait in 1..600) {
      shadowOf(Looper.getMainLooper()).idle()
      if (answer != null) break
      Thread.sleep(50)
    }
    return answer ?: error("$name got no answer")
  }
}
