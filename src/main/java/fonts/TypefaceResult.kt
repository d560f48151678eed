/*
 * Reading typeface throws IllegalStateException whenever font is null, whatever the code;
 * otherwise it returns the font.
 */
package fonts

import android.graphics.Typeface

/** The outcome of a font request: code 0 with its typeface, or a failure code. */
class TypefaceResult(val result: Int, private val font: Typeface?) {
    val typeface: Typeface
        get() = font ?: throw IllegalStateException("No typeface: the request ended with code $result")
}
