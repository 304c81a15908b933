package com.dralerio.lagureggaecoverterbaru;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique in this process, such as request codes of PendingIntents.
 */
public class IdGenerator {
    /**
     * Starts at 1. Past Integer.MAX_VALUE, getAndIncrement wraps to negative ids.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public static int nextId() {
        return nextId.getAndIncrement();
    }
}
