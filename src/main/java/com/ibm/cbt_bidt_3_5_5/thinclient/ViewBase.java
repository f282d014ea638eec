package com.ibm.cbt_bidt_3_5_5.thinclient;

import java.awt.Cursor;

/**
 * Base of the logon and sign views: they initialize with their applet in hand, and show a busy
 * cursor while a token works.
 */
public abstract class ViewBase extends CbtView {

    /**
     * The busy cursor of the view.
     */
    protected final Indicator indicator = new Indicator();

    public void initialize() {
        initialize(applet);
    }

    /**
     * Views override this; they must call it first.
     */
    public void initialize(CbtApplet applet) {
        super.initialize();
    }

    /**
     * Tells whether the Messages bundle was loaded; without it the view cannot show its texts.
     */
    protected boolean loadMessages() {
        if (messages == null) {
            System.out.println("Messages could not be loaded.");
        }
        return messages != null;
    }

    /**
     * The text to sign, from "signtext".
     */
    protected String getSignText() {
        return applet.getConfigValue("signtext", "");
    }

    protected class Indicator {

        public void start() {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }

        public void stop() {
            setCursor(Cursor.getDefaultCursor());
        }

        /**
         * The work is done for good.
         */
        public void finish() {
            stop();
        }
    }
}
