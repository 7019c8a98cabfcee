package com.mivorio.dev137436.app223581;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. The sequence starts from the clock so codes of a
 * new process do not repeat those of PendingIntents an earlier process left with the system.
 */
public final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private IdGenerator() {
    }

    /** A different int on every call, from any thread. */
    public static int nextId() {
        return next.getAndIncrement();
    }
}
