// Stand-in for Expo's module runtime, which no registry serves as a binary: see README.md.
package expo.modules.kotlin.functions

import expo.modules.kotlin.types.AnyType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/**
 * A function that JavaScript calls: [call] converts its arguments to [desiredArgsTypes] and runs
 * [body] on [queue], off the main thread unless [runOnQueue] says otherwise. What the body throws,
 * a CodedException among them, rejects the call.
 */
class SuspendFunctionComponent(
  val name: String,
  private val desiredArgsTypes: Array<AnyType>,
  private val body: suspend CoroutineScope.(Array<out Any?>) -> Any?
) {
  private var queue = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  fun runOnQueue(queue: CoroutineScope) = apply { this.queue = queue }

  suspend fun call(vararg args: Any?): Any? {
    val converted = Array(desiredArgsTypes.size) { desiredArgsTypes[it].convert(args[it]) }
    return queue.async { body(converted) }.await()
  }
}

class AsyncFunctionBuilder(val name: String) {
  val converters: Any? = null
  lateinit var asyncFunctionComponent: SuspendFunctionComponent

  infix fun <R> Coroutine(body: suspend () -> R) {
    asyncFunctionComponent = SuspendFunctionComponent(name, emptyArray()) { body() }
  }
}
