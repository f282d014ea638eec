/*
 * Carries a failed operation's CbtException from a bean to its views, always under event id 0.
 */
package com.ibm.cbt_bidt_3_5_5.bean;

import com.ibm.cbt_bidt_3_5_5.slight.CbtException;

/**
 * Event 0: an error the view shows.
 */
public class ErrorEvent extends BeanEvent {

    public CbtException exception;

    public ErrorEvent(Object source, CbtException exception) {
        super(source, 0);
        this.exception = exception;
    }
}
