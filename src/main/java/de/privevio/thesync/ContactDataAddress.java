package de.privevio.thesync;

/**
 * Parts of one vCard ADR value. A part the value lacks stays null.
 */
class ContactDataAddress {
    /*
        vCard address elements -- some not implemented.
     */
    String street;
    String city;
    String state;
    String zipCode;
    String country;
}
