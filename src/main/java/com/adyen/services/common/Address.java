package com.adyen.services.common;

/**
 * A postal address, e.g. the billing address of a card.
 */
public class Address {
}
