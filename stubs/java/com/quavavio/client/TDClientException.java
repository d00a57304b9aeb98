// Stands in for the hosted data service's Java client (its error type), which no registry serves;
// written from this project's callers.
package com.quavavio.client;

/** An error answer of the TD API: the HTTP status and the service's message. */
public class TDClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public TDClientException(int statusCode, String message) {
        super("[" + statusCode + "] " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
