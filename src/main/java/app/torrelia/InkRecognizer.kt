package app.torrelia

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.Log

import java.nio.FloatBuffer
import java.util.Locale

import kotlin.math.roundToInt

/**
 * On-device recognizer for the handwriting drawing pad.
 *
 * The strokes are rasterized into a 192x192 canvas, downsampled to a 48x48
 * feature, placed in the middle of a white 3x48x80 image normalized to
 * [-1, 1] and run through the model. Output names: ink_p (token probability),
 * ink_i (class index); every emitted position becomes one candidate.
 */
class InkRecognizer(model: ByteArray) : AutoCloseable {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession
    private val characters: List<String>
    private var warmedUp = false

    init {
        val opts = OrtSession.SessionOptions()
        opts.setIntraOpNumThreads(2)
        opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        session = try { env.createSession(model, opts) } finally { opts.close() }
        // The session is closed before throwing because the constructor fails, so no caller gets a
        // reference to close it.
        if (!session.outputNames.containsAll(drawingPadOutputs)) {
            val names = session.outputNames
            session.close()
            throw IllegalStateException("rec model has no drawing-pad outputs $drawingPadOutputs (outputs: $names)")
        }
        // Decode the class list from metadata character (one per line;
        // blank = index 0; " " forced last).
        val charMeta = session.metadata.customMetadata["character"]
            ?: run { session.close(); throw IllegalStateException("rec model has no character list") }
        // Index 0 is the placeholder "blank" and " " is always the last class. For example,
        // metadata "a\nb" gives ["blank", "a", "b", " "], so index 3 decodes to a space.
        characters = ("blank" + "\n" + charMeta + "\n" + " ").split("\n")
    }

    /** One candidate the engine would propose for the drawn ink. */
    data class Guess(val ch: String, val p: Float)

    /**
     * [strokes] is a list of point arrays, each a flat `DoubleArray` of
     * alternating `[x0, y0, x1, y1, ...]` coordinates. Returns at most
     * [maxResults] glyphs with their probability, in the model's output order.
     */
    @Throws(OrtException::class)
    fun recognize(strokes: List<DoubleArray>, maxResults: Int): List<Guess> {
        val t0 = System.nanoTime()
        val feature = renderToImageData(strokes) ?: return emptyList()
        // im_t expects 48 high x 80 wide images (white page → +1.0); the
        // 48x48 feature sits in the middle, repeated on all three channels.
        val imgFloats = FloatArray(3 * hFeat * w) { 1.0f }
        /**
         * (80 - 48) / 2 = 16, so the feature fills columns 16..63 and the 16-column margins on
         * each side stay white.
         */
        val left = (w - hFeat) / 2
        for (row in 0 until hFeat) for (col in 0 until hFeat) {
            // Maps 0..255 to -1..1: 255 (white) becomes 1.0 and 0 (black) becomes -1.0.
            val v = (feature[row * hFeat + col] / 255.0f - 0.5f) / 0.5f
            val idx = row * w + col + left
            imgFloats[idx] = v
            imgFloats[hFeat * w + idx] = v
            imgFloats[2 * hFeat * w + idx] = v
        }
        val t1 = System.nanoTime()
        /**
         * The dimensions must match imgFloats: 3 * 48 * 80 = 11520 floats.
         */
        val out = OnnxTensor.createTensor(env, FloatBuffer.wrap(imgFloats), longArrayOf(1, 3, hFeat.toLong(), w.toLong()))
        return out.use {
            session.run(mapOf(session.inputNames.first() to out), drawingPadOutputs).use { results ->
                warmedUp = true
                val t2 = System.nanoTime()
                val probBuf = (results.get("ink_p").get() as OnnxTensor).floatBuffer
                val idxBuf = (results.get("ink_i").get() as OnnxTensor).longBuffer
                val r = ArrayList<Guess>()
                // Every emitted position with a valid index is a glyph, even
                // when the class equals the previous emitted class.
                while (r.size < maxResults && probBuf.hasRemaining() && idxBuf.hasRemaining()) {
                    val p = probBuf.get()
                    val cls = idxBuf.get()
                    // Entries with a negative probability or an index outside the class list are
                    // skipped without counting toward maxResults.
                    if (p < 0f || cls < 0L || cls >= characters.size) continue
                    r.add(Guess(characters[cls.toInt()], p))
                }
                val t3 = System.nanoTime()
                Log.d("TorreLia", "ink timing ms: render=%.1f run=%.1f post=%.1f total=%.1f strokes=%d".format(
                    Locale.ROOT, (t1 - t0) / 1e6, (t2 - t1) / 1e6, (t3 - t2) / 1e6, (t3 - t0) / 1e6, strokes.size))
                r
            }
        }
    }

    override fun close() {
        session.close()
    }

    /**
     * Runs the model once on an all-white probe so the first real recognition
     * does not pay the one-time setup cost. Does nothing if a run already
     * happened.
     */
    @Throws(OrtException::class)
    fun warmUp() {
        if (warmedUp) return
        val t0 = System.nanoTime()
        val probe = FloatArray(3 * hFeat * w) { 1.0f }
        OnnxTensor.createTensor(env, FloatBuffer.wrap(probe), longArrayOf(1, 3, hFeat.toLong(), w.toLong())).use { t ->
            session.run(mapOf(session.inputNames.first() to t), drawingPadOutputs).close()
        }
        warmedUp = true
        Log.d("TorreLia", "ink warm-up run ms: %.1f".format(Locale.ROOT, (System.nanoTime() - t0) / 1e6))
    }

