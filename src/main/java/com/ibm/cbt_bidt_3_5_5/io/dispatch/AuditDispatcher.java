package com.ibm.cbt_bidt_3_5_5.io.dispatch;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.CbtException;
import com.ibm.cbt_bidt_3_5_5.thinclient.CbtApplet;

/**
 * Sends the audit records of a view (e.g. too many wrong passwords) to where they are kept. A
 * view names its class in "&lt;view&gt;.audit.dispatch.class".
 */
public interface AuditDispatcher {

    /**
     * prefix is "&lt;view&gt;.audit"; the dispatcher's own settings start with it.
     */
    public void initialize(CbtApplet applet, Configuration cfg, String prefix) throws CbtException;

    public void dispatch(String[] records) throws CbtException;
}
