/*
 * Stand-in for the uni-app x runtime's UTSAndroid: it holds the activity that the host hands it
 * and gives that activity and its application context, each null while there is none.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {
  private var activity: Activity? = null

  fun setUniActivity(value: Activity?) {
    activity = value
  }

  fun getUniActivity(): Activity? = activity

  fun getAppContext(): Context? = activity?.applicationContext
}
