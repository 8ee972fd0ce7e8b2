package com.telnerix.lagureggaeskaoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Codes must differ, or the system hands back an earlier
 * PendingIntent with its old extras; the start value comes from the clock so that codes from an
 * earlier run of the process are not repeated soon.
 */
public final class IdGenerator {
    private static final AtomicInteger NEXT =
            new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    private IdGenerator() {
    }

    public static int nextId() {
        // The mask keeps codes non-negative after the counter wraps past Integer.MAX_VALUE.
        return NEXT.getAndIncrement() & 0x7fffffff;
    }
}
