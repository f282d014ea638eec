/*
 * Turns a GSS channel binding into the byte layout used for Kerberos tokens, and checks a received
 * checksum against it. The constructor converts the addresses to HostAddress values and copies the
 * application data. encode() serialises them, computeDigest() hashes that result into a 16-byte
 * value, and verifyDigest() runs both lazily before comparing. encode() must run before
 * computeDigest(), and both results are cached in fields. matches() is the static entry point, and
 * a null token always passes there.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.HostAddress;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

class ChannelBindingToken extends ChannelBinding {

   /**
    * Cached output of encode(). It stays null until encode() runs, and computeDigest() throws
    * while it is null.
    */
   private byte[] encoded = null;
   /**
    * Cached 16-byte hash of encoded. It is reset to null if the hash has the wrong length.
    */
   private byte[] digest = null;
   HostAddress initiatorAddress = null;
   HostAddress acceptorAddress = null;
   byte[] applicationData = null;
   /**
    * Four zero bytes, written wherever a type, length or data block is absent. They are assigned
    * only at the end of the static initializer.
    */
   static final byte[] zeroAddress;
   private static Debug debug;
   /**
    * Eight texts filled by the static block, used by index in the debug and exception calls below.
    */
   private static final String[] messages;


   ChannelBindingToken(ChannelBinding binding) {
      // The superclass keeps the caller's original values, so the inherited getters still report
      // them.
      super(binding.getInitiatorAddress(), binding.getAcceptorAddress(), binding.getApplicationData());
      InetAddress initiator = binding.getInitiatorAddress();
      InetAddress acceptor = binding.getAcceptorAddress();
      byte[] data = binding.getApplicationData();
      if(initiator != null) {
         this.initiatorAddress = new HostAddress(initiator);
      }

      if(acceptor != null) {
         this.acceptorAddress = new HostAddress(acceptor);
      }

      if(data != null) {
         // A private copy means later changes to the caller's array cannot alter what encode()
         // produces.
         this.applicationData = new byte[data.length];
         System.arraycopy(data, 0, this.applicationData, 0, data.length);
      }

   }

   /**
    * Writes initiator type, length and address bytes, then the same for the acceptor, then the
    * application data length and bytes, and caches the result.
    */
   byte[] encode() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      if(this.initiatorAddress != null) {
         byte[] initiatorBytes = Krb5TokenBase.intToBytes(this.initiatorAddress.addrType);
         stream.write(initiatorBytes, 0, initiatorBytes.length);
         if(this.initiatorAddress.address != null) {
            initiatorBytes = Krb5TokenBase.intToBytes(this.initiatorAddress.address.length);
            stream.write(initiatorBytes, 0, initiatorBytes.length);
            stream.write(this.initiatorAddress.address, 0, this.initiatorAddress.address.length);
         } else {
            // An address with no bytes is written as its type, followed by one zero block in place
            // of the length.
            stream.write(zeroAddress, 0, zeroAddress.length);
         }
      } else {
         // With no initiator, two zero blocks take the place of both type and length.
         stream.write(zeroAddress, 0, zeroAddress.length);
         stream.write(zeroAddress, 0, zeroAddress.length);
      }

      byte[] bytes;
      if(this.acceptorAddress != null) {
         bytes = Krb5TokenBase.intToBytes(this.acceptorAddress.addrType);
         stream.write(bytes, 0, bytes.length);
         if(this.acceptorAddress.address != null) {
            bytes = Krb5TokenBase.intToBytes(this.acceptorAddress.address.length);
            stream.write(bytes, 0, bytes.length);
            stream.write(this.acceptorAddress.address, 0, this.acceptorAddress.address.length);
         } else {
            stream.write(zeroAddress, 0, zeroAddress.length);
         }
      } else {
         stream.write(zeroAddress, 0, zeroAddress.length);
         stream.write(zeroAddress, 0, zeroAddress.length);
      }

      if(this.applicationData != null) {
         bytes = Krb5TokenBase.intToBytes(this.applicationData.length);
         stream.write(bytes, 0, bytes.length);
         stream.write(this.applicationData, 0, this.applicationData.length);
      } else {
         // Missing application data is written as a single zero block with no following bytes.
         stream.write(zeroAddress, 0, zeroAddress.length);
      }

      this.encoded = stream.toByteArray();
      debug.out(Debug.OPTS_CAT_MARSHAL, messages[6]);
      debug.out(Debug.OPTS_CAT_MARSHAL, this.encoded);
      return this.encoded;
   }

   /**
    * Hashes the cached encoding and stores the digest. Throws a GSSException if encode() has not
    * run yet.
    */
   byte[] computeDigest() throws GSSException {
      try {
         if (this.encoded == null) {
            I18NException.throwGSSException(16, 0, messages[5]);
         }
      } catch (GSSException e) {
         throw e;
      }


      try {
         MessageDigest md = MessageDigest.getInstance(messages[3]);

         try {
            md.update(this.encoded);
            this.digest = md.digest();
            // Only a 16-byte result is accepted. Clearing digest first means verifyDigest
            // recomputes instead of reusing a bad value.
            if (this.digest.length != 16) {
               this.digest = null;
               I18NException.throwGSSException(11, 0, messages[4], new Integer[]{new Integer(md.getDigestLength()), new Integer(16)});
            }
         } catch (GSSException e) {
            throw e;
         }

         debug.out(Debug.OPTS_CAT_MARSHAL, messages[1]);
         debug.out(Debug.OPTS_CAT_MARSHAL, this.digest);
         return this.digest;
      } catch (GSSException e) {
         throw e;
      } catch (Exception e) {
         I18NException.throwGSSException(11, 0, messages[2], new String[]{e.toString()});
         return null;
      }
   }

   /**
    * Builds the all-zero 16-byte value, matching the length computeDigest() requires.
    */
   static byte[] zeroDigest() {
      byte[] bytes = new byte[16];

      for(int i = 0; i < bytes.length; ++i) {
         bytes[i] = 0;
      }

      debug.out(Debug.OPTS_CAT_MARSHAL, messages[7]);
      return bytes;
   }

   /**
    * Compares expected with this token's digest, encoding and hashing first if either is not yet
    * cached. A null expected value throws.
    */
   private boolean verifyDigest(byte[] expected) throws GSSException {
      try {
         if (expected == null) {
            I18NException.throwGSSException(11, 0, messages[0]);
         }
      } catch (GSSException e) {
         throw e;
      }


      if(this.encoded == null) {
         this.encode();
      }

      try {
         if(this.digest == null) {
            this.computeDigest();
         }
      } catch (GSSException e) {
         throw e;
      }

      // Arrays.equals returns false on any length or byte difference.
      return Arrays.equals(this.digest, expected);
   }

   /**
    * A null token counts as a match. Otherwise the result comes from the token's digest
    * comparison.
    */
   protected static boolean matches(ChannelBindingToken token, byte[] expected) throws GSSException {
      boolean result = true;
      if(token != null) {
         result = token.verifyDigest(expected);
      }

      return result;
   }

   @Override
   public boolean equals(Object obj) {
      try {
         if(obj != null && obj instanceof ChannelBinding) {
            // The cast assumes the object is a ChannelBindingToken. Any other ChannelBinding
            // throws here, and the catch turns that into false.
            ChannelBindingToken other = (ChannelBindingToken)obj;
            // Application data, then initiator, then acceptor must match. Two nulls count as
            // equal, and exactly one null does not.
            if(!Arrays.equals(this.applicationData, other.applicationData)) {
               return false;
            } else {
               boolean initiatorEqual;
               if(this.initiatorAddress == null && other.initiatorAddress == null) {
                  initiatorEqual = true;
               } else {
                  initiatorEqual = this.initiatorAddress != null && this.initiatorAddress.equals(other.initiatorAddress);
               }

               if(!initiatorEqual) {
                  return false;
               } else {
                  boolean acceptorEqual;
                  if(this.acceptorAddress == null && other.acceptorAddress == null) {
                     acceptorEqual = true;
                  } else {
                     acceptorEqual = this.acceptorAddress != null && this.acceptorAddress.equals(other.acceptorAddress);
                  }

                  return acceptorEqual;
               }
            }
         } else {
            // Objects that are not a ChannelBinding are left to the superclass comparison.
            return super.equals(obj);
         }
      } catch (Exception e) {
         return false;
      }
   }

   HostAddress initiatorHostAddress() {
      return this.initiatorAddress;
   }


   // Decodes the XOR-obfuscated message table, then sets up the remaining statics.
   static {
      // Each loop pass XORs the characters of s with a key picked by position mod 5, interns the
      // result and stores it in msgs[index]. For example, character 7 gives 7 % 5 = 2, so its key
      // is 48.
      String[] msgs = new String[8];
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
               decodingByte = 16;
               break;
            case 1:
               decodingByte = 10;
               break;
            case 2:
               decodingByte = 48;
               break;
            case 3:
               decodingByte = 99;
               break;
            default:
               decodingByte = 57;
            }

            cArray[idx] = (char)(cArray[idx] ^ decodingByte);
            ++idx;
         } while(idx < cArray.length);

         String result = (new String(cArray)).intern();
         // next chooses the following slot: the first pass (next = -1) hits default and fills
         // msgs[0], then cases 0 through 6 fill msgs[1] through msgs[7].
         switch(current) {
         case 0:
            msgs[index] = result;
            index = 2;
            s = "";
            next = 1;
            continue label39;
         case 1:
            msgs[index] = result;
            index = 3;
            s = "";
            next = 2;
            continue label39;
         case 2:
            msgs[index] = result;
            index = 4;
            s = "";
            next = 3;
            continue label39;
         case 3:
            msgs[index] = result;
            index = 5;
            s = "";
            next = 4;
            continue label39;
         case 4:
            msgs[index] = result;
            index = 6;
            s = "";
            next = 5;
            continue label39;
         case 5:
            msgs[index] = result;
            index = 7;
            s = "";
            next = 6;
            continue label39;
         case 6:
            // The table is published here, and zeroAddress and debug are assigned only after all
            // eight entries are stored.
            msgs[index] = result;
            messages = msgs;
            zeroAddress = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0};
            debug = new Debug();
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
