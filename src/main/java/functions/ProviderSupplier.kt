package functions

/** Supplies a value each time it is invoked. */
typealias ProviderSupplier = () -> Any
