/*
 * Covers settings the applet views read: the exception logger a failed logon reaches, a popup
 * message displayer with a type filter, view settings read without the bundled message list, and
 * an unknown audit dispatcher or missing logo. Page is a LogonApplet2 subclass with empty
 * callbacks. With it, page can assemble a full logon page from class names plus two extra name and
 * value pairs. Tests that check console output swap System.err for a buffer and restore it in
 * finally.
 */
package com.ibm.cbt_bidt_3_5_5.thinclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.cbt_bidt_3_5_5.widgets.ActionButton;
import com.ibm.cbt_bidt_3_5_5.widgets.LogoImage;
import com.ibm.cbt_bidt_3_5_5.widgets.MessageDialog;

class CbtViewTest {

    @TempDir
    File dir;

    /**
     * The logon applet; its page may also give the settings (N) these tests change.
     */
    public static class Page extends LogonApplet2 {
        /**
         * N is the key prefix, the nested class's binary simple name, under which this page's own
         * class settings are given.
         */
        static final String N = "CbtViewTest$Page";

        /**
         * Returns the page parameter names of this applet: the per-class keys under N and the
         * decorator, displayer, audit and scanner settings the tests set.
         */
        protected String[] getLocalAppletParams() {
            return new String[] {N + ".cbclass", N + ".viewclass", N + ".messagebuilder", N + ".decoratorclass",
                                 N + ".msg.displayer", "SideLogoDecorator.logoname",
                                 "MessagePopUpDisplayer.filter.msg.type", "LogonIndigoView.audit.dispatch.class",
                                 "LogonIndigoView.tokenscanner"};
        }

        /**
         * The callbacks do nothing, so only what the view and displayer do is observed.
         */
        public void onCancel() {
        }

        public void onResponse(int action, String data) {
        }

        public void submitLogon(String data) {
        }
    }

    /**
     * The page gets the JS callback, LogonIndigoView, SideLogoDecorator and the XML logon message
     * builder, plus two name and value pairs chosen by each test.
     */
    private Applet page(String name1, String value1, String name2, String value2) throws Exception {
        String t = "com.ibm.cbt_bidt_3_5_5.thinclient.";
        return Pages.launch(dir, t + Page.N, new String[] {"tokenref", Pages.sampleKeys(dir).getPath(),
                Page.N + ".cbclass", t + "callback.JSCallbackImpl", Page.N + ".viewclass", t + "LogonIndigoView",
                Page.N + ".decoratorclass", t + "SideLogoDecorator",
                Page.N + ".messagebuilder", "com.ibm.cbt_bidt_3_5_5.messages.xml.ClientLogonXMLMessage", name1, value1, name2, value2});
    }

    @Test
    void aWrongPasswordReachesTheConfiguredExceptionLogger() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Applet applet = Pages.launch(dir, "com.ibm.cbt_bidt_3_5_5.thinclient.LogonApplet",
                                     new String[] {"tokenref", Pages.sampleKeys(dir).getPath()});
        // stderr is swapped only after launch, so the buffer holds the output of the click alone.
        System.setErr(new PrintStream(out, true));
        try {
            ((TextField) Pages.find(applet, TextField.class, 0)).setText("wrong");
            Pages.click((ActionButton) Pages.find(applet, ActionButton.class, 1));
        } finally {
            System.setErr(err);
            Pages.close(applet);
        }
        // The expected text fixes the line breaks and the five-space indent before the nested
        // exception, so a change to the logger's layout fails here.
        assertTrue(out.toString().contains("CbtException with errorcode = 2008 occured\nNested Exceptions:\n"
                + "     com.ibm.cbt_bidt_3_5_5.sslite.TokenOpenException: wrong password\n"));
    }

    @Test
    void popupModeShowsEachMessageInADialogUnlessItsTypeIsFiltered() throws Exception {
        Applet applet = page(Page.N + ".msg.displayer", "popup", "MessagePopUpDisplayer.filter.msg.type",
                             "INFORMATION");
        // OK is taken as a plain Button because the event below carries its label as the command.
        Button ok = (Button) Pages.find(applet, ActionButton.class, 1);
        Pages.choose((Choice) Pages.find(applet, Choice.class, 0), 0);
        // Title and text pairs: i = 0 reads the empty-password warning and i = 2 the
        // wrong-password error.
        String[] shown = {"Warning", "Type your password.", "Error", "The password is wrong."};
        for (int i = 0; i < 4; i += 2) {
            // no password, then a wrong one: "Logging on..." (INFORMATION) is not shown
            ((TextField) Pages.find(applet, TextField.class, 0)).setText(i == 0 ? "" : "wrong");
            // The event is posted rather than clicked, and exactly one dialog must then be open.
            Pages.post(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getLabel()));
            Vector open = Pages.windows(MessageDialog.class);
            assertEquals(1, open.size());
            MessageDialog dialog = (MessageDialog) open.elementAt(0);
            assertEquals(shown[i], dialog.getTitle());
            assertEquals(shown[i + 1], ((TextArea) Pages.find(dialog, TextArea.class, 0)).getText());
            assertEquals("OK", ((Button) Pages.find(dialog, Button.class, 0)).getLabel());
            // Each dialog is disposed and the event queue settled before the next round, so the
            // open-dialog count starts again from zero.
            dialog.dispose();
            Pages.settle();
        }
        Pages.close(applet);
    }

    @Test
    void withoutTheBundleListTheViewStillReadsItsSettings() throws Exception {
        Applet applet = Pages.launch(dir, SignJobTest.SIGN, new String[] {"viewtype", "keyinfo", "onetimecode.enable", "true"});
        // globalConfig is reached by reflection so that resource.bundledMessages can be removed
        // after launch.
        Field global = CbtApplet.class.getDeclaredField("globalConfig");
        global.setAccessible(true);
        ((Properties) global.get(applet)).remove("resource.bundledMessages");
        SignViewIndigoKeyInfo view = new SignViewIndigoKeyInfo();
        try {
            // attachApplet reads the altered config. The pages close in finally, even if the
            // attach throws.
            view.attachApplet((CbtApplet) applet);
        } finally {
            Pages.close(applet);
        }
        // messages is static on CbtView and stays null. onetimecode.enable is still read, and it
        // turns on the view's one-time code.
        assertNull(CbtView.messages);
        assertTrue(view.oneTimeCode);
    }

    @Test
    void unknownDispatcherIs8902AndAMissingLogoLeavesThePlainView() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        // applet starts as null so that it can be used after the try, whose finally only restores
        // stderr.
        Applet applet = null;
        try {
            applet = page("SideLogoDecorator.logoname", "missing.png",
                          "LogonIndigoView.audit.dispatch.class", "no.such.Dispatcher");
        } finally {
            System.setErr(err);
        }
        // The unknown dispatcher is reported as error 8902 on stderr, yet the page still loads.
        assertTrue(out.toString().contains("error 8902"));
        // The first component is the view itself, not a decorator around it, and no logo image
        // exists, so the missing logo leaves the undecorated view.
        assertTrue(applet.getComponent(0) instanceof LogonIndigoView);
        assertNull(Pages.find(applet, LogoImage.class, 0));
        Pages.close(applet);
    }
}
