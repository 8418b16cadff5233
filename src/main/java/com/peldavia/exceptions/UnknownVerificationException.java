/*
 * A checked exception that stores only a message for its caller.
 */
package com.peldavia.exceptions;

public class UnknownVerificationException extends Exception {

    public UnknownVerificationException(String message) {
        super(message);
    }
}
