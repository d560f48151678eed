package mac

/** The PRF that takes the inputs of up to 64 bytes. */
typealias SmallInputPrf = prf.Prf
