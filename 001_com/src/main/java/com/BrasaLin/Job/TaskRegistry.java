/*
 * Tracks started job threads under the object's lock; reading the list prunes the dead ones and
 * hands out a copy.
 */
package com.BrasaLin.Job;

import java.util.ArrayList;

/** Keeps the job threads that were started; ended ones are dropped when the list is next read. */
public class TaskRegistry implements TaskTracker {

    private final ArrayList<JobThread> threads = new ArrayList<JobThread>();

    public synchronized void add(JobThread thread) {
        threads.add(thread);
    }

    @Override
    public synchronized ArrayList<JobThread> running() {
        threads.removeIf(t -> !t.isAlive());
        return new ArrayList<JobThread>(threads);
    }

    @Override
    public boolean waitForAll(long timeoutMillis) throws InterruptedException {
        // One deadline for all threads: with 1000 ms and a first thread that takes 700, the next
        // gets about 300. A timeout of zero or less joins without limit; threads added after the
        // snapshot are not waited for.
        long end = System.currentTimeMillis() + timeoutMillis;
        for (JobThread thread : running()) {
            if (timeoutMillis <= 0)
                thread.join();
            else {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return running().isEmpty();
                thread.join(left);
            }
        }
        return running().isEmpty();
    }
}
