package com.dev.app.majd.alkasim;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, distinct within a run and unlikely to repeat across runs. */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFFF));

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
