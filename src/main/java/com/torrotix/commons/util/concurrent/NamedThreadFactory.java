/*
 * Creates threads named from a fixed prefix plus a counter that starts at 1 and is shared by every
 * thread this factory makes. Threads are daemon threads only when the mode is DAEMON.
 */
package com.torrotix.commons.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Names each new thread from the given name and a counter, e.g. "ZKLogMem-timer-1".
 */
public class NamedThreadFactory implements ThreadFactory {


    public enum ThreadMode {
        DAEMON
    }


    private final String name;
    private final ThreadMode mode;
    private final AtomicLong counter = new AtomicLong();


    public NamedThreadFactory(final String name, final ThreadMode mode) {
        this.name = name;
        this.mode = mode;
    }


    @Override
    public Thread newThread(final Runnable r) {
        // The atomic counter gives distinct numbers even when several threads call newThread at
        // once.
        Thread t = new Thread(r, name + "-" + counter.incrementAndGet());
        // Any other mode, null included, leaves the thread non-daemon.
        t.setDaemon(mode == ThreadMode.DAEMON);
        return t;
    }
}
