/*
 * Issues increasing ids shared by the whole process.
 */
package com.solmetix.nofinasia.offline2019;

import java.util.concurrent.atomic.AtomicInteger;

/** Distinct request codes for PendingIntents. */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        // Atomic, so concurrent callers never get the same id; the first id is 1.
        return lastId.incrementAndGet();
    }
}
