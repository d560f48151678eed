package keyboard

/** Something that takes part in handling key events. */
interface KeyResponder
