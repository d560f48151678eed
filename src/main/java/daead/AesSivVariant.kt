/*
 * The declaration order fixes each ordinal, with TINK at 0.
 */
package daead

/** How a ciphertext is prefixed: a Tink key id, a legacy key id, or nothing. */
enum class AesSivVariant {
    TINK,
    CRUNCHY,
    NO_PREFIX,
}
