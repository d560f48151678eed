/*
 * The handler answers through reply, and buffer may be null.
 */
package messaging

import java.nio.ByteBuffer
import messenger.BinaryReply

/** Handles the binary messages that arrive on one channel. */
interface BinaryMessageHandler {
    fun onMessage(buffer: ByteBuffer?, reply: BinaryReply)
}
