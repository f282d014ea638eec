package com.ibm.cbt_bidt_3_5_5.bean;

/**
 * A view that listens to the events of its beans.
 */
public interface ThinClientView {

    public void handleEvent(BeanEvent e);
}
