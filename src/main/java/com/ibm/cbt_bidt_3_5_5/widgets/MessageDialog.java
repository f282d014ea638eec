/*
 * Builds a modal message box with a read-only text area in the centre, an optional icon on the
 * west side and an OK button at the bottom. OK and the close box both dispose the dialog. The icon
 * is looked up through the class loader. The constructor ends with pack, so the dialog is already
 * sized when the caller shows it.
 */
package com.ibm.cbt_bidt_3_5_5.widgets;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

/**
 * A modal box with a message and an OK button. The icon "&lt;type&gt;.gif" (in lower case) is
 * shown from the resource location when it is there.
 */
public class MessageDialog extends Dialog implements ActionListener {

    public MessageDialog(Frame owner, String title, String type, String message, String okText,
                         String resourceLocation, Configuration config) {
        // The dialog is always modal, so the caller's setVisible(true) blocks until the dialog is
        // disposed.
        super(owner, title, true);
        setLayout(new BorderLayout());
        // The area is 4 rows by 40 columns with no scroll bars, so a longer message is clipped
        // rather than scrolled.
        TextArea text = new TextArea(message, 4, 40, TextArea.SCROLLBARS_NONE);
        text.setEditable(false);
        add(text, BorderLayout.CENTER);
        if (resourceLocation != null && type != null) {
            // The dotted location becomes a resource path. For example, location "a.b.icons" with
            // type "Error" gives "a/b/icons/error.gif".
            URL icon = getClass().getClassLoader().getResource(
                    resourceLocation.replace('.', '/') + "/" + type.toLowerCase() + ".gif");
            // A missing resource gives null, and then the dialog simply has no west part.
            if (icon != null) {
                Image img = Toolkit.getDefaultToolkit().getImage(icon);
                add(new LogoImage(img), BorderLayout.WEST);
            }
        }
        Panel south = new Panel();
        Button ok = new Button(okText);
        ok.addActionListener(this);
        south.add(ok);
        add(south, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
        pack();
    }

    public void actionPerformed(ActionEvent e) {
        dispose();
    }
}
