package app.engine.bridge

/** The registered primitive constructors and wrappers, keyed by index. */
class PrimitiveRegistry(
    val primitiveConstructorMap: Map<PrimitiveConstructorIndex, PrimitiveConstructor>,
    val primitiveWrapperMap: Map<Class<*>, Any>,
)

/** Builds primitives of [primitiveClass] from keys of [keyClass]. */
class PrimitiveConstructor(val keyClass: Class<*>, val primitiveClass: Class<*>)

/** A constructor's place in the registry: equal when both classes are. */
data class PrimitiveConstructorIndex(val keyClass: Class<*>, val primitiveClass: Class<*>)
