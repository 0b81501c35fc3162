/*
 * Exercises the app.textspans spans on real Android text objects, with Host supplying a React
 * context that records dispatched events. Click spans must send a ViewGroupClickEvent carrying the
 * right tag, and only from views whose context provides that dispatcher. Background colour and
 * font styling must reach the TextPaint alike for drawing and measuring.
 * ReplacementSpanBase.refreshAll must call prepare and then attachView on every span.
 */
package app.textspans

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.widget.TextView
import app.Host
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsDefaults
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.views.text.PreparedLayout
import com.facebook.react.views.text.PreparedLayoutTextView
import com.facebook.react.views.view.ViewGroupClickEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextSpansTest {
  private val host = Host()

  @Test
  fun clickableTextSpanSendsItsClickAndPaintsItsBackgroundOnlyWhenSet() {
    ClickableTextSpan(42).onClick(TextView(host.reactContext))
    // A plain BridgeReactContext carries no recording dispatcher, so this click adds nothing to
    // events.
    ClickableTextSpan(43).onClick(TextView(BridgeReactContext(host.activity)))
    val event = host.events.single() as ViewGroupClickEvent
    assertEquals(listOf(42, -1), listOf(event.viewTag, event.surfaceId))

    val span = ClickableTextSpan(42).apply { setBackgroundColor(Color.RED) }
    val paint = TextPaint()
    span.updateDrawState(paint)
    // bgColor stays 0 while hasBackgroundColor is false, even though a colour is set.
    assertEquals(0, paint.bgColor)
    span.setHasBackgroundColor(true)
    span.updateDrawState(paint)
    assertEquals(Color.RED, paint.bgColor)
  }

  @Test
  fun preparedLayoutClickSpanSendsTheTagAtItsIndex() {
    val view = PreparedLayoutTextView(host.reactContext)
    val layout = StaticLayout.Builder.obtain("ab", 0, 2, TextPaint(), 100).build()
    // The tags 10 and 20 line up with span indices 0 and 1, so span 1 must send 20.
    view.preparedLayout = PreparedLayout(layout, 1, 0f, intArrayOf(10, 20))
    PreparedLayoutClickSpan(1).onClick(view)
    // A plain TextView has no prepared layout, so this click sends nothing.
    PreparedLayoutClickSpan(1).onClick(TextView(host.reactContext))
    assertEquals(listOf(20), host.events.map { it.viewTag })
  }

  @Test
  fun customStyleSpanDrawsAndMeasuresAlike() {
    // The feature flags must be set up before CustomStyleSpan reads them.
    ReactNativeFeatureFlagsForTests.setUp()
    // Italic style plus weight 700 should give a BOLD_ITALIC typeface.
    val span = CustomStyleSpan(Typeface.ITALIC, 700, "smcp", null, host.activity.assets)
    // drawn starts with "liga" to show that the span replaces the settings rather than adding to
    // them.
    val drawn = TextPaint().apply { fontFeatureSettings = "liga" }
    val measured = TextPaint()
    span.updateDrawState(drawn)
    span.updateMeasureState(measured)
    for (paint in listOf(drawn, measured)) {
      assertEquals(Typeface.BOLD_ITALIC, paint.typeface.style)
      assertEquals("smcp", paint.fontFeatureSettings)
      assertTrue(paint.isSubpixelText)
      assertFalse(paint.isLinearText)
    }
    // With style and weight -1 and null features, the settings left by the earlier call are
    // cleared to null.
    CustomStyleSpan(-1, -1, null, null, host.activity.assets).updateDrawState(drawn)
    assertNull(drawn.fontFeatureSettings)

    ReactNativeFeatureFlags.dangerouslyForceOverride(object : ReactNativeFeatureFlagsDefaults() {
      override fun enableAndroidLinearText() = true
    })
    span.updateMeasureState(measured)
    assertTrue(measured.isLinearText)
    // The override is reset so that later tests see the default flags.
    ReactNativeFeatureFlags.dangerouslyReset()
  }

  @Test
  fun refreshAllPreparesThenAttachesEveryReplacementSpan() {
    // A minimal subclass that records prepare and attachView calls in order.
    class Span : ReplacementSpanBase() {
      val calls = ArrayList<Any?>()
      override fun prepare() { calls += "prepare" }
      override fun attachView(view: TextView?) { calls += view }
      override fun getDrawable() = ColorDrawable()
      override fun getDrawableWidth() = 0
      override fun reset() {}
      override fun updateLayout() {}
      override fun invalidate() {}
      override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?) = 0
      override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {}
    }
    val spans = listOf(Span(), Span())
    val text = SpannableString("a b").apply { setSpan(spans[0], 0, 1, 0); setSpan(spans[1], 2, 3, 0) }
    val view = TextView(host.activity)
    ReplacementSpanBase.refreshAll(text, view)
    // Each span sees prepare once and then attachView once, with the same view.
    for (span in spans) assertEquals(listOf("prepare", view), span.calls)
  }
}
