/*
 * Tests the TorreLia module through Host: the modules loaded from the config, and model warm-up
 * and its failure without a React context. It also covers OCR of a rendered word before and after
 * release, handwriting reading with a result limit, teardown in OnDestroy, and the gallery
 * picker's availability and result flow. Each test gets a new Host, and with it a new activity and
 * new module instances.
 */
package app.torrelia

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import app.CROSS
import app.Host
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TorreLiaModuleTest {
  private val host = Host()

  @Test
  fun theHostLoadsTheListedModules() {
    assertEquals(setOf("TorreLia", "CameraSnapshot"), host.definitions.keys)
    val torreLia = host.definitions.getValue("TorreLia")
    assertEquals(
      setOf("warmUp", "recognize", "release", "warmUpInk", "readInk", "shouldPickFromGallery", "pickFromGallery"),
      torreLia.functions.keys)
    assertEquals(setOf("snapshot"), host.definitions.getValue("CameraSnapshot").functions.keys)
    assertEquals(true, torreLia.properties.getValue("available")())
  }

  @Test
  fun warmUpLoadsTheModelsOrRejectsWithoutAssets() {
    assertEquals(true, host.call("TorreLia", "warmUp"))
    // This definition has an AppContext with no React context and is called directly, outside
    // Host, so warmUp has no app to load models from.
    val noApp = TorreLiaModule().apply { appContext = AppContext(null) }.definition()
    val e = assertThrows(CodedException::class.java) { runBlocking { noApp.functions.getValue("warmUp").call() } }
    assertEquals("ERR_SCAN_OCR_MODELS", e.code)
  }

  @Test
  fun recognizeReadsAPrintedWordAgainAfterRelease() {
    val path = host.printedLine("HELLO")
    for (image in listOf("file://$path", path)) {
      val result = host.call("TorreLia", "recognize", image) as Map<*, *>
      val line = (result["lines"] as List<*>).single() as Map<*, *>
      assertEquals("HELLO", line["text"])
      assertEquals(5, (line["chars"] as List<*>).size)
      // Every box corner must lie within the reported image width and height.
      for (point in line["box"] as List<List<Float>>) {
        assertTrue(point[0] in 0f..(result["w"] as Int).toFloat() && point[1] in 0f..(result["h"] as Int).toFloat())
      }
      host.call("TorreLia", "release")
    }
    // A text file cannot be decoded as an image and is rejected with ERR_SCAN_OCR_IMAGE.
    val notAnImage = File(host.activity.cacheDir, "note.txt").apply { writeText("not an image") }
    assertEquals("ERR_SCAN_OCR_IMAGE", host.rejection("TorreLia", "recognize", notAnImage.path))
  }

  @Test
  fun readInkGivesTheDrawnGlyphFirstAndAtMostN() {
    assertEquals(true, host.call("TorreLia", "warmUpInk"))
    assertEquals("十", (host.call("TorreLia", "readInk", CROSS, 3.0) as List<Map<*, *>>).first()["ch"])
    // A limit of 0 gives an empty list, not an error.
    assertEquals(emptyList<Any>(), host.call("TorreLia", "readInk", CROSS, 0.0))
  }

  @Test
  fun onDestroyClosesTheInkModelAndShutsItsQueueDown() {
    host.call("TorreLia", "readInk", CROSS, 1.0)
    host.destroy()
    // This takes the module in config order, so TorreLiaModule must come first in
    // expo-module.config.json.
    val module = host.modules.first() as TorreLiaModule
    // The private fields are read by reflection, so renaming dispatcher or inkModel breaks this
    // test.
    fun field(name: String) = TorreLiaModule::class.java.getDeclaredField(name).apply { isAccessible = true }.get(module)
    val queue = (field("dispatcher") as ExecutorCoroutineDispatcher).executor as ExecutorService
    // awaitTermination returns true only after the executor has been shut down and its tasks have
    // ended.
    assertTrue(queue.awaitTermination(5, TimeUnit.SECONDS))
    assertNull(field("inkModel"))
  }

  @Test
  fun shouldPickFromGalleryOnlyWithThePickerAndNoPermission() {
    // Robolectric resolves no activity for the picker's intent unless one is added, so the picker
    // counts as unavailable.
    assertEquals(false, host.call("TorreLia", "shouldPickFromGallery"))
    val picker = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "picker"; name = "Picker" } }
    // The resolver is registered for exactly the intent GalleryContract builds; permission is
    // still missing, so the answer is true.
    shadowOf(host.activity.packageManager).addResolveInfoForIntent(GalleryContract().createIntent(host.activity, GalleryOptions()), picker)
    assertEquals(true, host.call("TorreLia", "shouldPickFromGallery"))
    // Granting READ_MEDIA_IMAGES turns the answer to false only when the test runs at SDK 33 or
    // later, where that is the permission GalleryAvailability checks.
    shadowOf(host.activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    assertEquals(false, host.call("TorreLia", "shouldPickFromGallery"))
  }

  @Test
  fun pickFromGalleryResolvesThePickedUriOrNullWhenCancelled() {
    val picked = Uri.parse("content://media/picker/0/1")
    val call = host.start("TorreLia", "pickFromGallery")
    // answerPicker returns the started intent, so its action shows that the system picker was
    // asked for.
    assertEquals(MediaStore.ACTION_PICK_IMAGES, host.answerPicker(picked).action)
    assertEquals(picked.toString(), host.await(call))
    // A second launch gets its own request code and pending result, and cancelling it yields null.
    val cancelled = host.start("TorreLia", "pickFromGallery")
    host.answerPicker(null)
    assertNull(host.await(cancelled))
  }
}
