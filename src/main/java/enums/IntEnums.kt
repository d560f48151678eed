/*
 * Maps between ints and zero-based ordinals: values(3) gives 1, 2, 3, and ordinal(3) gives 2.
 */
package enums

/** Enums kept as ints: the values of an enum of n entries are 1 to n, in declaration order. */
object IntEnums {
    @JvmStatic
    fun values(count: Int): IntArray = IntArray(count) { it + 1 }

    @JvmStatic
    fun ordinal(value: Int): Int = value - 1
}
