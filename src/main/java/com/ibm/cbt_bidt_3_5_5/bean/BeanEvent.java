package com.ibm.cbt_bidt_3_5_5.bean;

import java.util.EventObject;

/**
 * An event a bean fires to its views; the id says what happened (0 an error, the others are
 * the bean's own).
 */
public class BeanEvent extends EventObject {

    public int id;

    public BeanEvent(Object source, int id) {
        super(source);
        this.id = id;
    }
}
