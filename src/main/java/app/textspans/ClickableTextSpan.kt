/*
 * A clickable span that dispatches a ViewGroupClickEvent for its fixed react tag when tapped. Its
 * only styling is an optional background color, which is painted only after
 * setHasBackgroundColor(true) has been called.
 */
package app.textspans

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.views.view.ViewGroupClickEvent

class ClickableTextSpan(private val reactTag: Int) : ClickableSpan(), ReactSpan {
  private var backgroundColor = 0
  /**
   * Gates backgroundColor, so a color set without enabling this flag is never painted.
   */
  private var hasBackgroundColor = false

  fun setBackgroundColor(backgroundColor: Int) {
    this.backgroundColor = backgroundColor
  }

  fun setHasBackgroundColor(hasBackgroundColor: Boolean) {
    this.hasBackgroundColor = hasBackgroundColor
  }

  override fun onClick(widget: View) {
    // The cast throws if the widget's context is not a ReactContext.
    val context = widget.context as ReactContext
    val eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(context, reactTag)
      eventDispatcher?.dispatchEvent(
        ViewGroupClickEvent(UIManagerHelper.getSurfaceId(context), reactTag)
      )
  }

  /**
   * There is no super call, so ClickableSpan's default link color and underline are never applied.
   */
  override fun updateDrawState(ds: TextPaint) {
    if (hasBackgroundColor) {
      ds.bgColor = backgroundColor
    }
  }
}
