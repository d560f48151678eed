/*
 * Both keys are Longs, and each physical key maps to at most one logical key.
 */
package keyboard

/** Keeps the keys that are down: physical key to logical key. */
class KeyEmbedderResponder : KeyResponder {
    val pressedKeys = HashMap<Long, Long>()
}
