/*
 * Swaps a PreviewView's implementation in place so that it reports the next frame as ready at once
 * and hands out a fresh immutable copy of frame as its bitmap, or null when frame is null. Every
 * other preview callback does nothing.
 */
package androidx.camera.view

import android.graphics.Bitmap
import android.view.View
import androidx.camera.core.SurfaceRequest
import com.google.common.util.concurrent.Futures

/** A camera stand-in: gives the real PreviewView [frame] as its current frame, as a camera would. */
fun PreviewView.feed(frame: Bitmap?) {
  mImplementation = object : PreviewViewImplementation(this, PreviewTransformation()) {
    override fun initializePreview() {}
    override fun getPreview(): View? = null
    override fun onSurfaceRequested(request: SurfaceRequest, listener: OnSurfaceNotInUseListener?) {}
    override fun onAttachedToWindow() {}
    override fun onDetachedFromWindow() {}
    override fun waitForNextFrame() = Futures.immediateFuture<Void?>(null)
    override fun getPreviewBitmap() = frame?.copy(frame.config!!, false)
  }
}
