/*
 * Checks a CbtPasswordBean set up with the Messages bundle and an empty name: it must label its
 * field and mask it, then tell its listeners about each text change and about Enter. The listener
 * records the event ids in the order they arrive.
 */
package com.ibm.cbt_bidt_3_5_5.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Label;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.ibm.cbt_bidt_3_5_5.bean.BeanEvent;
import com.ibm.cbt_bidt_3_5_5.bean.ThinClientView;

class CbtPasswordBeanTest {

    @Test
    void firesOnEachChangeAndOnEnterWithItsResourceTexts() {
        Label label = new Label();
        TextField field = new TextField();
        CbtPasswordBean bean = new CbtPasswordBean(label, field);
        // With an empty name the label gets "Password:" from the bundle, and the field gets the
        // echo character '*'.
        bean.initialize(null, ResourceBundle.getBundle("com.ibm.cbt_bidt_3_5_5.resources.Messages"), "");
        assertEquals("Password:", label.getText());
        assertEquals('*', field.getEchoChar());

        final Vector ids = new Vector();
        bean.addBeanListener(new ThinClientView() {
            public void handleEvent(BeanEvent e) {
                ids.addElement(String.valueOf(e.id));
            }
        });
        field.setText("secret");
        // Dispatching the event directly runs the bean's text listener on this thread, so the id
        // is recorded before the next line.
        field.dispatchEvent(new TextEvent(field, TextEvent.TEXT_VALUE_CHANGED));
        // what the field's key listener hears on Enter
        bean.keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        // Expects one event per action: id 100 for the text change and then 102 for Enter.
        assertEquals("[100, 102]", ids.toString());
    }
}
