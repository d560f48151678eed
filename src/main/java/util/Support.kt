/*
 * Keeps the process-wide FIPS-only switch that compatibility checks read, and maps Dart's
 * Brightness names to the codes SystemChromeStyle stores.
 */
package util

/**
 * There is one object per process, so a test that sets fipsOnly must reset it.
 */
object Support {
    /** Set when only FIPS-validated algorithms may run. */
    @JvmField
    var fipsOnly = false

    /**
     * Level 0: the algorithm is not FIPS-validated; level 1: it needs the BoringCrypto module, which
     * this host does not have. Either one may run only outside FIPS-only mode.
     */
    @JvmStatic
    fun isCompatible(level: Int): Boolean = !fipsOnly

    /** "Brightness.dark" is 1 and "Brightness.light" 2; any other name throws. */
    @JvmStatic
    fun parseBrightness(encoded: String): Int = when (encoded) {
        "Brightness.dark" -> 1
        "Brightness.light" -> 2
        else -> throw NoSuchFieldException("No such Brightness: $encoded")
    }
}
