/*
 * Answers whether a certificate's key lies on a hardware token and whether it has a PAP, by asking
 * the Nexus Personal CSP through NexusCsp and caching both answers per certificate. The cache key
 * is the encoded KEY_ID part. A miss in either public method runs both checks at once, so a later
 * call for the other question is served from the same entry. Each check falls back to the CspBase
 * implementation when the native call throws a RuntimeException.
 */
package com.ibm.cbt_bidt_3_5_5.slight.token.mscapi;

import com.ibm.cbt_bidt_3_5_5.slight.Encoding;
import com.ibm.cbt_bidt_3_5_5.sslite.Certificate;
import com.ibm.cbt_bidt_3_5_5.sslite.NexusCsp;

import java.util.Hashtable;

public class CbtNexusPersonalCsp extends CspBase {
	/**
	 * Maps the encoded KEY_ID of each certificate to its CacheEntry, so certificates that share a
	 * key ID also share their answers.
	 */
	Hashtable cache = new Hashtable();

	/**
	 * @see com.ibm.cbt_bidt_3_5_5.slight.token.mscapi.CspBase#isHwToken(com.ibm.cbt_bidt_3_5_5.sslite.Certificate)
	 */
	public boolean isHwToken(Certificate pCertificate) throws CspException {
		boolean isHwToken;

		// First maybe this already been checked.
		CacheEntry entry = (CacheEntry) cache.get(Encoding
				.encode(pCertificate.getPart(Certificate.KEY_ID)));

		// A hit returns the stored answer without calling the CSP. A miss runs both checks, even
		// though only hwToken is returned here.
		if (entry != null) {
			isHwToken = entry.hwToken;
		} else {
			// Check CSP
			entry = new CacheEntry(checkHwToken(pCertificate),
					checkPap(pCertificate));
			cache.put(Encoding.encode(pCertificate
					.getPart(Certificate.KEY_ID)), entry);
			isHwToken = entry.hwToken;
		}
		return isHwToken;
	}

	/**
	 * @see com.ibm.cbt_bidt_3_5_5.slight.token.mscapi.CspBase#hasPap(com.ibm.cbt_bidt_3_5_5.sslite.Certificate)
	 */
	public boolean hasPap(Certificate pCertificate) throws CspException {
		boolean hasPap;

		// First maybe this is already been checked.
		CacheEntry entry = (CacheEntry) cache.get(Encoding
				.encode(pCertificate.getPart(Certificate.KEY_ID)));

		if (entry != null) {
			hasPap = entry.hasPap;
		} else {
			// Check CSP
			entry = new CacheEntry(checkHwToken(pCertificate),
					checkPap(pCertificate));
			cache.put(Encoding.encode(pCertificate
					.getPart(Certificate.KEY_ID)), entry);
			hasPap = entry.hasPap;
		}
		return hasPap;
	}

	/**
	 * Asks the Nexus Personal CSP whether the certificate is on a hardware token;
	 * falls back to the base implementation on failure.
	 */
	private boolean checkHwToken(Certificate pCertificate) throws CspException {
		// The start time feeds only the debug output that shows how long the native call took.
		long start = System.currentTimeMillis();

		try {
			boolean hwToken = NexusCsp.nxPersonalIsHwToken(pCertificate);

			if (debug) {
				long end = System.currentTimeMillis();
				System.out
						.println("CSP.nxPersonalIsHwToken("
								+ pCertificate.getSubject().format(316532, 0)
								+ " ~ "
								+ Encoding.encode(pCertificate
										.getSerialNumber()) + ") " + (end - start)
								+ " ms");
			}

			return hwToken;
		} catch (RuntimeException e) {
			if (debug) {
				long end = System.currentTimeMillis();
				System.out.println("CSP.nxPersonalIsHwToken("
						+ pCertificate.getSubject().format(316532, 0)
						+ " ~ " + Encoding.encode(pCertificate.getSerialNumber())
						+ ") " + (end - start) + " ms. Caused exception:");
			}
			// The exception text is printed whether or not debug is on, before the base class
			// gives the answer.
			System.out.println(e.toString());
			return super.isHwToken(pCertificate);
		}
	}

	/**
	 * Asks the Nexus Personal CSP whether the certificate has a PAP;
	 * falls back to the base implementation otherwise.
	 */
	private boolean checkPap(Certificate pCertificate) throws CspException {
		long start = System.currentTimeMillis();

		try {
			boolean hasPap = NexusCsp.nxPersonalHasPAP(pCertificate);

			if (debug) {
				long end = System.currentTimeMillis();
				System.out.println("CSP.nxPersonalHasPAP   ("
						+ pCertificate.getSubject().format(316532, 0) + " ~ "
						+ Encoding.encode(pCertificate.getSerialNumber()) + ") "
						+ (end - start) + " ms");
			}

			// A false answer from the CSP is not final, because the base class also gets to report
			// a PAP. The result is true if either one says so.
			if (hasPap) {
				return true;
			}
			else {
				return super.hasPap(pCertificate);
			}
		} catch (RuntimeException e) {
			if (debug) {
				long end = System.currentTimeMillis();
				System.out.println("CSP.nxPersonalHasPAP   ("
						+ pCertificate.getSubject().format(316532, 0) + " ~ "
						+ Encoding.encode(pCertificate.getSerialNumber()) + ") "
						+ (end - start) + " ms. Caused exception:");
			}
			System.out.println(e.toString());
			return super.hasPap(pCertificate);
		}
	}

} // class CbtNexusPersonalCsp
