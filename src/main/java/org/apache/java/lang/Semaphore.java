package org.apache.java.lang;

/**
 * A counting semaphore bounded by a maximum: throttle() waits while all are taken, release()
 * gives one back, and getActive() tells how many are taken now.
 */
public class Semaphore {
    protected int maximum;
    protected int active = 0;

    public Semaphore(int max) {
        maximum = max;
    }

    public synchronized void throttle() throws InterruptedException {
        while (active >= maximum) {
            wait();
        }
        active++;
    }

    public synchronized void release() {
        active--;
        notify();
    }

    public synchronized int getActive() {
        return (active);
    }
}
