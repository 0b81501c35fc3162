/*
 * Finds and reads printed text lines in a Bitmap with two ONNX Runtime sessions. detect first
 * scales the image for the detection session and flood-fills the resulting probability map into
 * rectangles. It then crops each rectangle and feeds it to the recognition session, whose per-step
 * class scores become characters with their own boxes. Both sessions and the character list are
 * built once in init and shared by every detect call until close releases the sessions. Tensors
 * are made only in toTensor and freed only in run.
 */
package app.torrelia

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession

import android.graphics.Bitmap
import android.util.Log

import java.nio.FloatBuffer
import java.util.Locale

import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * On-device OCR of imported images.
 *
 * det.ort gives a text probability map; its connected regions above [threshold] become the line
 * boxes. rec.ort (the drawing pad's model) reads each box scaled to height 48, and its softmax
 * output is decoded greedily: blanks and repeats dropped. [load] reads a model by file name.
 */
class OcrEngine(load: (String) -> ByteArray) : AutoCloseable {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val det: OrtSession
    private val rec: OrtSession
    /**
     * Index i is the text of class i in the rec output, and index 0 is the blank that decoding
     * skips.
     */
    private val characters: List<String>

    init {
        val opts = OrtSession.SessionOptions()
        // Each session may use two threads inside one operator, and ALL_OPT applies every graph
        // optimization when the session is built.
        opts.setIntraOpNumThreads(2)
        opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        try {
            det = env.createSession(load("det.ort"), opts)
            // The sessions already made are closed before throwing, as no caller gets a reference.
            rec = try {
                env.createSession(load("rec.ort"), opts)
            } catch (e: Exception) {
                det.close()
                throw e
            }
        } finally {
            // The options are needed only while the sessions are created, so they are closed
            // whether creation succeeded or threw.
            opts.close()
        }
        // The list is one character per line in the rec model's custom metadata; for example
        // "a\nb" yields the classes blank, a, b and space, four in all.
        val charMeta = rec.metadata.customMetadata["character"]
        if (charMeta == null) {
            // Both sessions exist by now and the constructor is about to throw, so close releases
            // them.
            close()
            throw IllegalStateException("rec model has no character list")
        }
        // The same class list as InkRecognizer's: "blank" first and " " last.
        characters = ("blank" + "\n" + charMeta + "\n" + " ").split("\n")
    }

    /** One text line: corner points [x, y] in the bitmap's pixels, and those of each character. */
    class Line(val text: String, val score: Float, val box: List<FloatArray>, val chars: List<List<FloatArray>>)

    /** The text lines in [bitmap], top to bottom. */
    @Throws(OrtException::class)
    fun detect(bitmap: Bitmap): List<Line> {
        val t0 = System.nanoTime()
        val boxes = findBoxes(bitmap)
        val t1 = System.nanoTime()
        /**
         * Boxes in which read finds no character are dropped, so there can be fewer lines than
         * boxes; the order stays that of findBoxes.
         */
        val lines = boxes.mapNotNull { read(bitmap, it) }
        val t2 = System.nanoTime()
        Log.d("TorreLia", "ocr timing ms: det=%.1f rec=%.1f lines=%d".format(
            Locale.ROOT, (t1 - t0) / 1e6, (t2 - t1) / 1e6, lines.size))
        return lines
    }

    override fun close() {
        det.close()
        rec.close()
    }

    /** Text regions as [left, top, right, bottom] in the bitmap's pixels. */
    private fun findBoxes(bitmap: Bitmap): List<FloatArray> {
        // The det model takes sides that are multiples of 32, the longer one at most maxSide.
        val scale = minOf(1f, maxSide / maxOf(bitmap.width, bitmap.height).toFloat())
        // Example: a 1920x1080 bitmap gives scale 0.5; 960/32 is exactly 30, giving 960, and
        // 540/32 = 16.875 rounds to 17, giving 544. A side never drops below 32.
        val w = maxOf(32, (bitmap.width * scale / 32).roundToInt() * 32)
        val h = maxOf(32, (bitmap.height * scale / 32).roundToInt() * 32)
        // The output is read as h rows of w probabilities in row-major order; its shape is not
        // used.
        val prob = run(det, toTensor(bitmap, w, h, detMean, detStd)).second
        // sx and sy map a probability-map pixel back to bitmap pixels, e.g. 1920/960 = 2.
        val sx = bitmap.width / w.toFloat()
        val sy = bitmap.height / h.toFloat()

        val seen = BooleanArray(w * h)
        // Each pixel is pushed at most once, because seen is set on push, so a stack of w*h
        // entries cannot overflow.
        val stack = IntArray(w * h)
        val boxes = ArrayList<FloatArray>()
        // Pixels are visited row by row, so the regions come top to bottom.
        for (start in 0 until w * h) {
            if (seen[start] || prob[start] < threshold) continue
            var top = 0
            var count = 0
            var sum = 0f
            // The bounds start inverted so that the first pixel popped sets all four.
            var x0 = w; var y0 = h; var x1 = 0; var y1 = 0
            seen[start] = true
            stack[top++] = start
            while (top > 0) {
                val p = stack[--top]
                val x = p % w; val y = p / w
                count++
                sum += prob[p]
                if (x < x0) x0 = x; if (x > x1) x1 = x
                if (y < y0) y0 = y; if (y > y1) y1 = y
                // These are the four neighbours. Left and right become -1 at a row's edges so a
                // region never wraps into the next row, while up and down leave 0 until w*h on the
                // first and last rows and are dropped below.
                for (q in intArrayOf(if (x > 0) p - 1 else -1, if (x < w - 1) p + 1 else -1, p - w, p + w)) {
                    if (q < 0 || q >= w * h || seen[q] || prob[q] < threshold) continue
                    seen[q] = true
                    stack[top++] = q
                }
            }
            val bw = x1 - x0 + 1
            val bh = y1 - y0 + 1
            // A region with fewer than minSize (3) pixels across either side, or with a mean
            // probability under boxThreshold (0.6), is discarded, even though each of its pixels
            // passed threshold (0.3).
            if (minOf(bw, bh) < minSize || sum / count < boxThreshold) continue
            // The model shrinks text regions; they grow back by area * ratio / perimeter on each side.
            val d = bw * bh * unclipRatio / (2 * (bw + bh))
            // For example, a 100x10 region gives d = 1000*1.5/220 ≈ 6.8 map pixels on each side.
            // The right and bottom edges use x1 + 1 and y1 + 1 because x1 and y1 are the last
            // pixels' indices; then everything is scaled by sx and sy and clamped to the bitmap.
            boxes += floatArrayOf(
                maxOf(0f, (x0 - d) * sx), maxOf(0f, (y0 - d) * sy),
                minOf(bitmap.width.toFloat(), (x1 + 1 + d) * sx), minOf(bitmap.height.toFloat(), (y1 + 1 + d) * sy))
        }
        return boxes
    }

    /** Reads the text in [box]; null when the rec model finds none. */
    private fun read(bitmap: Bitmap, box: FloatArray): Line? {
        val left = box[0].toInt()
        val top = box[1].toInt()
        // Left and top are floored while right and bottom are ceiled, so the crop covers the whole
        // float box; the clamping in findBoxes keeps it inside the bitmap.
        val crop = Bitmap.createBitmap(bitmap, left, top, ceil(box[2]).toInt() - left, ceil(box[3]).toInt() - top)
        val (shape, probs) = try {
            // The height is fixed at 48 and the width keeps the aspect ratio with a floor of 8; a
            // 200x40 crop gives width 240.
            run(rec, toTensor(crop, maxOf(8, (48f * crop.width / crop.height).roundToInt()), 48, recMean, recStd))
        } finally {
            // createBitmap may return the source itself when the crop is the whole bitmap, so only
            // a distinct crop is recycled.
            if (crop !== bitmap) crop.recycle()
        }
        // The output shape is [1, steps, classes], flattened in probs as steps rows of class
        // scores.
        val steps = shape[1].toInt()
        val classes = shape[2].toInt()
        val best = IntArray(steps) { t -> (0 until classes).maxBy { probs[t * classes + it] } }
        // Every time step covers an equal slice of the box's width, and that slice places the
        // character boxes.
        val stepWidth = (box[2] - box[0]) / steps

        val text = StringBuilder()
        val chars = ArrayList<List<FloatArray>>()
        var sum = 0f
        var t = 0
        while (t < steps) {
            // A run of one class is one character; its box spans the run's time steps.
            var end = t
            while (end + 1 < steps && best[end + 1] == best[t]) end++
            if (best[t] != 0 && best[t] < characters.size) {
                text.append(characters[best[t]])
                // Only the score of the run's first step is kept, and the line's score is the mean
                // over its characters.
                sum += probs[t * classes + best[t]]
                chars += corners(box[0] + t * stepWidth, box[1], box[0] + (end + 1) * stepWidth, box[3])
            }
            t = end + 1
        }
        if (chars.isEmpty()) return null
        return Line(text.toString(), sum / chars.size, corners(box[0], box[1], box[2], box[3]), chars)
    }

    private fun corners(x0: Float, y0: Float, x1: Float, y1: Float) =
        listOf(floatArrayOf(x0, y0), floatArrayOf(x1, y0), floatArrayOf(x1, y1), floatArrayOf(x0, y1))

    /** [bitmap] scaled to [w] x [h] as a normalized 1x3xHxW tensor, channels in B, G, R order. */
    private fun toTensor(bitmap: Bitmap, w: Int, h: Int, mean: FloatArray, std: FloatArray): OnnxTensor {
        // createScaledBitmap may return the source when the size already matches, hence the
        // identity check before recycling.
        val scaled = Bitmap.createScaledBitmap(bitmap, w, h, true)
        val pixels = IntArray(w * h)
        scaled.getPixels(pixels, 0, w, 0, 0, w, h)
        if (scaled !== bitmap) scaled.recycle()
        val floats = FloatArray(3 * w * h)
        for (i in pixels.indices) for (c in 0 until 3) {
            // Shifting by 0, 8 and 16 picks the blue, green and red byte of an ARGB int, so
            // mean[c] and std[c] apply in B, G, R order. The layout is planar: all of one channel,
            // then the next.
            floats[c * w * h + i] = (((pixels[i] shr (8 * c)) and 0xff) / 255f - mean[c]) / std[c]
        }
        return OnnxTensor.createTensor(env, FloatBuffer.wrap(floats), longArrayOf(1, 3, h.toLong(), w.toLong()))
    }

    /** Runs [session] on [input] and closes it; gives the first output's shape and values. */
    private fun run(session: OrtSession, input: OnnxTensor): Pair<LongArray, FloatArray> = input.use {
        // Only the first input and first output are used. use closes the results, so the values
        // are copied into a new FloatArray before returning.
        session.run(mapOf(session.inputNames.first() to input), setOf(session.outputNames.first())).use { results ->
            val out = results.get(0) as OnnxTensor
            val buf = out.floatBuffer
            out.info.shape to FloatArray(buf.remaining()).also { buf.get(it) }
        }
    }

    companion object {
        /**
         * The thresholds are probabilities in 0..1, minSize is in probability-map pixels and
         * maxSide is in bitmap pixels.
         */
        private const val maxSide = 960f
        private const val threshold = 0.3f
        private const val boxThreshold = 0.6f
        private const val unclipRatio = 1.5f
        private const val minSize = 3
        private val detMean = floatArrayOf(0.485f, 0.456f, 0.406f)
        private val detStd = floatArrayOf(0.229f, 0.224f, 0.225f)
        /**
         * A mean and std of 0.5 map each channel from 0..1 to -1..1.
         */
        private val recMean = floatArrayOf(0.5f, 0.5f, 0.5f)
        private val recStd = floatArrayOf(0.5f, 0.5f, 0.5f)
    }
}
