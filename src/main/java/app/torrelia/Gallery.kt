/*
 * Asks the system photo picker for one image and decides whether the app should offer it.
 * GalleryContract turns the empty options into an ACTION_PICK_IMAGES intent for images and reads
 * back the chosen URI. GalleryAvailability builds that same intent to test whether any activity
 * resolves it, and it also checks the image-read permission.
 */
package app.torrelia

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import expo.modules.kotlin.activityresult.AppContextActivityResultContract
import java.io.Serializable

/** The photo picker's input: one image, nothing to choose. */
class GalleryOptions : Serializable

/** The system photo picker for one image; its result is the picked image's URI, or null when cancelled. */
class GalleryContract : AppContextActivityResultContract<GalleryOptions, String?> {
  override fun createIntent(context: Context, input: GalleryOptions): Intent =
    Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")

  /**
   * Any other result code, RESULT_CANCELED among them, gives null. An OK result whose intent or
   * data is missing also gives null.
   */
  override fun parseResult(input: GalleryOptions, resultCode: Int, intent: Intent?): String? =
    if (resultCode == Activity.RESULT_OK) intent?.data?.toString() else null
}

object GalleryAvailability {
  /** The app may read the device's images itself. */
  fun isGranted(context: Context): Boolean {
    // From API 33 the image-specific read permission is checked; below that, broad storage read is
    // checked.
    val permission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
    return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
  }

  /** An activity on the device handles the picker's intent. */
  fun isAvailable(context: Context): Boolean =
    GalleryContract().createIntent(context, GalleryOptions()).resolveActivity(context.packageManager) != null
}
