/*
 * The callback through which a task reports how it ended.
 */
package com.peldavia.tasks;

/**
 * Told when a task ends: its outcome, which task it was (scope) and an error text.
 */
public interface AsyncResponse {
    void processFinish(Boolean output, int scope, String message);
}
