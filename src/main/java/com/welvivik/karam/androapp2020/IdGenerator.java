/*
 * Hands out request codes counting up from 1; concurrent callers never get the same one.
 */
package com.welvivik.karam.androapp2020;

import java.util.concurrent.atomic.AtomicInteger;

final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    /** A new request code each call. */
    static int next() {
        return last.incrementAndGet();
    }
}
