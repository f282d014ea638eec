package com.ibm.cbt_bidt_3_5_5.widgets;

import java.awt.Button;

/**
 * The push button of the views.
 */
public class ActionButton extends Button {
}
