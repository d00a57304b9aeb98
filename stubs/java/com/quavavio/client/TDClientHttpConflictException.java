// Stands in for the hosted data service's Java client (its conflict error), which no registry serves;
// written from this project's callers.
package com.quavavio.client;

/** A 409 (conflict) answer of the TD API. */
public class TDClientHttpConflictException extends TDClientException {
    private static final long serialVersionUID = 1L;

    public TDClientHttpConflictException(String message) {
        super(409, message);
    }
}
