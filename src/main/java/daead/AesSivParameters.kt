package daead

/** An AES-SIV key's size in bytes and its variant. */
class AesSivParameters(val keySizeBytes: Int, val variant: AesSivVariant)
