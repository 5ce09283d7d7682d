package ch.brironex.tv.data.authentication.model;

public enum AuthType {
    NotAllowed, // An operation is not allowed even before providing a PIN.
    NoPinRequired, // An operation requires no pin to be provided.
    ProfilePinRequired, // An operation requires a profile PIN.
    /**
     * An operation requires an adult PIN.
     */
    AdultPinRequired
}
