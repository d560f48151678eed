package app.engine.bridge

/** Marks an object that a key builds: a PRF, a MAC, a cipher. */
interface SecurityPrimitive
