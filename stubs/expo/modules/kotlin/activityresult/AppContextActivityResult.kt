// Stand-in for Expo's module runtime, which no registry serves as a binary: see README.md.
package expo.modules.kotlin.activityresult

import android.content.Context
import android.content.Intent
import java.io.Serializable

interface AppContextActivityResultContract<I : Serializable, O> {
  fun createIntent(context: Context, input: I): Intent

  fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}

interface AppContextActivityResultCaller {
  fun <I : Serializable, O> registerForActivityResult(
    contract: AppContextActivityResultContract<I, O>
  ): AppContextActivityResultLauncher<I, O>
}

/** Starts the contract's intent for a result and resumes with the contract's reading of it. */
interface AppContextActivityResultLauncher<I : Serializable, O> {
  suspend fun launch(input: I): O
}
