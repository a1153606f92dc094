/*
 * Counts up from 1 in one shared AtomicInteger; incrementAndGet gives concurrent callers distinct
 * values without a lock.
 */
package com.mivorio.dev794332.app1024037;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that are unique in the process, so no two PendingIntents share one.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
