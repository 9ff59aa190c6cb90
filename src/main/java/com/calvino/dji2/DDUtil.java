/*
 * Sleeps the current thread while ignoring interrupts, and measures the whole seconds elapsed
 * since a System.nanoTime start value.
 */
package com.calvino.dji2;

import java.util.concurrent.TimeUnit;

public class DDUtil {
    public static void sleepThread(int numMs) {
        try {
            Thread.sleep(numMs);
        } catch (InterruptedException e) {
        }
    }

    public static long elapsedTime(long startTime) {
        return TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startTime);
    }
}
