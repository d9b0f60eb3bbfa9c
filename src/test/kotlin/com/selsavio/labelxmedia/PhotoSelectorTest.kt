/*
 * Drives labelxMedia's photo pick through Robolectric. open hands the activity to the module and
 * starts a pick, which leaves a document picker waiting for its result. answer feeds that picker a
 * file or a cancel, then idles and polls the main looper until the module replies. The tests cover
 * downscaling and cache cleanup, losing the picker fragment during a save, non-image files, picks
 * that overlap, cancelling, and having no activity.
 */
package com.selsavio.labelxmedia

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import com.selsavio.labelxbilling.Answers
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import uts.sdk.modules.labelxMedia.pickPhotoByJs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoSelectorTest {
  /**
   * JUnit makes a new instance for each test, so every test gets a fresh activity. noActivityFails
   * never hands its activity over.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  @After
  fun dropActivity() = UTSAndroid.setUniActivity(null)

  /** Starts a pick and leaves the picker open. */
  private fun open(): Answers {
    UTSAndroid.setUniActivity(activity)
    val answers = Answers()
    pickPhotoByJs(answers)
    // Idling lets the picker start be recorded, which answer then reads with
    // nextStartedActivityForResult.
    shadowOf(Looper.getMainLooper()).idle()
    return answers
  }

  /**
   * Answers the open picker with the file, or cancels it, runs [meanwhile] and waits for the
   * module's answer.
   */
  private fun answer(answers: Answers, file: File?, meanwhile: () -> Unit = {}): String {
    val picker = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
    if (file == null) shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null)
    else shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    meanwhile()
    // This waits up to 200 × 50 ms = 10 s for the reply, idling the looper between sleeps.
    for (wait in 1..200) {
      shadowOf(Looper.getMainLooper()).idle()
      if (answers.results.isNotEmpty()) break
      Thread.sleep(50)
    }
    // single() fails the test if no answer came or more than one did.
    return answers.results.single()
  }

  @Test
  fun largePhotoIsSavedDownscaledAndOldFilesAreDeleted() {
    val folder = File(activity.cacheDir, "labelx-photos").apply { mkdirs() }
    val old = File(folder, "old.jpg").apply { writeText("old") }
    // This file is 25 hours old, while fresh.jpg was just written, and only the old one is
    // expected to be deleted.
    old.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L)
    val fresh = File(folder, "fresh.jpg").apply { writeText("fresh") }
    val photo = File.createTempFile("large", ".png")
    photo.outputStream().use { Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

    val result = JSONObject(answer(open(), photo))
    val saved = File(result.getString("path"))
    assertTrue(result.getBoolean("ok"))
    assertEquals(folder, saved.parentFile)
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    saved.inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
    // The 4000×3000 PNG is expected back as a 1000×750 JPEG, which is a quarter of each side.
    assertEquals(listOf(1000, 750, "image/jpeg"), listOf(bounds.outWidth, bounds.outHeight, bounds.outMimeType))
    assertFalse(old.exists())
    assertTrue(fresh.exists())
  }

  @Test
  fun photoIsReportedWhenTheActivityGoesDuringTheSave() {
    val photo = File.createTempFile("small", ".png")
    photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val reading = CountDownLatch(1)
    // The supplier blocks until the latch opens, so the module's read of the photo is held back
    // while the fragment is removed.
    shadowOf(activity.contentResolver).registerInputStreamSupplier(Uri.fromFile(photo)) { reading.await(); null }

    val result = answer(open(), photo) {
      // This removes the fragment tagged "labelx-photo" at once, before releasing the read, and
      // the test still expects ok.
      activity.fragmentManager.beginTransaction().remove(activity.fragmentManager.findFragmentByTag("labelx-photo")).commitNow()
      reading.countDown()
    }
    assertTrue(JSONObject(result).getBoolean("ok"))
  }

  @Test
  fun fileThatIsNoImageFails() {
    val text = File.createTempFile("notes", ".txt").apply { writeText("no image") }
    assertEquals("""{"ok":false}""", answer(open(), text))
  }

  @Test
  fun secondPickWhileOpenFailsAndCancelledPickerIsReported() {
    val first = open()
    // A second pick while the first picker is open is expected to fail at once, without waiting
    // for the looper.
    assertEquals(listOf("""{"ok":false}"""), open().results)
    assertEquals("""{"ok":false,"cancelled":true}""", answer(first, null))
    // After the cancel, a new pick is accepted and its picker stays open, so the next pick is
    // expected to fail.
    pickPhotoByJs(Answers())
    assertEquals(listOf("""{"ok":false}"""), Answers().also { pickPhotoByJs(it) }.results)
  }

  @Test
  fun noActivityFails() {
    // No activity has been handed over, and the failure is expected without idling the looper.
    val answers = Answers()
    pickPhotoByJs(answers)
    assertEquals(listOf("""{"ok":false}"""), answers.results)
  }
}
