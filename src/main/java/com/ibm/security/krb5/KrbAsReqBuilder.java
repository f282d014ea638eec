/*
 * Sends a Kerberos AS request for one client principal, keyed by either a password or a keytab,
 * and keeps the decrypted reply so credentials can be read from it. A RequestState field sets the
 * call order. Construction sets INIT, and the set methods accept calls only in INIT. action()
 * moves the builder to REQ_OK, and getCreds(), getCCreds() and getKeys(true) need REQ_OK.
 * destroy() sets DESTROYED, which no check accepts. The PA data from a KDC error and then from the
 * reply accumulates in paData, and getKeys later reads salts from it.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.crypto.EncryptionType;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

public class KrbAsReqBuilder {

	private KDCOptions kdcOptions;
	private PrincipalName clientName;
	private PrincipalName targetName;
	private KerberosTime from;
	private KerberosTime till;
	private KerberosTime renewTill;
	private HostAddresses addresses = null;

	/**
	 * Null exactly when a keytab is used; each method picks password or keytab handling by testing
	 * this for null.
	 */
	private final char[] password;
	private final KeyTab keyTab;
	/**
	 * Filled by sendRequest from a preauth error, then extended by decryptReply; getKeys looks up
	 * per-etype salt and parameters here.
	 */
	private PAData[] paData;

	int[] eTypes;

	private KrbAsReq asReq;
	private KrbAsRep asRep;
	private static Krb5Debug debug;
	private RequestState state;
	private static final String[] strings;

	private void setClientName(PrincipalName username) throws KrbException {
		clientName = username;
		state = RequestState.INIT;
	}

	public KrbAsReqBuilder(PrincipalName username, KeyTab keytab) throws KrbException {
		setClientName(username);
		keyTab = keytab;
		password = null;
	}

	public KrbAsReqBuilder(PrincipalName username, char[] passwd) throws KrbException {
		setClientName(username);
		// The array is cloned, so destroy() zeroes this copy and never the caller's array.
		password = passwd.clone();
		keyTab = null;
	}

	public EncryptionKey[] getKeys(boolean useSubkey) throws KrbException {

		// getKeys(false) is allowed only before action(), and getKeys(true) only after it.
		checkState(useSubkey ? RequestState.REQ_OK : RequestState.INIT, strings[12]);

		if (password != null) {
			int[] eTypes = EncryptionType.getDefaults(strings[13]);
			EncryptionKey[] encKeys = new EncryptionKey[eTypes.length];
			String s2skey = null;
			try {
				for (int i = 0; i < eTypes.length; i++) {
					PAData.SaltAndParams sd = PAData.getSaltAndParams(eTypes[i], paData);
					// Etypes with no salt entry are left null here and filled in by the second
					// loop.
					if (sd == null)
						continue;
					// The salt of RC4-HMAC (etype 23) is not taken as the fallback salt.
					if (eTypes[i] != 23 && sd.salt != null)
						s2skey = sd.salt;

					encKeys[i] = EncryptionKey.acquireSecretKey(clientName, password, eTypes[i], sd);
				}
				// Fallback salt: the last non-RC4 salt found, else the principal's default salt.
				// With etypes [18, 17, 23] and a salt only for 18, key 0 uses its parameters and
				// keys 1 and 2 use that salt with null parameters.
				if (s2skey == null)
					s2skey = clientName.getSalt();
				for (int i = 0; i < eTypes.length; i++)
					if (encKeys[i] == null)
						encKeys[i] = EncryptionKey.acquireSecretKey(password, s2skey, eTypes[i], null);

				return encKeys;
			} catch (IOException e) {
				KrbException ke = new KrbException(909);
				ke.initCause(e);
				throw ke;
			}
		}
		// Only the password path derives keys, so a keytab-based builder always ends here.
		I18NException.throwIllegalStateException(strings[11]);
		return null;
	}

	public void setOptions(KDCOptions options) {
		checkState(RequestState.INIT, strings[8]);
		kdcOptions = options;
	}

	public void setTarget(PrincipalName target) {
		checkState(RequestState.INIT, strings[3]);
		targetName = target;
	}

	public void setAddresses(HostAddresses addrs) {
		checkState(RequestState.INIT, strings[5]);
		addresses = addrs;
	}

	private KrbAsReq buildAsReq(EncryptionKey pakey) throws KrbException, IOException {
		int[] eTypes;
		if (password != null) {
			// A password can derive any etype, so the configured defaults are used as they are; a
			// keytab limits them to the keys it holds.
			eTypes = EncryptionType.getDefaults(strings[10]);
		} else {
			EncryptionKey[] kt = Krb5Util.keysFromJavaxKeyTab(keyTab, clientName);
			eTypes = EncryptionType.getDefaults(strings[9], kt);

			for (EncryptionKey key : kt) {
				// The keytab keys are needed only to pick etypes, so they are destroyed right
				// away.
				key.destroy();
			}
		}
		// pakey is null on the first attempt, which sends the request without preauthentication.
		return new KrbAsReq(pakey, kdcOptions, clientName, targetName, from, till, renewTill, eTypes, addresses);
	}

	private KrbAsReqBuilder decryptReply() throws KrbException, Asn1Exception, IOException {
		if (keyTab != null) {
			asRep.decrypt(keyTab, asReq, clientName);
		} else {
			asRep.decrypt(password, asReq, clientName);
		}
		if (asRep.getPA() == null)
			return this;

		// No earlier PA data, so the reply's array is taken as it is.
		if (paData == null || paData.length == 0) {
			paData = asRep.getPA();
			return this;
		}

		// Append the reply's PA data to the PA data already collected.

		int l = asRep.getPA().length;
		if (l > 0) {
			int l0 = paData.length;
			// Example: 2 stored entries plus 1 from the reply give a 3-entry array, with the
			// reply's entry at index 2.
			paData = Arrays.copyOf(paData, l0 + l);
			System.arraycopy(asRep.getPA(), 0, paData, l0, l);
		}
		return this;

	}

	private KrbAsReqBuilder sendRequest() throws KrbException, IOException {
		// Limits the preauth retry to one; a second code 24 or 25 is rethrown.
		boolean pwd_with_salt = false;
		KdcComm com = new KdcComm(clientName.getRealmAsString());
		EncryptionKey pakey = null;

		while (true) {
			try {
				asReq = buildAsReq(pakey);
				byte[] asReply = com.send(asReq.encode());
				asRep = new KrbAsRep(asReply);
				return this;
			} catch (KrbException ke) {
				if (!pwd_with_salt && (ke.returnCode() == 24
						|| ke.returnCode() == 25)) {
					/*
					 * Preauthentication failed or is required: retry once with a preauth key for the
					 * encryption type the KDC prefers.
					 */
					pwd_with_salt = true;
					debug.out(Krb5Debug.AS, strings[6]);
					KRBError krbError = ke.getError();
					PAData[] paList = krbError.getPA();
					int[] krbetypes = EncryptionType.getDefaults(strings[7]);
					// krbetypes[0] is the etype used when the error's PA list names no preferred
					// one.
					int preauth_with_etype = PAData.getPreferredEType(paList, krbetypes[0]);
					if (password == null) {
						EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, clientName);
						pakey = EncryptionKey.findKey(preauth_with_etype, keys);

						// The chosen key is cloned before the loop below destroys every key taken
						// from the keytab.
						if (pakey != null)
							pakey = (EncryptionKey) pakey.clone();

						for (EncryptionKey key : keys) {
							key.destroy();
						}
					} else {
						PAData.SaltAndParams sd = PAData.getSaltAndParams(preauth_with_etype, krbError.getPA());
						pakey = EncryptionKey.acquireSecretKey(clientName, password, preauth_with_etype, sd);
					}
					// Kept so that decryptReply can merge the reply's PA data and getKeys can find
					// salts.
					paData = krbError.getPA();
				} else {
					throw ke;
				}
			}
		}
	}

	public KrbAsReqBuilder action() throws KrbException, Asn1Exception, IOException {
		checkState(RequestState.INIT, strings[0]);
		// The state changes before sending, so after a failed send, action() cannot be called
		// again on this builder.
		state = RequestState.REQ_OK;
		return sendRequest().decryptReply();
	}

	public void destroy() {
		state = RequestState.DESTROYED;
		// Only the password is cleared; the keytab reference is kept.
		if (password != null)
			Arrays.fill(password, (char) 0);
	}

	private void checkState(RequestState expectedState, String msg) {
		if (state != expectedState) {
			// The error message names the state that was required.
			I18NException.throwIllegalStateException(msg, new String[] { expectedState + strings[1] });
		}
	}

	public Credentials getCreds() throws Exception {
		checkState(RequestState.REQ_OK, strings[4]);
		return asRep.getCreds();
	}

	public Credential getCCreds() {
		checkState(RequestState.REQ_OK, strings[2]);
		return asRep.getCCreds();
	}

	static {
		// The decoded table supplies the lookup strings and state-error messages used above, and
		// the debug prefix and suffix set below.
		String[] d = new String[16];
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		for (int i = 0; i < encoded.length; i++) {
			char[] r = encoded[i].toCharArray();
			int l = r.length;
			int n = 0;
			// Each entry is unmasked with a repeating five-value XOR key.
			do {
				int mask;
				switch (n % 5) {
				case 0:
					mask = 6;
					break;
				case 1:
					mask = 103;
					break;
				case 2:
					mask = 127;
					break;
				case 3:
					mask = 62;
					break;
				default:
					mask = 111;
				}
				r[n] = (char) (r[n] ^ mask);
				n++;
			} while (n < l);
			d[i] = new String(r).intern();
		}
		strings = d;
		debug = new Krb5Debug(strings[14] + Thread.currentThread().getName() + strings[15]);
	}
}
