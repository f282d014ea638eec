/*
 * Encrypts, decrypts and derives keys for the Des3EType Kerberos encryption type, pairing the
 * block cipher used by des3encrypt with a 20-byte MAC from hmacSha1. Both encrypt and decrypt turn
 * the 24-byte base key and a usage number into two keys through deriveKey: one for the cipher and
 * one for the MAC. deriveKey chains des3encrypt calls to produce 21 raw bytes and widens them to a
 * key with makeKey. A message is the encrypted buffer of confounder, plaintext and zero padding,
 * followed by the MAC of that buffer before encryption. decrypt stores its plaintext in an
 * instance field that decryptedData later returns, so decrypt must run first and one instance
 * holds only the latest result.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.EncodingSelector;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class encapsulates parameters used with DES3 algorithm.
 *  
 */
public final class Des3EType extends EncryptionType {
	
	public static final int KD_AS_REQ_PA_ENC_TS = 1;
	public static final int KD_KDC_REP_TICKET = 2;
	public static final int KD_AS_REP_ENCPART = 3;
	public static final int KD_TGS_REQ_AD_SESSKEY = 4;
	public static final int KD_TGS_REQ_AD_SUBKEY = 5;
	public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
	public static final int KD_TGS_REQ_AUTH = 7;
	public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
	public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
	public static final int KD_AP_REQ_AUTH_CKSUM = 10;
	public static final int KD_AP_REQ_AUTH = 11;
	public static final int KD_AP_REP_ENCPART = 12;
	public static final int KD_KRB_PRIV_ENCPART = 13;
	public static final int KD_KRB_CRED_ENCPART = 14;
	public static final int KD_KRB_SAFE_CKSUM = 15;
	public static final int KD_APP_DATA_ENCRYPT = 16;
	public static final int KD_APP_DATA_CKSUM = 17;
	public static final int KD_KRB_ERROR_CKSUM = 18;
	public static final int KD_AD_KDCISSUED_CKSUM = 19;
	public static final int KD_AD_MTE = 20;
	public static final int KD_AD_ITE = 21;
	public static final int KD_GSS_DES_WRAP = 22;
	public static final int KD_GSS_DES_MIC = 23;
	public static final int KD_GSS_DES_SEQ = 24;

	
    /**
     * KD_ENCRYPTION and KD_INTEGRITY become the fifth byte of the derivation constant in encrypt
     * and decrypt. They select the cipher key and the MAC key from the same base key and usage
     * number.
     */
    public static final byte KD_CHECKSUM = (byte) 0x99;
    public static final byte KD_ENCRYPTION = (byte) 0xAA;
    public static final byte KD_INTEGRITY = (byte) 0x55;
    public static final int KEY_SIZE = 24;
    /**
     * deriveKey produces this many raw bytes, and makeKey widens them to KEY_SIZE by inserting one
     * computed byte after each group of 7.
     */
    public static final int NFOLD_SIZE = 21;
    public static final int BLOCK_SIZE = 8;
    public static final int SHA1_DIGEST_SIZE = 20;
    private static final byte[] KERBEROS;
    private static final byte[] ZERO_IV;
    private static String DES3;

	static {
        KERBEROS = new byte[] { };
        ZERO_IV = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
        DES3 = decode("");
    }

    /**
     * Set only by a successful decrypt and kept until the next one, so the object carries state
     * between calls and should not be shared by callers that interleave decryptions.
     */
    private byte[] decrypted;
    
    public Des3EType() {
        decrypted = null;
    }

    @Override
    public int eType() {
        return 16;
    }

    @Override
    public final byte[] decryptedData(byte[] cipherData) {
        // The argument is ignored; the result is whatever the last successful decrypt stored, or
        // null if none has run.
        return decrypted;
    }

    @Override
    public int confounderSize() {
        // Matches the 8 random bytes that encrypt puts in front of the plaintext and that decrypt
        // strips again.
        return BLOCK_SIZE;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public byte[] calculateChecksum(byte data[], int offset) throws KrbCryptoException {
        return null;
    }

    @Override
    public int checksumSize() {
        return -1;
    }

    @Override
    public int checksumType() {
        return -1;
    }

    @Override
    public int keyType() {
        return 16;
    }

    @Override
    public int keySize() {
        return KEY_SIZE;
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException {
        // Only the overloads that take a usage number are supported, because both keys are derived
        // from it.
        I18NException.throwUnsupportedOperationException(strings[48]);
        return null;
    }

    @Override
    public final void decrypt(byte[] cipher, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[27]);
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[38]);
        return null;
    }

