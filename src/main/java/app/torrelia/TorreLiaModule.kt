/*
 * Exposes on-device text recognition to the JavaScript side as an Expo module. Imported image
 * files are decoded to bitmaps and run through a multi-line engine, while drawing-pad strokes go
 * to a separate single-line recognizer. Both models are read from the bundled asset folder on
 * first use or on warm-up. Image work is serialized on one lock, and ink work runs one call at a
 * time on a dedicated thread, so each model is touched only under its own guard. A gallery picker
 * contract is also registered, and pickFromGallery can only launch it after that registration.
 */
package app.torrelia

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * On-device OCR: a multi-line recognizer for imported images ([recognize]/[warmUp]/[release])
 * plus a single-line ink recognizer for the drawing pad ([readInk]/[warmUpInk]).
 * The ink path runs on a single-threaded queue; the image models are guarded by [lock].
 */
class TorreLiaModule : Module() {
  /**
   * Held for a whole recognition, so concurrent recognize calls queue up and release cannot close
   * the engine in the middle of detect.
   */
  private val lock = Any()
  private var ocrModels: OcrEngine? = null

  /**
   * With one daemon thread, loading, warm-up and reading of the ink model never overlap, so
   * inkModel needs no lock; being a daemon, the thread does not keep the process alive.
   */
  private val dispatcher = Executors.newSingleThreadExecutor { r -> Thread(r, "TorreLia-ink").apply { isDaemon = true } }.asCoroutineDispatcher()
  private val scope = CoroutineScope(dispatcher + SupervisorJob())
  private var inkModel: InkRecognizer? = null
  /**
   * Assigned in RegisterActivityContracts; pickFromGallery throws if that has not run yet.
   */
  private lateinit var galleryLauncher: AppContextActivityResultLauncher<GalleryOptions, *>

  /** Loads the OCR models from the bundled assets. Caller holds [lock]. */
  private fun ensureOcrLoaded() {
    // The early return makes repeated warm-ups and scans cheap after the first load.
    if (ocrModels != null) return
    val assets = appContext.reactContext?.assets
      ?: throw CodedException("ERR_SCAN_OCR_MODELS", "No app context to load the OCR models from", null)

    // On failure ocrModels stays null, so the next call tries the load again.
    ocrModels = try {
      OcrEngine { name -> assets.open("$ASSET_DIR/$name").use { it.readBytes() } }
    } catch (e: Exception) {
      Log.w("TorreLia", "loading the bundled OCR models failed", e)
      throw CodedException("ERR_SCAN_OCR_MODELS", "OCR models could not be loaded: ${e.message}", e)
    }
  }

  /** Loads the drawing pad's rec model on first use. */
  private fun ensureInkLoaded() {
    if (inkModel != null) return
    val assets = appContext.reactContext?.assets
      ?: throw CodedException("ERR_SCAN_OCR_MODELS", "No app context to load the OCR model from", null)

    val t0 = System.nanoTime()
    inkModel = try {
      val bytes = assets.open("$ASSET_DIR/rec.ort").use { it.readBytes() }
      InkRecognizer(bytes)
    } catch (e: Exception) {
      Log.w("TorreLia", "loading the bundled rec model for the drawing pad failed", e)
      throw CodedException("ERR_SCAN_OCR_MODELS", "OCR model could not be loaded: ${e.message}", e)
    }
    Log.d("TorreLia", "ink model load ms: %.1f".format(Locale.ROOT, (System.nanoTime() - t0) / 1e6))
  }

  /** Turns a `file:` URI into the plain path [BitmapFactory] wants. */
  private fun resolveImagePath(uri: String): String {
    if (!uri.startsWith("file:")) return uri
    return Uri.parse(uri).path ?: uri.removePrefix("file://")
  }

