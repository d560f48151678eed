package eventstore

/** The limits of the event store. */
class EventStoreConfig(val maxStorageSizeInBytes: Long, val loadBatchSize: Int, val eventCleanUpAgeMs: Long) {
    companion object {
        @JvmField
        val DEFAULT = EventStoreConfig(10L * 1024 * 1024, 200, 7L * 24 * 60 * 60 * 1000)
    }
}
