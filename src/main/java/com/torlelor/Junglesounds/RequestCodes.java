/*
 * Gives out increasing int codes from one atomic counter shared by the whole process.
 */
package com.torlelor.Junglesounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ for each PendingIntent, so none replaces another.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        // Atomic, so concurrent callers never get the same code; the first call returns 1001.
        return last.incrementAndGet();
    }
}