    /**
     * All ink-space/raster coordinates use screen (Y-down) convention: the bbox
     * center maps to the center of a 192x192 canvas, and the large axis spans
     * ~80% of it. Strokes are drawn as round-capped paths, then the green
     * channel is downsampled to a 48x48 feature (values 0..255). Returns null
     * when there are no points.
     */
    private fun renderToImageData(strokes: List<DoubleArray>): FloatArray? {
        var minX = Double.MAX_VALUE
        var maxX = -Double.MAX_VALUE
        var minY = Double.MAX_VALUE
        var maxY = -Double.MAX_VALUE
        for (pts in strokes) {
            // An odd trailing coordinate is ignored.
            val n = pts.size / 2
            for (i in 0 until n) {
                val x = pts[2 * i]; val y = pts[2 * i + 1]
                if (x < minX) minX = x; if (x > maxX) maxX = x
                if (y < minY) minY = y; if (y > maxY) maxY = y
            }
        }
        if (minX > maxX) return null   // no points at all

        // The 1e-6 floor keeps the scale finite when all points coincide, as with a single tap.
        val extent = maxOf(maxX - minX, maxY - minY, 1e-6)
        val centerX = (minX + maxX) / 2.0
        val centerY = (minY + maxY) / 2.0
        // The larger axis covers 192 / 1.24 ≈ 155 px, about 80% of the canvas. For example, an
        // extent of 100 gives a scale of about 1.55.
        val scale = 192 / (extent * 1.24)

        val bmp = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888)
        return try {
            val canvas = Canvas(bmp)
            canvas.drawColor(Color.WHITE)
            val paint = Paint()
            paint.color = Color.BLACK
            paint.style = Paint.Style.STROKE
            // This rounds to a 5 px stroke, and the width never drops below 2.
            paint.strokeWidth = maxOf(2, 5.419354838709678.roundToInt()).toFloat()
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            paint.isAntiAlias = true

            // Adding 96 puts the bounding-box center at the canvas center.
            fun toPixel(origin: Double, v: Double): Float = ((v - origin) * scale + 96.0).toFloat()
            for (pts in strokes) {
                val n = pts.size / 2
                if (n == 0) continue
                // A lone point is drawn with drawPoint, and the round cap turns it into a dot.
                if (n == 1) {
                    canvas.drawPoint(toPixel(centerX, pts[0]), toPixel(centerY, pts[1]), paint)
                    continue
                }
                val path = Path()
                path.moveTo(toPixel(centerX, pts[0]), toPixel(centerY, pts[1]))
                for (i in 1 until n) {
                    path.lineTo(toPixel(centerX, pts[2 * i]), toPixel(centerY, pts[2 * i + 1]))
                }
                canvas.drawPath(path, paint)
            }

            val pixels = IntArray(192 * 192)
            bmp.getPixels(pixels, 0, 192, 0, 0, 192, 192)
            // First pass: 192 columns -> 48 for every one of the 192 rows.
            val rows = FloatArray(192 * hFeat)
            for (y in 0 until 192) {
                val rowStart = y * 192
                for (o in 0 until hFeat) {
                    var sum = 0.0f
                    for (k in binStarts[o] until binStarts[o + 1]) {
                        // Takes the green byte of the ARGB pixel. Only black ink goes onto a white
                        // background, so green carries the gray level.
                        sum += ((pixels[binSourceIndices[k] + rowStart] shr 8) and 0xff) * binCoefficients[k]
                    }
                    rows[y * hFeat + o] = sum
                }
            }
            // Second pass: 192 rows -> 48.
            val data = FloatArray(hFeat * hFeat)
            for (o in 0 until hFeat) for (x in 0 until hFeat) {
                var sum = 0.0f
                for (k in binStarts[o] until binStarts[o + 1]) {
                    sum += rows[binSourceIndices[k] * hFeat + x] * binCoefficients[k]
                }
                data[o * hFeat + x] = sum
            }
            data
        } finally {
            // The bitmap is recycled even if drawing or reading the pixels throws.
            bmp.recycle()
        }
    }

    companion object {
        private val drawingPadOutputs = setOf("ink_p", "ink_i")
        private const val w = 80
        private const val hFeat = 48
        private val binStarts: IntArray
        private val binSourceIndices: IntArray
        private val binCoefficients: FloatArray

        init {
            // Precompute the 192->48 triangle-filter downsampling as a
            // sparse linear map (normalized weights per output bin); the
            // 48x48 feature is two passes of this map over the pixels.
            val contribs = Array(hFeat) { o ->
                val srcStart = 4.0 * (o + 0.5)
                val pairs = (0 until 4 * hFeat).mapNotNull { s ->
                    val weight = 1.0 - Math.abs(s + 0.5 - srcStart) / 4.0
                    if (weight > 0) s to weight else null
                }
                val total = pairs.sumOf { it.second }
                // Dividing by the total makes every bin's weights sum to 1, including the
                // truncated edge bins, so an all-white region stays exactly 255.
                pairs.map { it.first to (it.second / total).toFloat() }
            }
            binStarts = IntArray(hFeat + 1)
            // binStarts holds prefix sums, so bin o owns entries binStarts[o] until binStarts[o +
            // 1] in the two flat arrays below.
            for (o in 0 until hFeat) binStarts[o + 1] = binStarts[o] + contribs[o].size
            binSourceIndices = IntArray(binStarts[hFeat])
            var fill = 0
            contribs.forEach { list -> list.forEach { (s, _) -> binSourceIndices[fill++] = s } }
            binCoefficients = FloatArray(binStarts[hFeat])
            fill = 0
            contribs.forEach { list -> list.forEach { (_, wgt) -> binCoefficients[fill++] = wgt } }
        }
    }
}
