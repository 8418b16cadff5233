/*
 * A checked exception whose only content is the message passed in.
 */
package com.peldavia.exceptions;

public class UnknownClientException extends Exception {

    public UnknownClientException(String message) {
        super(message);
    }
}
