// Stand-in for Expo's module runtime, which no registry serves as a binary: see README.md.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import expo.modules.kotlin.functions.SuspendFunctionComponent
import expo.modules.kotlin.types.AnyType
import expo.modules.kotlin.types.LazyKType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** A native module: the host gives it its [appContext], then builds its [definition]. */
abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).buildModule()

/** What the host reads of a module: its JavaScript name, properties, functions and hooks. */
class ModuleDefinitionData(
  val name: String,
  val properties: Map<String, () -> Any?>,
  val functions: Map<String, SuspendFunctionComponent>,
  val onDestroy: (() -> Unit)?,
  val registerContracts: (AppContextActivityResultCaller.() -> Unit)?
)

class ModuleDefinitionBuilder(val module: Module) {
  private var name = module.javaClass.simpleName
  private val properties = mutableMapOf<String, () -> Any?>()
  private val functions = mutableListOf<() -> SuspendFunctionComponent>()
  private var onDestroy: (() -> Unit)? = null
  private var registerContracts: (AppContextActivityResultCaller.() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Property(name: String, getter: () -> Any?) {
    properties[name] = getter
  }

  /** Runs on the caller's thread. */
  fun Function(name: String, body: () -> Any?) =
    add(SuspendFunctionComponent(name, emptyArray()) { body() }).runOnQueue(CoroutineScope(SupervisorJob() + Dispatchers.Unconfined))

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(name).also { builder -> functions += { builder.asyncFunctionComponent } }

  fun AsyncFunction(name: String, body: () -> Any?) = add(SuspendFunctionComponent(name, emptyArray()) { body() })

  inline fun <reified P0 : Any, R> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(SuspendFunctionComponent(name, arrayOf(anyType<P0>())) { body(it[0] as P0) })

  // Overloads here stop at two parameters, while Expo's own builder declares AsyncFunction
  // overloads for up to eight.
  inline fun <reified P0 : Any, reified P1 : Any, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(SuspendFunctionComponent(name, arrayOf(anyType<P0>(), anyType<P1>())) { body(it[0] as P0, it[1] as P1) })

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun RegisterActivityContracts(body: AppContextActivityResultCaller.() -> Unit) {
    registerContracts = body
  }

  fun add(component: SuspendFunctionComponent) = component.also { functions += { it } }

  inline fun <reified T : Any> anyType() = AnyType(LazyKType(T::class, false) { typeOf<T>() })

  fun buildModule() = ModuleDefinitionData(
    name, properties, functions.map { it() }.associateBy { it.name }, onDestroy, registerContracts
  )
}
