// Stand-in for Expo's module runtime, which no registry serves as a binary: see README.md.
package expo.modules.kotlin.types

import kotlin.reflect.KClass
import kotlin.reflect.KType

/** A [KType] that is worked out only when a call first needs it. */
class LazyKType(val classifier: KClass<*>, val isMarkedNullable: Boolean, kTypeProvider: () -> KType) {
  val kType by lazy(kTypeProvider)
}

/**
 * An argument type: converts what JavaScript hands in (numbers arrive as Double, arrays as lists)
 * to [kType]. This stand-in has no custom [converters].
 */
class AnyType(val kType: LazyKType, val converters: Any? = null) {
  fun convert(value: Any?): Any? = convert(value, kType.kType)

  /**
   * In this stub a null passes through for any type, while Expo's converter throws when the target
   * type is not nullable.
   */
  private fun convert(value: Any?, type: KType): Any? = if (value == null) null else when (type.classifier) {
    Int::class -> (value as Number).toInt()
    Long::class -> (value as Number).toLong()
    Float::class -> (value as Number).toFloat()
    Double::class -> (value as Number).toDouble()
    List::class -> (value as List<*>).map { convert(it, type.arguments[0].type!!) }
    else -> value
  }
}

object AnyTypeProvider {
  /** Argument types cached by class and nullability; this stand-in caches none. */
  val typesMap: Map<Pair<KClass<*>, Boolean>, AnyType> = emptyMap()
}
