/*
 * Holds the SPNEGO target negotiation token's four optional parts: the negotiation result, the
 * selected mechanism, the response token and the mechListMIC. A token is built either from given
 * values, where the arrays are cloned, or by parsing a DER SEQUENCE, where each element's context
 * tag picks the field it fills. encode writes the non-null fields back as explicit context-tagged
 * elements in tag order 0 to 3. When GSSUtil.useMSInterop() is true, a received mechListMIC is
 * dropped, and on output the response token is also sent as the MIC if no MIC is set.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/*
 * This class corresponds to: 
 *         NegTokenTarg ::= SEQUENCE {
 *             negResult      [0] ENUMERATED {
 *                                   accept_completed (0),
 *                                   accept_incompleted (1),
 *                                   reject (2)
 *                             } OPTIONAL,
 *             supportedMech  [1] MechType OPTIONAL,
 *             responseToken  [2] OCTET STRING OPTIONAL,
 *             mechListMIC    [3] OCTET STRING OPTIONAL
 *      }
 */
class TargNegToken {

    /**
     * A null field means that optional element is absent; encode and toString skip null fields.
     */
    private Integer negResult;
    private Oid mechanism;
    private byte[] responseToken;
    private byte[] mechListMIC;

    // different negResult values
    public static final int ACCEPT_COMPLETED = 0;
    public static final int ACCEPT_INCOMPLETE = 1;
    public static final int REJECT = 2;

