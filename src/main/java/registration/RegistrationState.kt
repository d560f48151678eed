package registration

/** The registrations made so far. */
class RegistrationState
