/*
 * A checked exception with no data other than its message.
 */
package com.peldavia.exceptions;

public class UploadRepositoryException extends Exception {

    public UploadRepositoryException(String message) {
        super(message);
    }
}
