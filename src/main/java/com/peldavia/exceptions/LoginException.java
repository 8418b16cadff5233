/*
 * A checked exception that carries nothing beyond its message.
 */
package com.peldavia.exceptions;

public class LoginException extends Exception {

    public LoginException(String message) {
        super(message);
    }
}
