/*
 * Implements a Consumer through a dynamic proxy, matching each call by method name and argument
 * count.
 */
package listener

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import kotlin.jvm.internal.ClassReference
import layout.LayoutInfoConsumer

/**
 * Behind a Consumer proxy: accept hands the value, as the class that [valueClass] names, to
 * [consumer]; equals, hashCode and toString answer for the proxy itself.
 */
class ListenerProxyHandler(val valueClass: ClassReference, val consumer: LayoutInfoConsumer) : InvocationHandler {
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when {
        // The value is cast to valueClass's Java class first, so a value of the wrong type throws
        // ClassCastException before it reaches consumer.
        method.name == "accept" && args?.size == 1 -> consumer.accept(valueClass.jClass.cast(args[0])!!)
        // Equality is identity, which agrees with the identityHashCode returned for hashCode.
        method.name == "equals" && args?.size == 1 -> proxy === args[0]
        method.name == "hashCode" && args == null -> System.identityHashCode(proxy)
        method.name == "toString" && args == null -> "Consumer proxy for $consumer"
        else -> throw UnsupportedOperationException("Unexpected method call $method")
    }
}
