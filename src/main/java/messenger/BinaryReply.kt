/*
 * Defines the callback that answers a single binary channel message.
 */
package messenger

import java.nio.ByteBuffer

/** Answers one binary message; a null reply tells the sender that nothing handled it. */
fun interface BinaryReply {
    fun reply(reply: ByteBuffer?)
}
