package com.ibm.cbt_bidt_3_5_5.beans;

import com.ibm.cbt_bidt_3_5_5.bean.BeanEvent;
import com.ibm.cbt_bidt_3_5_5.bean.BaseBean;
import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.thinclient.Copyright_IBM;

import java.awt.Label;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.ResourceBundle;

/**
 *
 * This class describes the "bean" for password entry.  It fires a BeanEvent
 * on each change of the text and another one when ENTER is pressed, with getSource being it.
 */
public class CbtPasswordBean extends BaseBean implements KeyListener, TextListener, Copyright_IBM {

    private Label      label;
    private TextField  tf;
    /**
     * Starts true; Enter fires event 102 only while it is true.
     */
    private boolean       isValid = true;
    
    public CbtPasswordBean(Label label, TextField tf) {
        this.label = label;
        this.tf = tf;
    }
    
    /**
     * Initializes the bean, adding itself as KeyListener and TextListener to the text field.
     * <p>
     * Resource Properties:
     * passwordlabel
     * echochar
     */
    public void initialize(Configuration cfg, ResourceBundle resources, String beanName) {
        super.initialize(cfg, resources, beanName);
        
        tf.addKeyListener(this);
        tf.addTextListener(this);
        
        label.setText(getString("passwordlabel"));
        // Only the first character of the "echochar" resource is used, e.g. "*x" echoes '*'.
        tf.setEchoChar(getString("echochar").toCharArray()[0]);

    }
    
    public String getPassword() {
        return tf.getText();
    }

    public void keyPressed(KeyEvent ke) {
        if (ke.getSource() == tf) {
            if (ke.getKeyCode() == KeyEvent.VK_ENTER && isValid) {
                fireEvent(new BeanEvent(this, 102));
            }
        }
    }
    public void keyReleased(KeyEvent ke) {
    }
    public void keyTyped(KeyEvent ke) {
    }

    public void textValueChanged(TextEvent e) {
        // Fires on every text change so listeners can read the password again.
        String s = tf.getText();
        if (s != null && s.length() > 0) {
            isValid = true;
            fireEvent(new BeanEvent(this, 100));
        } else {
            isValid = false;
            fireEvent(new BeanEvent(this, 101));
        }
    }
}
