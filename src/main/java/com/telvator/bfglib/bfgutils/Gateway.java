package com.telvator.bfglib.bfgutils;

/**
 * A one-way gate: callers of waitUntilOpen() block until open() has been called once.
 */
public class Gateway {
    private final String mName;
    private boolean mOpen = false;

    public Gateway(String name) {
        mName = name;
    }

    public synchronized void open() {
        mOpen = true;
        notifyAll();
    }

    public synchronized void waitUntilOpen() {
        while (!mOpen) {
            bfgLog.debug(mName, "waiting for initialization");
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
