/*
 * Captures what ExceptionEventLogger prints to System.err for an ErrorMessage and checks the
 * format. A CbtException with a cause prints a separator, its code and each nested exception
 * indented. A stack trace follows only for a cause that is not a CbtException. A CbtException
 * without a cause, or a source that is not an exception, prints nothing.
 */
package com.ibm.cbt_bidt_3_5_5.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.ibm.cbt_bidt_3_5_5.slight.CbtException;

class ExceptionEventLoggerTest {

    // What the logger prints for the message source.
    private static String log(Object source) {
        // System.err is swapped for a buffer and restored in finally, so a throwing onEvent cannot
        // leave the stream redirected.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            // The ErrorMessage is built with a null second argument; only the source is under test
            // here.
            new ExceptionEventLogger().onEvent(new ErrorMessage(source, null));
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    @Test
    void printsTheWholeChainAndTheStackOfANonCbtCauseOnly() {
        String s = log(new CbtException(6012, new CbtException(6014, new IOException("bad mac"))));
        assertTrue(s.startsWith("-------\nCbtException with errorcode = 6012 occured\nNested Exceptions:\n"
                + "     com.ibm.cbt_bidt_3_5_5.slight.CbtException: error 6014: java.io.IOException: bad mac\n"
                + "     java.io.IOException: bad mac\njava.io.IOException: bad mac\n\tat "));

        // Both levels are CbtExceptions, so the output ends right after the nested line, with no
        // stack trace.
        s = log(new CbtException(2004, new CbtException(2008)));
        assertTrue(s.endsWith("Nested Exceptions:\n     com.ibm.cbt_bidt_3_5_5.slight.CbtException: error 2008\n"));

        assertEquals("", log(new CbtException(2008)));
        assertEquals("", log("LogonIndigoView"));
    }
}
