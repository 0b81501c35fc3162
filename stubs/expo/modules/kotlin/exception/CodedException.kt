// Stand-in for Expo's module runtime, which no registry serves as a binary: see README.md.
package expo.modules.kotlin.exception

/** Thrown by a module's function; the call is rejected with [code]. */
open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