  private fun recognizeImage(uri: String): Map<String, Any?> = synchronized(lock) {
    val start = System.currentTimeMillis()
    ensureOcrLoaded()

    val opts = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
    // decodeFile returns null for a missing or undecodable file, which becomes ERR_SCAN_OCR_IMAGE.
    val bitmap = BitmapFactory.decodeFile(resolveImagePath(uri), opts)
      ?: throw CodedException("ERR_SCAN_OCR_IMAGE", "Couldn't open the image", null)
    try {
      try {
        val models = ocrModels!!
        val result = models.detect(bitmap)
        // "ms" counts from before model loading and decoding, so a cold first scan reports the
        // load time too; box and char points are cut down to [x, y] pairs.
        mapOf(
          "w" to bitmap.width,
          "h" to bitmap.height,
          "ms" to (System.currentTimeMillis() - start).toInt(),
          "lines" to result.map { line ->
            mapOf(
              "text" to line.text,
              "score" to line.score,
              "box" to line.box.map { listOf(it[0], it[1]) },
              "chars" to line.chars.map { row -> row.map { listOf(it[0], it[1]) } },
            )
          },
        )
      } catch (e: CodedException) {
        // Coded errors pass through with their own code instead of being rewrapped as
        // ERR_SCAN_OCR.
        throw e
      } catch (e: Exception) {
        Log.w("TorreLia", "on-device OCR failed", e)
        throw CodedException("ERR_SCAN_OCR", "On-device OCR failed: ${e.message}", e)
      }
    } finally {
      // Runs on success and on failure, so the bitmap memory is freed either way.
      bitmap.recycle()
    }
  }

  companion object {
    private const val ASSET_DIR = "scan-ocr"
  }

  override fun definition() = ModuleDefinition {
    Name("TorreLia")

    // Reports that the module is linked.
    Property("available") { true }

    // Loads the OCR models ahead of the first scan; recognize loads them lazily otherwise.
    AsyncFunction("warmUp") {
      synchronized(lock) { ensureOcrLoaded() }
      true
    }

    AsyncFunction("recognize") { uri: String -> recognizeImage(uri) }

    // Drops the OCR models. Idempotent.
    Function("release") {
      synchronized(lock) {
        ocrModels?.close()
        ocrModels = null
      }
    }

    // ── Drawing-pad ink ──────────────────────────────────────────────────────────────────────
    AsyncFunction("warmUpInk") {
      ensureInkLoaded()
      try {
        // The !! holds because ensureInkLoaded either sets the model or throws; its
        // ERR_SCAN_OCR_MODELS error is outside the try and keeps its code.
        inkModel!!.warmUp()
      } catch (e: Exception) {
        Log.w("TorreLia", "warming up the drawing pad's rec model failed", e)
        throw CodedException("ERR_SCAN_OCR_INK", "Warming up the OCR model failed: ${e.message}", e)
      }
      true
    }.runOnQueue(scope)

    // Strokes → ranked character candidates. Runs on the module's single-threaded queue.
    AsyncFunction("readInk") { strokes: List<List<Double>>, overlap: Int ->
      ensureInkLoaded()
      try {
        val model = inkModel!!
        // Copies each stroke's boxed list into a primitive DoubleArray for the recognizer.
        val narrowStrokes = strokes.map { stroke -> DoubleArray(stroke.size) { stroke[it] } }
        // The candidate's p is widened to Double for the bridge.
        model.recognize(narrowStrokes, overlap).map { c ->
          mapOf("ch" to c.ch, "p" to c.p.toDouble())
        }
      } catch (e: Exception) {
        Log.w("TorreLia", "reading the drawing failed", e)
        throw CodedException("ERR_SCAN_OCR_INK", "Reading the drawing failed: ${e.message}", e)
      }
    }.runOnQueue(scope)

    // Releases the ink model on the queue, then shuts the queue down.
    OnDestroy {
      // Launching on the ink queue puts the close after any ink call already queued.
      scope.launch {
        inkModel?.close()
        inkModel = null
      }
      dispatcher.close()
    }

    // ── Photo library ────────────────────────────────────────────────────────────────────────
    Function("shouldPickFromGallery") {
      // Without a React context the picker is never offered.
      val ctx = appContext.reactContext ?: return@Function false
      !GalleryAvailability.isGranted(ctx) && GalleryAvailability.isAvailable(ctx)
    }

    AsyncFunction("pickFromGallery") Coroutine {
      // The launcher is started on the main thread.
      withContext(Dispatchers.Main) {
        galleryLauncher.launch(GalleryOptions())
      }
    }

    RegisterActivityContracts {
      galleryLauncher = registerForActivityResult(GalleryContract())
    }
  }
}
