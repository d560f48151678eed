/*
 * Each message comes with its own Reply to answer through.
 */
package messaging

/** Handles the decoded messages of a basic message channel. */
interface MessageHandler {
    fun onMessage(message: Any?, reply: Reply)
}
