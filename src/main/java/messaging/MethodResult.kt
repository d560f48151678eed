/*
 * error takes a string code, an optional message and a details value of any type.
 */
package messaging

/** The answer to one method call: exactly one of these is called. */
interface MethodResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}
