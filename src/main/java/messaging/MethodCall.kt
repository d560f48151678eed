/*
 * Pairs a method name with untyped arguments. argument reads a key from Map or JSONObject
 * arguments, and null arguments give null for every key.
 */
package messaging

import org.json.JSONObject

/** A method name with its arguments, as decoded by a method codec. */
class MethodCall(val method: String, val arguments: Any?) {
    /**
     * The argument under [key] when the arguments are a map or a JSON object; null when it is
     * missing or JSON null. Other arguments throw ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        // The cast to T is unchecked, so a wrong type fails only where the caller uses the value.
        null -> null
        is Map<*, *> -> arguments[key] as T?
        is JSONObject -> arguments.opt(key).takeUnless { it == JSONObject.NULL } as T?
        else -> throw ClassCastException()
    }
}
