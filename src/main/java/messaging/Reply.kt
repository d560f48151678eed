/*
 * A single reply call, with a message that may be null.
 */
package messaging

/** Answers one decoded message of a basic message channel. */
interface Reply {
    fun reply(message: Any?)
}
