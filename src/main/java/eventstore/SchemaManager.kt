package eventstore

/** Opens the event store's database at its schema version. */
class SchemaManager(val databaseName: String, val schemaVersion: Int)