    /**
     * Message texts used by index: 0 and 2 in debug output, 1 as the unknown-tag exception
     * message, and 3 to 8 as the pieces toString joins together.
     */
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""),
        decode(""), decode(""), decode("")
    };

    private static Debug debug = new Debug();
    /**
     * Read once per instance when it is created, so later changes to the debug setting do not
     * reach tokens that already exist.
     */
    private boolean debugOn = debug.on(Debug.OPTS_CAT_CONTEXT);

    /**
     * Shared by all instances through toHex to format byte arrays for debug output and toString.
     */
    private static HexDumpEncoder hexEncoder = new HexDumpEncoder();

    /**
     * The arrays are cloned so that later changes to the caller's arrays do not alter the token;
     * negResult and mechanism are kept as given.
     */
    public TargNegToken(Integer negResult, Oid mechanism,
            byte[] responseToken, byte[] mechListMIC) {
        this.negResult      = negResult;
        this.mechanism     = mechanism;
        if (responseToken != null)
            this.responseToken = (byte[])responseToken.clone();
        if (mechListMIC != null)
            this.mechListMIC    = (byte[]) mechListMIC.clone();            
    }

    /**
     * Fields whose tags do not appear in the input stay null.
     */
    public TargNegToken(DerInputStream negTargToken)
            throws IOException, GSSException {
        decode(negTargToken);
    }

    // Reveals a string that is stored in masked form.
    private static String decode(String masked) {
        // XORs each char with a key chosen by its position mod 5, cycling 60, 87, 48, 26, 82; for
        // example, the char at index 7 has 7 % 5 = 2 and is XORed with 48.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 60;
                break;
            case 1:
                key = 87;
                break;
            case 2:
                key = 48;
                break;
            case 3:
                key = 26;
                break;
            default:
                key = 82;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private void decode(DerInputStream negTargToken)
            throws IOException, GSSException {

        DerValue[] values = negTargToken.getSequence(3);
        if (values.length > 0) {
            for (int i = 0; i < values.length; i++) { // find the right tag
                // The low five bits give the context tag number without the class and constructed
                // bits; for example, 0xA1 & 0x1F = 1 selects the mechanism case.
                byte tag = (byte)(values[i].getTag() & 0x1F);
                /*
                 * Decode values[i] according to its tag.
                 */
                try {
                    switch (tag) {
                    case 0x00 :
                        // getData() gives the content inside the explicit tag, here an ENUMERATED
                        // value held as an Integer. A repeated tag overwrites the earlier value.
                        negResult = new Integer(
                                values[i].getData().getEnumerated().intValue());
                        break;

                    case 0x01 :
                        // The Oid is rebuilt from the dotted string form of the decoded
                        // ObjectIdentifier.
                        mechanism = new Oid(values[i].getData().getOID().toString());
                        break;

                    case 0x02 :
                        responseToken = values[i].getData().getOctetString();
                        break;

                    case 0x03 :
                        /*
                         * Ignore the mechListMIC for MS Interop
                         */
                        if (GSSUtil.useMSInterop()) {
                            // Under MS interop, mechListMIC stays null even when tag 3 is present.
                            break;
                        }

                        mechListMIC = values[i].getData().getOctetString();
                        if (debugOn) {
                            debug.out(Debug.OPTS_CAT_CONTEXT, STRINGS[2]
                                    + toHex(mechListMIC));
                        }
                        break;

                    default :
                        // Any tag number above 3 stops parsing with an IOException.
                        throw new IOException(STRINGS[1]);
                    }
                } catch (IOException e) {
                    throw e;
                }
            }
        }
    }

    /**
     * Each present field is DER-encoded, then wrapped in a constructed context tag matching its
     * decode case, and the list is emitted as one SEQUENCE. When all fields are null, this
     * produces an empty SEQUENCE.
     */
    public byte[] encode() throws IOException {

        ArrayList v = new ArrayList();

        if (negResult != null) {
            DerOutputStream o = new DerOutputStream();
            // The Integer passes through its decimal string to become the BigInteger that
            // putEnumerated expects.
            o.putEnumerated(new BigInteger(negResult.toString()));
            v.add(new DerValue(DerValue.createTag(
                    DerValue.TAG_CONTEXT, true, (byte)0x00), o.toByteArray()));
        }
        if (mechanism != null) {
            DerOutputStream o = new DerOutputStream();
            o.putOID(new ObjectIdentifier(mechanism.toString()));
            v.add(new DerValue(DerValue.createTag(
                    DerValue.TAG_CONTEXT, true, (byte)0x01), o.toByteArray()));
        }
        if (responseToken != null) {
            DerOutputStream o = new DerOutputStream();
            o.putOctetString(responseToken);
            v.add(new DerValue(DerValue.createTag(
                    DerValue.TAG_CONTEXT, true, (byte)0x02), o.toByteArray()));
        }

        /*
         * Include mechListMIC only if it is available.
         */
        if (mechListMIC != null) {
            DerOutputStream o = new DerOutputStream();
            o.putOctetString(mechListMIC);
            v.add(new DerValue(DerValue.createTag(
                    DerValue.TAG_CONTEXT, true, (byte)0x03), o.toByteArray()));
        } else {
            /*
             * Use the responseToken as the mechListMIC for MS Interop
             */
            if (GSSUtil.useMSInterop()) {
                // Tag 3 carries a second copy of the response token here; when both the MIC and
                // the response token are null, no tag 3 is written.
                if (responseToken != null) {
                    if (debugOn) {
                        debug.out(Debug.OPTS_CAT_CONTEXT, STRINGS[0]);
                    }

                    DerOutputStream o = new DerOutputStream();
                    o.putOctetString(responseToken);
                    v.add(new DerValue(DerValue.createTag(
                        DerValue.TAG_CONTEXT, true, (byte)0x03), o.toByteArray()));
                }
            }
        }
            
        // The elements keep the order they were added in, which is tags 0, 1, 2 and 3.
        DerValue[] value = new DerValue[v.size()];
        v.toArray(value);

        DerOutputStream temp = new DerOutputStream();
        temp.putSequence(value);

        return temp.toByteArray();
    }

    public Integer getNegResult() {
        return negResult;
    }

    public Oid getMechanism() {
        return mechanism;
    }

    /**
     * The stored array itself is returned, so changes made by the caller reach this token.
     */
    public byte[] getResponseToken() {
        return responseToken;
    }

    public byte[] getMechListMIC() {
        return mechListMIC;
    }

    @Override
    public String toString() {
        // The output begins with STRINGS[4] and ends with STRINGS[3]; each non-null field adds its
        // label, and byte arrays are shown as hex dumps.
        StringBuffer retStr = new StringBuffer();
        retStr.append(STRINGS[4]);
        if (negResult != null) {
            retStr.append(STRINGS[8] +
                negResult.toString());
        }
        if (mechanism != null) {
            retStr.append(STRINGS[5] +
                mechanism.toString());
        }
        if (responseToken != null) {
            retStr.append(STRINGS[7] +
                toHex(responseToken));
        }
        if (mechListMIC != null) {
            retStr.append(STRINGS[6] +
                toHex(mechListMIC));
        }
        retStr.append(STRINGS[3]);
        return retStr.toString();
    }

    private String toHex(byte[] data) {
        return hexEncoder.encode(data).toString();
    }
}
