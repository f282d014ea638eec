package com.ibm.cbt_bidt_3_5_5.bean;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.widgets.ActionButton;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;

/**
 * Creates the AWT components of the views with the colours and fonts of the configuration:
 * "color"/"panelcolor" (text and background), "fieldcolor", "messagecolor", "usercolor",
 * "buttoncolor" and "font", "fieldfont", "messagefont", "userfont", "buttonfont". Colours are
 * given as "#RRGGBB", fonts as "Name-STYLE-size".
 */
public class ComponentFactory {

    public Color foreground;

    public Color background;

    private Configuration config;

    public ComponentFactory(Configuration config) {
        this.config = config;
        foreground = color("color", Color.black);
        background = color("panelcolor", Color.white);
    }

    private Color color(String key, Color dflt) {
        String v = config == null ? null : config.getConfigValue(key);
        try {
            return v == null ? dflt : Color.decode(v.startsWith("#") ? v : "#" + v);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private Component style(Component c, String colorKey, String fontKey) {
        c.setForeground(color(colorKey, foreground));
        String f = config == null ? null : config.getConfigValue(fontKey, config.getConfigValue("font"));
        if (f != null) {
            c.setFont(Font.decode(f));
        }
        return c;
    }

    public Insets getInsets() {
        return new Insets(2, 2, 2, 2);
    }

    public Label createLabel() {
        return (Label) style(new Label(), "usercolor", "userfont");
    }

    public Choice createChoice() {
        return (Choice) style(new Choice(), "fieldcolor", "fieldfont");
    }

    public ActionButton createButton() {
        return (ActionButton) style(new ActionButton(), "buttoncolor", "buttonfont");
    }

    public TextField createTextField() {
        return (TextField) style(new TextField(20), "fieldcolor", "fieldfont");
    }

    public TextArea createTextArea() {
        return (TextArea) style(new TextArea("", 4, 40, TextArea.SCROLLBARS_VERTICAL_ONLY), "fieldcolor", "fieldfont");
    }

    /**
     * A read-only area for the status messages.
     */
    public TextArea createMessageArea() {
        TextArea a = new TextArea("", 2, 40, TextArea.SCROLLBARS_NONE);
        a.setEditable(false);
        return (TextArea) style(a, "messagecolor", "messagefont");
    }

    public Panel createPanel() {
        Panel p = new Panel();
        p.setForeground(foreground);
        p.setBackground(background);
        return p;
    }

    /**
     * A component that shows an error text, for an applet that cannot start.
     */
    public static Component create(String text) {
        TextArea a = new TextArea(text, 3, 40, TextArea.SCROLLBARS_NONE);
        a.setEditable(false);
        return a;
    }

    /**
     * Returns the frame the component sits in, or null.
     */
    public static Frame findFrame(Component c) {
        while (c != null && !(c instanceof Frame)) {
            c = c.getParent();
        }
        return (Frame) c;
    }
}
