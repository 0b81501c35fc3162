package app.camera

import android.graphics.Bitmap
import android.os.Trace
import android.view.View
import android.view.ViewGroup

import androidx.camera.view.PreviewView

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.SuspendFunctionComponent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.types.AnyType
import expo.modules.kotlin.types.AnyTypeProvider
import expo.modules.kotlin.types.LazyKType

import java.io.File
import java.io.FileOutputStream

import kotlin.reflect.typeOf

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Module that saves the current frame of a camera preview inside a view as a JPEG file in the
 * cache directory.
 */
class CameraSnapshotModule : Module() {

  // Depth-first search of the view tree for the camera preview.
  private fun findPreviewView(v: View): PreviewView? {
    if (v is PreviewView) return v
    if (v is ViewGroup) {
      // Children are searched in order and the first preview found wins.
      for (i in 0 until v.childCount) {
        findPreviewView(v.getChildAt(i))?.let { return it }
      }
    }
    return null
  }

  override fun definition(): ModuleDefinitionData {
    val sectionName = javaClass.toString() + ".ModuleDefinition"
    // Opened before the try and closed in the finally, so the section ends even when building the
    // definition throws.
    Trace.beginSection("[ExpoModulesCore] $sectionName")
    try {
      val builder = ModuleDefinitionBuilder(this)
      builder.Name("CameraSnapshot")

      // Resolves to { uri, width, height } of a JPEG taken from the preview inside the view with
      // this tag, or to null when the preview has no bitmap.
      val function = builder.AsyncFunction("snapshot")
      // Argument type of the view tag: the cached Int type if there is one.
      val tagType = AnyTypeProvider.typesMap[Pair(Int::class, false)]
          ?: AnyType(LazyKType(Int::class, false, { typeOf<Int>() }), function.converters)
      function.asyncFunctionComponent = SuspendFunctionComponent(function.name, arrayOf(tagType)) { args ->
        val reactTag = args[0] as Int
        val bitmap = withContext(Dispatchers.Main) {
          val view = appContext.findView(reactTag)
              ?: throw CodedException("ERR_CAMERA_SNAPSHOT_VIEW", "No view with tag $reactTag", null)
          // The preview may be nested anywhere under the view.
          val previewView = findPreviewView(view)
            ?: throw CodedException("ERR_CAMERA_SNAPSHOT_PREVIEW", "No camera preview in view $reactTag", null)
          previewView.bitmap
        } ?: return@SuspendFunctionComponent null

        withContext(Dispatchers.IO) {
          try {
            // The mkdirs result is ignored; an existing directory is fine.
            val dir = File(appContext.cacheDirectory, "camera-snapshot").apply { mkdirs() }
            val file = File.createTempFile("freeze-", ".jpg", dir)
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
      }
      return builder.buildModule()
    } finally {
      Trace.endSection()
    }
  }
}
