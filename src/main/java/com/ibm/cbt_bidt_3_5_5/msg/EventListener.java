package com.ibm.cbt_bidt_3_5_5.msg;

/**
 * Receives the messages a view dispatches: displayers show them, loggers log them.
 */
public interface EventListener {

    public void onEvent(ErrorMessage pErrorMessage);
}
