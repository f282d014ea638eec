/*
 * Input-side wrap token that reads its payload from an InputStream instead of a byte array. The
 * constructor passes the header, message properties, sequence number, direction and key to
 * Krb5WrapToken and keeps the stream, throwing a GSSException if it is null. unwrap() checks the
 * inherited messages3 value, drains the stream into a buffer and hands that buffer to the
 * inherited unwrapData.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KrbWrapInputToken extends Krb5WrapToken {

   private InputStream stream;

   protected KrbWrapInputToken(int type, byte[] tokenHeader, InputStream stream, MessageProp prop, int seqNum, boolean isInitiator, EncryptionKey key) throws GSSException {
      super(type, tokenHeader, prop, seqNum, isInitiator, key);
      if(stream != null) {
         this.stream = stream;
      } else {
         I18NException.throwGSSException(11, 0, messages8[0]);
      }

   }

   @Override
   Krb5TokenBase unwrap() throws GSSException {
      // Unwrapping goes ahead only when messages3 is 2. Any other value throws a GSSException that
      // reports the actual value.
      if (messages3 != 2) {
         I18NException.throwGSSException(11, 0, messages8[2], new Integer[]{new Integer(messages3)});
      }

      byte[] data = null;

      try {
         // The buffer is sized from available(), and readFully then fills exactly that many bytes.
         // An IOException is rethrown as a GSSException.
         data = new byte[this.stream.available()];
         new DataInputStream(this.stream).readFully(data);
      } catch (IOException e) {
         I18NException.throwGSSException(11, 0, messages8[1]);
      }

      return this.unwrapData(data);
   }

   private static final String[] messages8;


   // Decodes the XOR-obfuscated message table.
   static {
      // Uses the same loop as the other tables, with keys 36, 84, 66, 56 and 70. The default case
      // fills msgs[0], case 0 fills msgs[1], and case 1 fills msgs[2] and then publishes the table
      // as messages8.
      String[] msgs = new String[3];
      int index = 0;
      String s = "";
      int next = -1;

      label39:
      while(true) {
         int current = next;
         char[] cArray = s.toCharArray();
         int idx = 0;

         do {
            int decodingByte;
            switch(idx % 5) {
            case 0:
               decodingByte = 36;
               break;
            case 1:
               decodingByte = 84;
               break;
            case 2:
               decodingByte = 66;
               break;
            case 3:
               decodingByte = 56;
               break;
            default:
               decodingByte = 70;
            }

            cArray[idx] = (char)(cArray[idx] ^ decodingByte);
            ++idx;
         } while(idx < cArray.length);

         String result = (new String(cArray)).intern();
         switch(current) {
         case 0:
            msgs[index] = result;
            index = 2;
            s = "";
            next = 1;
            continue label39;
         case 1:
            msgs[index] = result;
            messages8 = msgs;
            break label39;
         default:
            msgs[index] = result;
            index = 1;
            s = "";
            next = 0;
            continue label39;
         }
      }

   }
}
