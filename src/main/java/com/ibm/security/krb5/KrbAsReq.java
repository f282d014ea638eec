/*
 * Builds a Kerberos AS request entirely in the constructor. It rejects certain KDC option bits,
 * drops the from and rtime values unless their option bits are set, and adds encrypted-timestamp
 * preauthentication when a key is given. It then fills in defaults for the addresses, the service
 * name and the till time before wrapping a KDCReqBody in an ASReq. encode and getAsReq expose the
 * result.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.NonceGenerator;

import java.io.IOException;

/**
 * This class encapsulates a KDC_REQ_BODY. It will become the request
 * object for Kerberos TGT requests.
 * 
 */
public class KrbAsReq {
    private ASReq asReq;

    /**
     * Message texts used by index: 9 and 10 in the debug label, 4 with 7, 2, 0, 5 and 6 for the
     * rejected option bits, 3 and 8 as progress messages, and 1 as the realm error.
     */
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode("")
    };

    /**
     * The label is built once when the class is initialized and contains the name of the thread
     * that triggered that initialization.
     */
    static Krb5Debug debug = 
        new Krb5Debug(STRINGS[10] + Thread.currentThread().getName() + STRINGS[9]);

    // Reveals a string that is stored in masked form.
    private static String decode(String masked) {
        // Each char is XORed with a key picked by its position mod 5, cycling 90, 77, 11, 99, 31.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 90;
                break;
            case 1:
                key = 77;
                break;
            case 2:
                key = 11;
                break;
            case 3:
                key = 99;
                break;
            default:
                key = 31;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Constructs an KRB_AS_REQ.
     */
    public KrbAsReq(
            EncryptionKey key,
            KDCOptions reqoptions,
            PrincipalName cName,
            PrincipalName sName,
            KerberosTime from,
            KerberosTime till,
            KerberosTime rtime,
            int[] eTypes,
            HostAddresses addresses)
        throws KrbException, IOException {

        KDCOptions options;

        if (reqoptions == null) {
            options = new KDCOptions();
        } else {
            options = reqoptions;
        }

        // reject requests that carry any of these option bits
        if ((options.get(2)) ||
            (options.get(4)) ||
            (options.get(28)) ||
            (options.get(30)) ||
            (options.get(31))) {

            // The debug line names every forbidden bit that is set, then the request fails with
            // KrbException code 101.
            debug.out(Krb5Debug.AS, STRINGS[4]
                    + (options.get(2) ? STRINGS[7] : "")
                    + (options.get(4) ? STRINGS[2] : "")
                    + (options.get(28) ? STRINGS[0] : "")
                    + (options.get(30) ? STRINGS[5] : "")
                    + (options.get(31) ? STRINGS[6] : ""));
            throw new KrbException(101); 
        }

        // from is kept only when bit 6 is set, and rtime only when bit 8 is set; otherwise they
        // are nulled and left out of the body.
        if (!options.get(6)) {
            from = null;
        }

        if (!options.get(8)) {
            rtime = null;
        }

        PAData[] pa = null;
        // The current-time PAEncTSEnc is encoded, encrypted under the key with usage number 1, and
        // sent as a single PAData of type 2. Without a key, pa stays null and the request carries
        // no preauthentication.
        if (key != null) {
            debug.out(Krb5Debug.AS, STRINGS[3]);
            PAEncTSEnc timeStamp = new PAEncTSEnc();

            byte[] temp = timeStamp.asn1Encode();
            EncryptedData encPA = new EncryptedData(key, temp, 1);
            pa = new PAData[1];
            pa[0] = new PAData(2, encPA.asn1Encode());
        }

        // A client principal with no realm is rejected with RealmException code 601.
        if (cName.getRealm() == null) {
            throw new RealmException(601, STRINGS[1]);
        }

        debug.out(Krb5Debug.AS, STRINGS[8]);

        // Local addresses are used only when the caller gave none and the configuration enables
        // addresses; otherwise addresses stays null.
        if ((addresses == null) &&
            ((Config.getInstance()).useAddresses())) {
            addresses = HostAddresses.getLocalAddresses();
        }

        // By default the request targets the ticket-granting service of the client's own realm,
        // which is passed as both arguments.
        if (sName == null) {
            String realm = cName.getRealmAsString();
            sName = PrincipalName.tgsService(realm, realm);
        }

        if (till == null) {
            // A missing end time becomes a KerberosTime of 0 milliseconds.
            till = new KerberosTime(0L);
        }

        // Every request gets a fresh nonce from NonceGenerator; the last two body arguments are
        // always null.
        KDCReqBody asReqBody = new KDCReqBody(options,
                                              cName,
                                              sName,
                                              from,
                                              till,
                                              rtime,
                                              NonceGenerator.generate(),
                                              eTypes,
                                              addresses,
                                              null,
                                              null);

        asReq = new ASReq(pa, asReqBody);
    }

    byte[] encode() throws IOException, Asn1Exception {
        // This delegates to the ASReq built by the constructor.
        return asReq.asn1Encode();
    }

    ASReq getAsReq() {
        return asReq;
    }
}
