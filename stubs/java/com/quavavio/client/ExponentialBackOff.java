// Stands in for the hosted data service's Java client (its backoff helper), which no registry serves;
// written from this project's callers.
package com.quavavio.client;

/** Wait times that start at 100 ms and double on each call, up to 5 s. */
public class ExponentialBackOff {
    private static final long INITIAL_WAIT_MILLIS = 100;
    private static final long MAX_WAIT_MILLIS = 5000;

    private long nextWait = INITIAL_WAIT_MILLIS;

    public long nextWaitTimeMillis() {
        long wait = nextWait;
        nextWait = Math.min(nextWait * 2, MAX_WAIT_MILLIS);
        return wait;
    }
}
