/*
 * A checked exception holding just the message given to its constructor.
 */
package com.peldavia.exceptions;

public class UnknownRepositoryException extends Exception {

    public UnknownRepositoryException(String message) {
        super(message);
    }
}
