package app.camera

import Cc.f0_2

import J9.q_2

import M9.c_2
import M9.d_2
import M9.e_2

import V9.P_2

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup

import androidx.camera.view.m_2

import expo.modules.kotlin.exception.CodedException

import java.io.File
import java.io.FileOutputStream

import kotlin.reflect.typeOf

import kotlinx.coroutines.withContext

/**
 * Module that saves the current frame of a camera preview inside a view as a JPEG file in the
 * cache directory.
 */
class CameraSnapshotModule : c_2() {

  // Depth-first search of the view tree for the camera preview.
  private fun findPreviewView(v: View): m_2? {
    if (v is m_2) return v
    if (v is ViewGroup) {
      // Children are searched in order and the first preview found wins.
      for (i in 0 until v.childCount) {
        findPreviewView(v.getChildAt(i))?.let { return it }
      }
    }
    return null
  }

  override fun e(): e_2 {
    val sectionName = javaClass.toString() + ".ModuleDefinition"
    // Opened before the try and closed in the finally, so the section ends even when building the
    // definition throws.
    E2.a_2.c("[ExpoModulesCore] $sectionName")
    try {
      val builder = d_2(this)
      builder.u("CameraSnapshot")

      // Resolves to { uri, width, height } of a JPEG taken from the preview inside the view with
      // this tag, or to null when the preview has no bitmap.
      val function = builder.b("snapshot")
      val functionName = function.c()
      val converters = function.b()
      // Argument type of the view tag: the cached Int type if there is one.
      val tagType = V9.d_2.a()[Pair(Int::class, false)]
          ?: V9.b_2(P_2(Int::class, false, { typeOf<Int>() }), converters)
      function.d(q_2(functionName, arrayOf(tagType)) { args ->
        val reactTag = args[0] as Int
        val bitmap = withContext(f0_2.c()) {
          val view = a().k(reactTag)
              ?: throw CodedException("ERR_CAMERA_SNAPSHOT_VIEW", "No view with tag $reactTag", null)
          // The preview may be nested anywhere under the view.
          val previewView = findPreviewView(view)
            ?: throw CodedException("ERR_CAMERA_SNAPSHOT_PREVIEW", "No camera preview in view $reactTag", null)
          previewView.bitmap
        } ?: return@q_2 null

        withContext(f0_2.b()) {
          try {
            // The mkdirs result is ignored; an existing directory is fine.
            val dir = File(a().p(), "camera-snapshot").apply { mkdirs() }
            // Named by millisecond time, so two snapshots in the same millisecond write to one
            // file.
            val file = File(dir, "freeze-${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { out ->
              bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)
            }
            // Width and height are read here, before the bitmap is recycled.
            mapOf("uri" to "file://" + file.absolutePath, "width" to bitmap.width, "height" to bitmap.height)
          } finally {
            // Recycled even when compressing or writing fails.
            bitmap.recycle()
          }
        }
      })
      return builder.w()
    } finally {
      E2.a_2.f()
    }
  }
}
