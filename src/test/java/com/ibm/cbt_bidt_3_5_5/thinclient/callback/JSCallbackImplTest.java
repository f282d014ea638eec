/*
 * Checks that JSCallbackImpl resolves a dotted name from window through System properties and
 * returns null, after printing a notice to standard output, when a member is missing. It also
 * returns null when the path steps into a plain value.
 */
package com.ibm.cbt_bidt_3_5_5.thinclient.callback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class JSCallbackImplTest {

    @Test
    void dottedNamesWalkThePageAndAMissingMemberIsNull() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setProperty("window.document.logonForm.user", "alice");
        // Standard output is captured so the printed notice can be read; the finally block
        // restores it and removes the property, so later tests see the page unchanged.
        System.setOut(new PrintStream(out, true));
        try {
            JSCallbackImpl page = new JSCallbackImpl();
            page.attach(null, null, "LogonApplet");
            assertEquals("alice", page.getJavaScriptProperty("document.logonForm.user"));
            assertNull(page.getJavaScriptProperty("document.logonForm.password"));
            assertTrue(out.toString().contains(
                    "JavaScript property not found: password of document.logonForm.password"));
            // a value is no object to walk into
            assertNull(page.getJavaScriptProperty("document.logonForm.user.length"));
        } finally {
            System.setOut(stdout);
            System.clearProperty("window.document.logonForm.user");
        }
    }
}
