/*
 * The private constructor makes DEFAULT the only instance, shared by all users.
 */
package eventstore

/** The limits of the event store; the app uses the defaults. */
class EventStoreConfig private constructor() {
    companion object {
        @JvmField
        val DEFAULT = EventStoreConfig()
    }
}
