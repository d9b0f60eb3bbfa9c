/*
 * Lets the user pick one image, downscales it and saves it as a JPEG in the app cache, then
 * reports the outcome as a JSON string. onCreate opens the picker, and onActivityResult decodes
 * and writes the file on a background thread. Every path ends in finish, so the callback must be
 * set before the fragment is added.
 */
package com.selsavio.labelxmedia

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlin.math.max
import org.json.JSONObject

class PhotoSelectionFragment : Fragment() {
  var callback: ((result: String) -> Unit)? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A recreated fragment (saved state present) or one without a callback reports cancellation
    // instead of opening a second picker.
    if (savedInstanceState == null && callback != null) {
      try {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.type = "image/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(intent, 4219)
      } catch (error: Exception) {
        finish("{\"ok\":false}")
      }
    } else {
      finish("{\"ok\":false,\"cancelled\":true}")
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != 4219) return
    val uri = data?.data
    val context = activity?.applicationContext
    if (resultCode != Activity.RESULT_OK || uri == null || context == null) {
      finish("{\"ok\":false,\"cancelled\":true}")
      return
    }
    Thread {
      var file: File? = null
      val result = try {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        context.contentResolver.openInputStream(uri)?.use {
          BitmapFactory.decodeStream(it, null, bounds)
        }
        // Input that cannot be decoded as an image leaves the bounds at zero or below and counts
        // as failure.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
          throw IllegalArgumentException()
        }
        // Halve the resolution until the longest side is at most 1600 pixels
        var sample = 1
        // Example: for 4000x3000, 4000/2 = 2000 is still above 1600, so sample ends at 4 and
        // decodes to about 1000x750.
        while (max(bounds.outWidth, bounds.outHeight) / sample > 1600) {
          sample *= 2
        }
        val options = BitmapFactory.Options()
        options.inSampleSize = sample
        val bitmap =
          context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, options)
          } ?: throw IllegalArgumentException()
        val directory = File(context.cacheDir, "labelx-photos")
        directory.mkdirs()
        // Files older than 24 hours are deleted before each save, keeping the folder from growing.
        val expired =
          directory.listFiles()?.filter {
            System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000
          } ?: emptyList()
        expired.forEach { it.delete() }
        val photo = File.createTempFile("scan-", ".jpg", directory)
        // Set before writing so the outer catch can delete a partly written file.
        file = photo
        try {
          photo.outputStream().use {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it)) {
              throw IllegalStateException()
            }
          }
        } catch (error: Throwable) {
          bitmap.recycle()
          throw error
        }
        bitmap.recycle()
        JSONObject().put("ok", true).put("path", photo.absolutePath).toString()
      } catch (error: Exception) {
        file?.delete()
        null
      } ?: "{\"ok\":false}"
      // The main looper, not the activity, so that finish runs even if the fragment has lost it.
      Handler(Looper.getMainLooper()).post { finish(result) }
    }.start()
  }

  private fun finish(result: String) {
    // Clearing callback makes any later finish call skip the caller, while removal still runs.
    callback?.invoke(result)
    callback = null
    fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
  }
}
