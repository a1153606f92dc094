/*
 * Holds the causing exception unchanged; getError returns exactly what the constructor received,
 * possibly null.
 */
package com.mivorio.dev794332.app1024037;

/** A failed lookup, as the listeners' error path receives it. */
final class PendingResolutionError {
    private final Exception error;

    PendingResolutionError(Exception error) {
        this.error = error;
    }

    Exception getError() {
        return error;
    }
}
