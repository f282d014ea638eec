/*
 * A modal password prompt with an optional extra label, the prompt label, a masked text field and
 * OK and Cancel buttons. The field and both buttons report to the one actionPerformed. That method
 * copies the field into the public input only when the event comes from OK or from Enter in the
 * field, and then it disposes the dialog. Cancel and the close box only dispose it. The
 * constructor leaves the title empty and does not pack, so configure must be called before the
 * dialog is shown.
 */
package com.ibm.cbt_bidt_3_5_5.widgets;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Asks for a password. input holds what was typed after OK or Enter, and stays null after
 * Cancel.
 */
public class PasswordDialog extends Dialog implements ActionListener {

    /**
     * The caller reads this after the modal setVisible returns. Null means the dialog was
     * cancelled or closed. It is an empty string when OK is pressed with nothing typed.
     */
    public String input;

    private TextField field = new TextField(20);

    /**
     * This is kept as a field so that actionPerformed can tell OK apart from Cancel by the event
     * source.
     */
    private Button ok;

    public PasswordDialog(Frame owner, String prompt, String initialValue, String okText, String cancelText) {
        super(owner == null ? new Frame() : owner, "", true);
        setLayout(new BorderLayout());
        Panel center = new Panel(new GridLayout(0, 1));
        // initialValue is shown as a label above the prompt; it is not put into the field.
        if (initialValue != null) {
            center.add(new Label(initialValue));
        }
        center.add(new Label(prompt));
        field.setEchoChar('*');
        // A TextField fires an ActionEvent on Enter, so Enter takes the same path as OK.
        field.addActionListener(this);
        center.add(field);
        add(center, BorderLayout.CENTER);
        Panel south = new Panel();
        ok = new Button(okText);
        ok.addActionListener(this);
        south.add(ok);
        Button cancel = new Button(cancelText);
        cancel.addActionListener(this);
        south.add(cancel);
        add(south, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
    }

    /**
     * Takes the title from the text "&lt;name&gt;.txt.password.dialog.title", else the name itself.
     */
    public void configure(Configuration config, ResourceBundle resources, String name) {
        String title = name;
        try {
            // For example, the name "login" looks up the key "login.txt.password.dialog.title".
            title = resources.getString(name + ".txt.password.dialog.title");
        } catch (MissingResourceException e) {
            // the name is the title
        }
        setTitle(title);
        // pack runs after the title is set, so the final size accounts for the title.
        pack();
    }

    public void actionPerformed(ActionEvent e) {
        // Cancel is the only other source, so it leaves input unchanged, which is null for a new
        // dialog.
        if (e.getSource() == ok || e.getSource() == field) {
            input = field.getText();
        }
        dispose();
    }
}
