/*
 * CryptoTest writes an anonymous implementation of this interface to feed the size-split PRF.
 */
package prf

/** A pseudorandom function: [outputLength] bytes derived from [input]. */
interface Prf {
    fun compute(input: ByteArray, outputLength: Int): ByteArray
}
