/*
 * Builds an About box with a centre panel that holds one label per line and a south panel that
 * holds a single button. Both that button and the window's close box dispose the dialog. The label
 * texts are added only when setApplet is called, so a dialog shown before that has an empty
 * centre. Each line joins a prefix taken from the AboutInfo with a system property or a value the
 * applet reports.
 */
package com.ibm.cbt_bidt_3_5_5.widgets;

import com.ibm.cbt_bidt_3_5_5.thinclient.AboutInfo;
import com.ibm.cbt_bidt_3_5_5.thinclient.CbtApplet;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Shows what the applet runs on: its own version, Java, the browser and the operating system.
 */
public class AboutDialog extends Dialog implements ActionListener {

    /**
     * Holds the prefix texts of the four lines. setApplet reads it, so it must be non-null by
     * then.
     */
    private AboutInfo info;

    /**
     * A GridLayout with zero rows and one column stacks any number of labels vertically.
     */
    private Panel lines = new Panel(new GridLayout(0, 1));

    public AboutDialog(Frame owner, String title, boolean modal, AboutInfo info, String okText) {
        // The Dialog super constructor needs an owner frame, so a null owner is replaced by a new
        // Frame that is never shown.
        super(owner == null ? new Frame() : owner, title, modal);
        this.info = info;
        setLayout(new BorderLayout());
        add(lines, BorderLayout.CENTER);
        Panel south = new Panel();
        Button ok = new Button(okText);
        ok.addActionListener(this);
        south.add(ok);
        add(south, BorderLayout.SOUTH);
        // Closing the window disposes the dialog, just as the button does.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
    }

    /**
     * Fills the lines from the applet.
     */
    public void setApplet(CbtApplet applet) {
        // Each call appends four more labels, because nothing here clears the panel. Nothing here
        // calls pack, so sizing the dialog is left to the caller.
        lines.add(new Label(info.cbtText + " " + info.appletInfo));
        lines.add(new Label(info.javaText + " " + System.getProperty("java.version")));
        // The applet must be non-null, since it supplies the browser name and version.
        lines.add(new Label(info.browserText + " " + applet.getBrowserName() + " " + applet.getBrowserVersion()));
        lines.add(new Label(info.osText + " " + System.getProperty("os.name") + " " + System.getProperty("os.version")));
    }

    public void actionPerformed(ActionEvent e) {
        dispose();
    }
}
