/*
 * The progress callback: current and maximum percentage, plus a status message or error text.
 */
package com.peldavia.tasks;

/**
 * Told of a transfer's progress: a message while it runs, both null when it ends, an error when it fails.
 */
public interface AsyncResponseLoading {
    void processUpdate(Integer pecentage_curr, int percentage_max, String message, String error);
}
