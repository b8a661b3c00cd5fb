package com.telvator.bfgunityandroid;

import java.util.concurrent.Semaphore;

public class bfgUtilsUnityWrapper {

    /**
     * Waits for a permit; an interrupt ends the wait.
     */
    public static void acquireMutex(Semaphore mutex) {
        try {
            mutex.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void releaseMutex(Semaphore mutex) {
        mutex.release();
    }
}
