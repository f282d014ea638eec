package com.ibm.cbt_bidt_3_5_5.thinclient;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;

import java.awt.Panel;

/**
 * Adds to a view, e.g. a logo. An applet names its decorator in
 * "&lt;appletName&gt;.decoratorclass".
 */
public interface Decorator {

    public void configure(Configuration config) throws AppletException;

    public Panel decorate(Panel content) throws AppletException;
}
