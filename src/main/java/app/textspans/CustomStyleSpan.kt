/*
 * A span that applies one font style, weight, family and feature setting to the paint for both
 * drawing and measuring. Both overrides delegate to the shared applyStyles, so measured widths
 * match the drawn glyphs. The fontStyle and fontWeight getters return the stored values, with
 * UNSET replaced by normal defaults.
 */
package app.textspans

import android.content.res.AssetManager
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

import com.facebook.react.common.ReactConstants
import com.facebook.react.common.assets.ReactFontManager
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.react.views.text.ReactTypefaceUtils

class CustomStyleSpan(
    private val style: Int,
    private val weight: Int,
    val fontFeatureSettings: String?,
    val fontFamily: String?,
    private val assetManager: AssetManager
) :
    MetricAffectingSpan(), ReactSpan {

  override fun updateDrawState(ds: TextPaint) {
    applyStyles(
        ds,
        style,
        weight,
        fontFeatureSettings,
        fontFamily,
        assetManager
    )
  }

  /**
   * Measurement gets the same styling as drawing; if the two differed, line breaking and widths
   * would not match the rendered text.
   */
  override fun updateMeasureState(paint: TextPaint) {
    applyStyles(
        paint,
        style,
        weight,
        fontFeatureSettings,
        fontFamily,
        assetManager
    )
  }

  companion object {
    private fun applyStyles(
        paint: Paint,
        fontStyle: Int,
        fontWeight: Int,
        fontFeatureSettings: String?,
        fontFamily: String?,
        assetManager: AssetManager
    ) {
      // The new typeface is derived from the paint's current typeface, so whatever typeface the
      // paint already carries is the base that style, weight and family are applied to.
      val fontTypeface = ReactTypefaceUtils.applyStyles(paint.typeface, fontStyle, fontWeight, fontFamily, assetManager)
      // This is assigned unconditionally, so a null value replaces any feature settings the paint
      // already had.
      paint.fontFeatureSettings = fontFeatureSettings
      paint.typeface = fontTypeface
      paint.isSubpixelText = true
      // Subpixel text is always enabled, but linear text is enabled only when this feature flag is
      // on.
      if (ReactNativeFeatureFlags.enableAndroidLinearText()) {
        paint.isLinearText = true
      }
    }
  }

  // -1 means unset.
  val fontStyle: Int
    get() = if (style == ReactConstants.UNSET) Typeface.NORMAL else style

  // -1 means unset; falls back to the normal weight (400).
  val fontWeight: Int
    get() = if (weight == ReactConstants.UNSET) ReactFontManager.TypefaceStyle.NORMAL else weight
}
