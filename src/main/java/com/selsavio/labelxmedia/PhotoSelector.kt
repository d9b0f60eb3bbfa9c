/*
 * Adds a headless PhotoSelectionFragment tagged labelx-photo that carries the callback. If there
 * is no activity, or a selection is already in progress, it answers {"ok":false} at once.
 */
package com.selsavio.labelxmedia

import io.dcloud.uts.UTSAndroid

object PhotoSelector {
  @JvmStatic
  fun pick(callback: (result: String) -> Unit) {
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
      callback("{\"ok\":false}")
      return
    }
    activity.runOnUiThread {
      if (activity.fragmentManager.findFragmentByTag("labelx-photo") != null) {
        callback("{\"ok\":false}")
        return@runOnUiThread
      }
      val selection = PhotoSelectionFragment()
      selection.callback = callback
      activity.fragmentManager.beginTransaction().add(selection, "labelx-photo")
        .commitAllowingStateLoss()
      activity.fragmentManager.executePendingTransactions()
    }
  }
}
