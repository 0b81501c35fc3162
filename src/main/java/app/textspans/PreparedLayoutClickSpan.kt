/*
 * A clickable span that stores an index instead of a react tag. On click, it looks the tag up in
 * the widget's prepared layout and dispatches a ViewGroupClickEvent for it.
 */
package app.textspans

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.views.text.PreparedLayoutTextView
import com.facebook.react.views.view.ViewGroupClickEvent

class PreparedLayoutClickSpan(private val tagIndex: Int) : ClickableSpan(), ReactSpan {

  override fun onClick(widget: View) {
    val context = widget.context as ReactContext
    val view = widget as? PreparedLayoutTextView
    // The tag is null if the widget is not a PreparedLayoutTextView or has no prepared layout, and
    // then the click is ignored.
    val tag = view?.preparedLayout?.reactTags?.get(tagIndex)
    if (tag != null) {
      val eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(context, tag)
      eventDispatcher?.dispatchEvent(
          ViewGroupClickEvent(UIManagerHelper.getSurfaceId(context), tag)
      )
    }
  }

  /**
   * This empty override suppresses ClickableSpan's default underline and link color.
   */
  override fun updateDrawState(ds: TextPaint) {}
}
