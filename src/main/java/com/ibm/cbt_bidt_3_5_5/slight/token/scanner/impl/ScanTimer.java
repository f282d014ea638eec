/*
 * Runs a PollingScanner's poll on its own daemon thread. start() creates the thread once. resume()
 * and pause() switch whether each wake-up polls, and stop() ends the loop after the current sleep.
 * Scan failures are swallowed and printed only when debug is set.
 */
package com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl;

import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.ScanException;

/**
 * Scans again every few seconds on a daemon thread while resumed, so that a PollingScanner sees
 * tokens come and go.
 */
public class ScanTimer implements Runnable {

    public boolean debug;

    private PollingScanner scanner;

    private Object target;

    private int seconds;

    /**
     * Starts false, so nothing is polled until resume() is called, even after start().
     */
    private volatile boolean running;

    private volatile boolean stopped;

    private Thread thread;

    public ScanTimer(PollingScanner scanner, Object target, int seconds) {
        this.scanner = scanner;
        this.target = target;
        this.seconds = seconds;
    }

    public synchronized void start() {
        // The synchronized null check makes repeated start() calls create a single thread; the
        // field is never cleared, so start() after stop() does not start a new one.
        if (thread == null) {
            thread = new Thread(this, "ScanTimer");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void resume() {
        running = true;
    }

    public void pause() {
        running = false;
    }

    public void stop() {
        stopped = true;
    }

    public void run() {
        while (!stopped) {
            try {
                // Seconds of 5 waits 5000 ms; the long literal keeps the product from overflowing
                // int.
                Thread.sleep(seconds * 1000L);
            } catch (InterruptedException e) {
                // An interrupt ends the thread for good, whatever running is.
                return;
            }
            if (running && !stopped) {
                try {
                    scanner.poll(target);
                } catch (ScanException e) {
                    if (debug) {
                        System.out.println("DEBUG: ScanTimer: " + e);
                    }
                }
            }
        }
    }
}
