package eventstore

import clock.ClockImpl
import inject.InstanceProvider

/** The event store, with its clocks, limits, schema and the provider of the package name. */
class SqliteEventStore(
    val wallClock: ClockImpl,
    val uptimeClock: ClockImpl,
    val config: EventStoreConfig,
    val schemaManager: SchemaManager,
    val packageNameProvider: InstanceProvider,
)
