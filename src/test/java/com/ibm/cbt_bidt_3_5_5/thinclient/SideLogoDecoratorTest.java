/*
 * Drives a launched logon page through clicks on its side logo. The test checks that one click
 * opens exactly one About dialog and disables the page's second action button while the dialog
 * shows, and that a further click adds no second dialog. Once the dialog is disposed the button is
 * enabled again. Clicks go through Pages.post, so the test resumes when the event thread has
 * handled the click or sits in the modal dialog it opened.
 */
package com.ibm.cbt_bidt_3_5_5.thinclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Label;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.cbt_bidt_3_5_5.widgets.AboutDialog;
import com.ibm.cbt_bidt_3_5_5.widgets.ActionButton;
import com.ibm.cbt_bidt_3_5_5.widgets.LogoImage;

class SideLogoDecoratorTest {

    @TempDir
    File dir;

    @Test
    void clickOnTheSideLogoOpensTheAboutDialogOnce() throws Exception {
        Applet applet = Pages.launch(dir, "com.ibm.cbt_bidt_3_5_5.thinclient.LogonApplet",
                                     new String[] {"tokenref", Pages.sampleKeys(dir).getPath()});
        LogoImage logo = (LogoImage) Pages.find(applet, LogoImage.class, 0);
        assertTrue(logo.getParent() instanceof CbtView);
        ActionButton ok = (ActionButton) Pages.find(applet, ActionButton.class, 1);

        // post is used rather than a direct dispatch, because showing a modal dialog blocks the
        // thread that dispatched the click.
        Pages.post(click(logo));
        Vector open = Pages.windows(AboutDialog.class);
        assertEquals(1, open.size());
        AboutDialog about = (AboutDialog) open.elementAt(0);
        assertEquals("About", about.getTitle());
        assertEquals("OK", ((Button) Pages.find(about, Button.class, 0)).getLabel());
        assertTrue(((Label) Pages.find(about, Label.class, 0)).getText().startsWith("Thin client: LogonApplet"));
        // The browser line comes from the default user agent the page reports when no
        // window.navigator.userAgent System property is set.
        assertEquals("Browser: Firefox 115.0", ((Label) Pages.find(about, Label.class, 2)).getText());
        assertFalse(ok.isEnabled());

        // the logo ignores clicks while the dialog is open
        Pages.post(click(logo));
        assertEquals(1, Pages.windows(AboutDialog.class).size());
        about.dispose();
        // settle waits for the events queued so far, so the state changes that follow the dialog's
        // closing are in place before the check.
        Pages.settle();
        assertTrue(ok.isEnabled());
        Pages.close(applet);
    }

    private static MouseEvent click(LogoImage logo) {
        // A single left-button click at (2, 2) in the logo's own coordinates, with the logo as
        // source, so Pages.post dispatches it to the logo.
        return new MouseEvent(logo, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                              InputEvent.BUTTON1_MASK, 2, 2, 1, false, MouseEvent.BUTTON1);
    }
}
