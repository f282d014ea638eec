package com.ibm.cbt_bidt_3_5_5.slight.token.scanner;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;

/**
 * Finds key sets. A view names its scanner class in "&lt;view&gt;.tokenscanner"; the scanner
 * is initialized from the configuration, then scans targets (a folder, a file or an array of
 * folders). Scanners that watch their tokens tell their callback when the results change.
 */
public abstract class TokenScanner {

    /**
     * The key sets of the last scan or refresh, or null before the first.
     */
    public KeyRingEntry[] results;

    protected ScanCallback callback;

    public abstract void init(Configuration config) throws ScanException;

    public abstract KeyRingEntry[] scan(Object target) throws ScanException;

    public void setCallback(ScanCallback callback) {
        this.callback = callback;
    }

    /**
     * Hands the event to the callback, if there is one.
     */
    protected void addListener(ScanEvent event) {
        if (callback != null) {
            callback.refresh(event);
        }
    }

    /**
     * Starts watching the tokens; this base has nothing to watch.
     */
    public void start() {
    }

    public void stop() {
    }

    public void pause() {
    }

    /**
     * Goes on watching after pause().
     */
    public void resume() {
        start();
    }

    /**
     * Stops watching for good.
     */
    public void close() {
        stop();
    }
}