    @Override
    public final void decrypt(byte[] cipher, byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[28]);
    }

    @Override
    public final void decrypt(byte cipher[], byte key[], int usage) throws KrbApErrException, KrbCryptoException {
        // A null ivec makes the four-argument decrypt fall back to the all-zero IV.
        decrypt(cipher, key, null, usage);
    }

    @Override
    public final void decrypt(byte cipher[], byte key[], byte ivec[], int usage) throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO))
            new Krb5Debug(strings[15] + Thread.currentThread().getName() + strings[17]).out(Krb5Debug.CRYPTO, DES3 + strings[18] + usage);
        // These checks and the length test below run outside the try block, so their exceptions
        // reach the caller unwrapped rather than as KrbCryptoException.
        checkInputs(cipher, key, ivec, usage);
        if (cipher.length < SHA1_DIGEST_SIZE)
            I18NException.throwIllegalArgumentException(strings[21]);
        int cipherLength;
        if (ivec == null)
            ivec = ZERO_IV;
        byte ktmp[] = null;
        byte kI[] = null;
        try {
            byte usageKey[] = new byte[5];
            // The last SHA1_DIGEST_SIZE bytes are the MAC. For example, a 44-byte input yields 24
            // bytes of cipher text and a 20-byte checksum.
            cipherLength = (cipher.length - SHA1_DIGEST_SIZE);
            byte cipherIn[] = new byte[cipherLength];
            System.arraycopy(cipher, 0, cipherIn, 0, cipherLength);
            // Builds the 5-byte constant as usage in big-endian order plus a tag byte. Usage 3
            // gives 00 00 00 03 AA for the cipher key; the fifth byte is later overwritten with 55
            // for the MAC key.
            intToBytesMSBF(usage, usageKey);
            usageKey[4] = KD_ENCRYPTION;
            ktmp = deriveKey(key, usageKey);
            // Mode 2 is Cipher.DECRYPT_MODE. tmp still holds the confounder and any zero padding
            // added by encrypt.
            byte tmp[] = des3encrypt(cipherIn, ivec, ktmp, 2);
            byte cksum[] = new byte[SHA1_DIGEST_SIZE];
            System.arraycopy(cipher, cipherLength, cksum, 0, SHA1_DIGEST_SIZE);
            usageKey[4] = KD_INTEGRITY;
            kI = deriveKey(key, usageKey);
            // The MAC is checked over the decrypted buffer, confounder and padding included,
            // because encrypt computed it over the same buffer before encrypting.
            byte newHash[] = hmacSha1(tmp, kI);
            if (!Arrays.equals(newHash, cksum)) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    Krb5Debug kdebug = new Krb5Debug(strings[16] + Thread.currentThread().getName() + strings[23]);
                    kdebug.out(Krb5Debug.CRYPTO, DES3 + strings[24]);
                    kdebug.out(Krb5Debug.CRYPTO, DES3 + strings[19] + new HexDumpEncoder().encodeBuffer(cksum));
                }
                // Error code 31 is raised both for a MAC mismatch and for a result shorter than
                // the confounder.
                throw new KrbApErrException(31);
            }
            if (tmp.length < BLOCK_SIZE)
                throw new KrbApErrException(31, strings[25], null);
            // Only the 8-byte confounder is removed; any zero padding added by encrypt stays on
            // the stored plaintext.
            byte oldData[] = new byte[tmp.length - BLOCK_SIZE];
            System.arraycopy(tmp, BLOCK_SIZE, oldData, 0, oldData.length);
            decrypted = oldData;
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug kdebug = new Krb5Debug(strings[22] + Thread.currentThread().getName() + strings[20]);
                kdebug.out(Krb5Debug.CRYPTO, DES3 + strings[26]);
                kdebug.out(Krb5Debug.CRYPTO, decrypted);
            }
        }
        catch (KrbCryptoException kce) {
            throw kce;
        }
        catch (KrbApErrException kae) {
            throw kae;
        }
        catch (Exception toe) {
            // Any other failure, such as a missing cipher or MAC provider, is wrapped so callers
            // see only the two declared exception types.
            throw new KrbCryptoException(toe.toString(), true);
        }
        finally {
            // Derived keys are zeroed on every exit path, including a failed MAC check; the base
            // key is left untouched.
            if (ktmp != null)
                Arrays.fill(ktmp, (byte) 0);
            if (kI != null)
                Arrays.fill(kI, (byte) 0);
        }
    }

    @Override
    public final byte[] encrypt(byte plain[], byte key[], int usage) throws KrbCryptoException {
        // A null ivec makes the four-argument encrypt fall back to the all-zero IV.
        return encrypt(plain, key, null, usage);
    }

    @Override
    public final byte[] encrypt(byte plain[], byte key[], byte ivec[], int usage) throws KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO))
            new Krb5Debug(strings[43] + Thread.currentThread().getName() + strings[41]).out(Krb5Debug.CRYPTO, DES3 + strings[42] + usage);
        checkInputs(plain, key, ivec, usage);
        if (ivec == null)
            ivec = ZERO_IV;
        byte ke[] = null;
        byte ki[] = null;
        try {
            byte usageKey[] = new byte[5];
            intToBytesMSBF(usage, usageKey);
            usageKey[4] = KD_ENCRYPTION;
            ke = deriveKey(key, usageKey);
            usageKey[4] = KD_INTEGRITY;
            ki = deriveKey(key, usageKey);
            // A fresh random confounder makes equal plaintexts encrypt differently under the same
            // key and IV.
            byte confounder[] = RandomSource.randomBytes(BLOCK_SIZE);
            int padLen = 0;
            // The plaintext is padded with zeros to a multiple of BLOCK_SIZE. For 13 bytes the
            // remainder is 5, so padLen is 3 and the buffer is 8 + 13 + 3 = 24 bytes; an exact
            // multiple gets no padding.
            int remainder = plain.length % BLOCK_SIZE;
            if (remainder != 0)
                padLen = BLOCK_SIZE - remainder;
            byte confounderAndPlain[] = new byte[confounder.length + plain.length + padLen];
            System.arraycopy(confounder, 0, confounderAndPlain, 0, confounder.length);
            System.arraycopy(plain, 0, confounderAndPlain, confounder.length, plain.length);
            if (padLen != 0)
                Arrays.fill(confounderAndPlain, confounder.length + plain.length, confounderAndPlain.length, (byte) 0);
            // Mode 1 is Cipher.ENCRYPT_MODE.
            byte cipherText[] = des3encrypt(confounderAndPlain, ivec, ke, 1);
            // The MAC covers the unencrypted buffer, which is what decrypt recomputes after
            // decrypting.
            byte hmac[] = hmacSha1(confounderAndPlain, ki);
            // Output layout is cipher text followed by the 20-byte MAC; decrypt splits it at
            // length minus SHA1_DIGEST_SIZE.
            byte cipherOut[] = new byte[cipherText.length + hmac.length];
            System.arraycopy(cipherText, 0, cipherOut, 0, cipherText.length);
            System.arraycopy(hmac, 0, cipherOut, cipherText.length, hmac.length);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug kdebug = new Krb5Debug(strings[40] + Thread.currentThread().getName() + strings[39]);
                kdebug.out(Krb5Debug.CRYPTO, DES3 + strings[44]);
                kdebug.out(Krb5Debug.CRYPTO, cipherOut);
            }
            byte output[] = cipherOut;
            return output;
        }
        catch (KrbCryptoException kce) {
            throw kce;
        }
        catch (Exception toe) {
            throw new KrbCryptoException(toe.toString(), true);
        } finally {
	        if (ke != null)
	            Arrays.fill(ke, (byte) 0);
	        
	        if (ki != null)
	            Arrays.fill(ki, (byte) 0);
		}
    }

    /**
     * Requires non-null input and key, a key of exactly KEY_SIZE bytes, and an ivec that is either
     * null or exactly BLOCK_SIZE bytes, calling throwIllegalArgumentException otherwise.
     */
    private void checkInputs(byte input[], byte key[], byte ivec[], int usage) {
        if (input == null)
            I18NException.throwIllegalArgumentException(strings[9]);
        if (key == null)
            I18NException.throwIllegalArgumentException(strings[8]);
        if (key.length != KEY_SIZE)
            I18NException.throwIllegalArgumentException(strings[6], new Integer[] { new Integer(KEY_SIZE), new Integer(key.length) });
        if (ivec != null && ivec.length != BLOCK_SIZE)
            I18NException.throwIllegalArgumentException(strings[7], new Integer[] { new Integer(BLOCK_SIZE), new Integer(ivec.length) });
    }

    /**
     * cipherMode is passed straight to Cipher.init, so it must be a Cipher mode constant such as 1
     * for encrypt or 2 for decrypt.
     */
    public static final byte[] des3encrypt(byte clear[], byte instanceIv[], byte key[], int cipherMode) throws KrbCryptoException {
        byte iv[] = instanceIv;
        try {
            Cipher cipher = Cipher.getInstance(strings[14]);
            SecretKeySpec skey = new SecretKeySpec(key, strings[11]);
            // A null IV means the all-zero IV, which deriveKey relies on by passing null.
            if (instanceIv == null) {
                iv = ZERO_IV;
            }
            cipher.init(cipherMode, skey, new IvParameterSpec(iv), new SecureRandom());
            byte ret[] = cipher.doFinal(clear);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug kdebug = new Krb5Debug(strings[13] + Thread.currentThread().getName() + strings[10]);
                kdebug.out(Krb5Debug.CRYPTO, DES3 + strings[12]);
                kdebug.out(Krb5Debug.CRYPTO, ret);
            }
            return ret;
        }
        catch (Exception e) {
            // Every failure from provider lookup, init or doFinal is wrapped in
            // KrbCryptoException.
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    static final byte[] hmacSha1(byte input[], byte key[]) throws KrbCryptoException {
        byte ret[] = null;
        try {
            Mac mac = Mac.getInstance(strings[1]);
            SecretKeySpec skey = new SecretKeySpec(key, strings[2]);
            mac.init(skey);
            mac.update(input);
            ret = mac.doFinal();
        }
        catch (Exception toe) {
            throw new KrbCryptoException(toe.toString(), true);
        }
        // A result of any length other than SHA1_DIGEST_SIZE is rejected, because decrypt splits
        // messages at exactly that many bytes.
        if (ret.length != SHA1_DIGEST_SIZE)
            throw new KrbCryptoException(strings[3], new Integer[] { new Integer(ret.length), new Integer(SHA1_DIGEST_SIZE) });
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug kdebug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[0]);
            kdebug.out(Krb5Debug.CRYPTO, DES3 + strings[5]);
            kdebug.out(Krb5Debug.CRYPTO, ret);
        }
        return ret;
    }

    /**
     * Writes only the first four bytes of buf in big-endian order, leaving buf[4] for the caller's
     * tag byte.
     */
    static final void intToBytesMSBF(int i, byte buf[]) {
        buf[0] = (byte) (i >>> 24);
        buf[1] = (byte) (i >>> 16);
        buf[2] = (byte) (i >>> 8);
        buf[3] = (byte) i;
    }

    /**
     * Big-endian 4-byte form; for example, 258 becomes 00 00 01 02.
     */
    private static final byte[] intToBytesMSBF(int i) {
        byte buf[] = new byte[4];
        buf[0] = (byte) (i >>> 24);
        buf[1] = (byte) (i >>> 16);
        buf[2] = (byte) (i >>> 8);
        buf[3] = (byte) i;
        return buf;
    }

    public static final byte[] stringToKey(String s) throws KrbCryptoException {
        if (s == null)
            I18NException.throwIllegalArgumentException(strings[31]);
        // The password is folded to 21 bytes, widened to a 24-byte key by makeKey, and then passed
        // once more through deriveKey with the KERBEROS constant.
        return deriveKey(makeKey((new NFold(s)).fold(NFOLD_SIZE)), KERBEROS);
    }

    public static final byte[] stringToKey(String s, String salt) throws KrbCryptoException {
        // The salt is appended directly to the password; a null salt means the password alone is
        // used.
        if (salt != null)
            return stringToKey(s + salt);
        else
            return stringToKey(s);
    }

    public static final byte[] deriveKey(byte kbase[], String string) throws KrbCryptoException {
        try {
            if (string == null)
                I18NException.throwIllegalArgumentException(strings[45]);
        }
        catch (Exception toe) {
            throw toe;
        }
        byte str[];
        try {
            // The character set is chosen between two configured names; if encoding fails, the
            // platform default encoding is used instead.
            if (EncodingSelector.useFirstEncoding())
                str = string.getBytes(strings[46]);
            else
                str = string.getBytes(strings[47]);
        }
        catch (Exception e) {
            str = string.getBytes();
        }
        return deriveKey(kbase, str);
    }

    public static final byte[] deriveKey(byte kbase[], int constant) throws KrbCryptoException {
        // A 4-byte constant is never BLOCK_SIZE long, so the three-argument deriveKey always folds
        // it to 8 bytes.
        return deriveKey(kbase, intToBytesMSBF(constant));
    }

    public static final byte[] deriveKey(byte kbase[], byte constant[]) throws KrbCryptoException {
        if (kbase == null)
            I18NException.throwIllegalArgumentException(strings[33]);
        if (constant == null)
            I18NException.throwIllegalArgumentException(strings[35]);
        if (kbase.length != KEY_SIZE)
            I18NException.throwIllegalArgumentException(strings[37], new Integer[] { new Integer(KEY_SIZE), new Integer(kbase.length) });
        byte tmpCipher[] = null;
        byte nfoldout[] = null;
        byte result[] = new byte[NFOLD_SIZE];
        // A constant of exactly 8 bytes is copied instead of being used directly, because the loop
        // below overwrites nfoldout with each cipher block and must not change the caller's array.
        if (constant.length == BLOCK_SIZE) {
            nfoldout = new byte[BLOCK_SIZE];
            System.arraycopy(constant, 0, nfoldout, 0, BLOCK_SIZE);
        } else {
            NFold nfold = new NFold(constant);
            nfoldout = nfold.fold(BLOCK_SIZE);
        }
        int i = 0;
        // Encrypts the current block with the base key and zero IV, appends it to result and feeds
        // it back in as the next input. Filling 21 bytes takes three rounds, copying 8, 8 and then
        // the last 21 - 16 = 5 bytes.
        do {
            if (i >= NFOLD_SIZE)
                break;
            tmpCipher = des3encrypt(nfoldout, null, kbase, 1);
            if (NFOLD_SIZE - i <= BLOCK_SIZE) {
                System.arraycopy(tmpCipher, 0, result, i, NFOLD_SIZE - i);
                break;
            }
            System.arraycopy(tmpCipher, 0, result, i, BLOCK_SIZE);
            System.arraycopy(tmpCipher, 0, nfoldout, 0, BLOCK_SIZE);
            i += BLOCK_SIZE;
        } while (true);
        // tmpCipher is never null here, because the loop always runs at least once.
        Arrays.fill(nfoldout, (byte) 0);
        Arrays.fill(tmpCipher, (byte) 0);
        byte finalKey[] = makeKey(result);
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug kdebug = new Krb5Debug(strings[34] + Thread.currentThread().getName() + strings[32]);
            kdebug.out(Krb5Debug.CRYPTO, DES3 + strings[36]);
            kdebug.out(Krb5Debug.CRYPTO, finalKey);
        }
        return finalKey;
    }

    private static final byte[] makeKey(byte rawkey[]) {
        if (rawkey == null)
            I18NException.throwIllegalArgumentException(strings[29]);
        if (rawkey.length != NFOLD_SIZE)
            I18NException.throwIllegalArgumentException(strings[30], new Integer[] { new Integer(rawkey.length), new Integer(NFOLD_SIZE) });
        byte key[] = new byte[KEY_SIZE];
        // Each of the three 7-byte groups fills the first 7 bytes of an 8-byte slot. The eighth
        // byte gathers each group byte's lowest bit into bits 1 to 7. For example, if only bytes 0
        // and 2 are odd, the eighth byte is (1<<1)|(1<<3) = 0x0A, and ParityAdjuster then
        // processes the slot.
        for (int i = 0; i < 3; i++) {
            System.arraycopy(rawkey, i * 7, key, i * BLOCK_SIZE, 7);
            key[i * BLOCK_SIZE + 7] = (byte) ((key[i * BLOCK_SIZE] & 0xff & 1) << 1 | (key[i * BLOCK_SIZE + 1] & 0xff & 1) << 2 | (key[i * BLOCK_SIZE + 2] & 0xff & 1) << 3 | (key[i * BLOCK_SIZE + 3] & 0xff & 1) << 4 | (key[i * BLOCK_SIZE + 4] & 0xff & 1) << 5 | (key[i * BLOCK_SIZE + 5] & 0xff & 1) << 6 | (key[i * BLOCK_SIZE + 6] & 0xff & 1) << 7);
            ParityAdjuster.adjust(key, i * BLOCK_SIZE);
        }

        return key;
    }

    // Reverses the XOR encoding of a string literal.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 116;
                    break;
                case 1:
                    mask = 23;
                    break;
                case 2:
                    mask = 28;
                    break;
                case 3:
                    mask = 115;
                    break;
                default:
                    mask = 38;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // The result is interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }
    
    private static final String strings[];

    static {
        String encoded[] = {
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""
        };
        // Filled before any method runs; the methods index these entries for messages and for the
        // cipher, key and MAC algorithm names.
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

}
