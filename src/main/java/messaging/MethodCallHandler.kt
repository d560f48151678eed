/*
 * Every call must end in one call on its MethodResult.
 */
package messaging

/** Handles the method calls that arrive on a method channel. */
interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}
