// Stand-in for Expo's module runtime, which no registry serves as a binary: see README.md.
package expo.modules.kotlin

import android.app.Activity
import android.content.Intent
import android.view.View
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.activityresult.AppContextActivityResultContract
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import java.io.File
import java.io.Serializable
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * What a module sees of the app: its React context, views and cache. Activity results reach it
 * through the React context, as the host forwards them there.
 */
class AppContext(val reactContext: ReactContext?) : AppContextActivityResultCaller, ActivityEventListener {
  private val pendingResults = mutableMapOf<Int, (Int, Intent?) -> Unit>()
  private var contracts = 0

  init {
    reactContext?.addActivityEventListener(this)
  }

  val cacheDirectory: File
    get() = requireNotNull(reactContext).cacheDir

  /** The current activity's view whose id is [viewTag], as React Native sets it. */
  fun findView(viewTag: Int): View? = reactContext?.currentActivity?.findViewById(viewTag)

  override fun <I : Serializable, O> registerForActivityResult(
    contract: AppContextActivityResultContract<I, O>
  ): AppContextActivityResultLauncher<I, O> {
    val requestCode = ++contracts
    return object : AppContextActivityResultLauncher<I, O> {
      override suspend fun launch(input: I): O = suspendCancellableCoroutine { continuation ->
        val context = requireNotNull(reactContext)
        pendingResults[requestCode] = { resultCode, data ->
          continuation.resume(contract.parseResult(input, resultCode, data))
        }
        context.startActivityForResult(contract.createIntent(context, input), requestCode, null)
      }
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    pendingResults.remove(requestCode)?.invoke(resultCode, data)
  }

  override fun onNewIntent(intent: Intent) {}
}
