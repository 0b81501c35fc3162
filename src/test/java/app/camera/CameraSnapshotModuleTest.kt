/*
 * Tests the CameraSnapshot module through Host. A snapshot of a preview nested under a tagged view
 * is written as a JPEG in the cache's camera-snapshot folder at the frame's size, and concurrent
 * snapshots get distinct files. A missing view or preview rejects with its own code, and a preview
 * without a frame gives null.
 */
package app.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.FrameLayout
import app.Host
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraSnapshotModuleTest {
  private val host = Host()

  @Test
  fun snapshotWritesEachFrameOfTheNestedPreviewToItsOwnJpeg() {
    val tag = host.previewIn(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)).toDouble()
    val first = host.call("CameraSnapshot", "snapshot", tag) as Map<*, *>
    val file = File(Uri.parse(first["uri"] as String).path!!)
    assertEquals(File(host.activity.cacheDir, "camera-snapshot"), file.parentFile)
    val jpeg = BitmapFactory.decodeFile(file.path)
    assertEquals(listOf(64, 48), listOf(first["width"], first["height"]))
    assertEquals(listOf(64, 48), listOf(jpeg.width, jpeg.height))
    // All ten calls are started before any is awaited, so they overlap; ten distinct URIs show
    // that no file is shared.
    val together = List(10) { host.start("CameraSnapshot", "snapshot", tag) }.map { (host.await(it) as Map<*, *>)["uri"] }
    assertEquals(10, together.toSet().size)
  }

  @Test
  fun snapshotGivesNullWithoutAFrameAndRejectsWithoutAViewOrPreview() {
    assertEquals("ERR_CAMERA_SNAPSHOT_VIEW", host.rejection("CameraSnapshot", "snapshot", 99.0))
    // Id 5 is a view with no preview inside it.
    host.activity.setContentView(FrameLayout(host.activity).apply { id = 5 })
    assertEquals("ERR_CAMERA_SNAPSHOT_PREVIEW", host.rejection("CameraSnapshot", "snapshot", 5.0))
    assertNull(host.call("CameraSnapshot", "snapshot", host.previewIn(null).toDouble()))
  }
}
