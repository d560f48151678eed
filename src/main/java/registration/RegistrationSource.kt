package registration

/** What a registration was made from. */
class RegistrationSource
