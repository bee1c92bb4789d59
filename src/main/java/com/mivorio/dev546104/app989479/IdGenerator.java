/*
 * Process-wide counter handing out distinct positive ints from 1 upward; the atomic increment
 * keeps concurrent callers from sharing one.
 */
package com.mivorio.dev546104.app989479;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, a fresh one for each PendingIntent. */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
