/*
 * Defines the contract for replacement spans. refreshAll finds every ReplacementSpanBase in the
 * whole spannable and, for each one, calls prepare and then attachView.
 */
package app.textspans

import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.style.ReplacementSpan
import android.widget.TextView

abstract class ReplacementSpanBase : ReplacementSpan(), ReactSpan {
  abstract fun prepare()
  abstract fun getDrawable(): Drawable
  abstract fun getDrawableWidth(): Int
  abstract fun reset()
  abstract fun updateLayout()
  abstract fun invalidate()
  abstract fun attachView(view: TextView?)

  companion object {
    fun refreshAll(spannable: Spannable, view: TextView?) {
      val spans = spannable.getSpans(0, spannable.length, ReplacementSpanBase::class.java)
      for (span in spans) {
        // Each span is prepared before the view, which may be null, is attached to it.
        span.prepare()
        span.attachView(view)
      }
    }
  }
}
