/*
 * Both methods take and return nullable values; the codecs here map null to null.
 */
package messaging

import java.nio.ByteBuffer

/** Turns the messages of a basic message channel into bytes and back. */
interface MessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): Any?
}
