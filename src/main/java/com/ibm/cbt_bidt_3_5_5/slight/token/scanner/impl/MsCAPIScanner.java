package com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;
import com.ibm.cbt_bidt_3_5_5.slight.TokenParam;
import com.ibm.cbt_bidt_3_5_5.slight.Configurable;
import com.ibm.cbt_bidt_3_5_5.slight.ProviderRegistry;
import com.ibm.cbt_bidt_3_5_5.slight.ProviderException;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;
import com.ibm.cbt_bidt_3_5_5.slight.token.mscapi.CspRegistry;
import com.ibm.cbt_bidt_3_5_5.slight.token.mscapi.CspException;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.ScanException;
import com.ibm.cbt_bidt_3_5_5.sslite.Base64Encoder;
import com.ibm.cbt_bidt_3_5_5.sslite.DigestUtil;
import com.ibm.cbt_bidt_3_5_5.sslite.Certificate;
import com.ibm.cbt_bidt_3_5_5.sslite.TokenOpenException;
import com.ibm.cbt_bidt_3_5_5.sslite.MsCapiToken;

import java.net.URLEncoder;

/**
 * Polls MS-CAPI tokens on a timer started from init. The CSP registry decides which certificates
 * are CSP tokens and which are valid.
 */
public class MsCAPIScanner
	extends PollingScanner
	implements Configurable
{
	/** the target CSP (where applicable) */
	private String targetCsp;

	/** debug mode flag */
	public static boolean debug = false;

	/** the scan timer */
	private ScanTimer timer;

	/** the CspRegistry */
	private CspRegistry cspRegistry;

	/** the constructor */
	public MsCAPIScanner()
	{
	}

	/**
	 * Initializes the <code>MsCAPIScanner</code> from a Configuration.  The
	 * following is an example configuration.
	 *
	 * <pre>
	 * # The CSP to target
	 * #MsCAPIScanner.targetCSP=
	 *
	 * # How often the scanner should poll for new tokens.  Defaults to 4, minimum 1.
	 * mscapi.scan.every=
	 *
	 * # Specifies whether this object should operate in debug mode.
	 * mscapi.scan.debug=
	 * </pre>
	 *
	 * @param config  the <code>Configuration</code> instance, specifying the
	 *  configuration.
	 *
	 * @throws  ScanException  thrown if there is an error in initialization.
	 */
	public void init(Configuration config)
		throws ScanException
	{
		// The parent's initialization runs first, before this class reads its own keys.
		super.init(config);

		// fix the classname, by extracting the class name without the package
		String clsName = getClass().getName();
		clsName = clsName.substring(clsName.lastIndexOf(".") + 1);

		// read the targetCSP from the configuration
		targetCsp = config.getConfigValue(clsName + ".targetCSP");

		// load the configuration and look for the debug flag
		String debFlag = config.getConfigValue("mscapi.scan.debug");
		if (debFlag != null)
		{
			// debug is static, so setting it here affects every instance. It is never set back to
			// false here.
			if (debFlag.equalsIgnoreCase("true"))
				debug = true;
		}

		// register the provider
		registerProvider(config);

		// create an instance of the CspRegistry and get it initialized
		this.cspRegistry = new CspRegistry();
		this.cspRegistry.init(config);

		// need to determine the delay and check timer intervals
		int seconds = 4;
		String interval = config.getConfigValue("mscapi.scan.every");
		if (interval != null)
		{
			// A value that is not an integer throws NumberFormatException out of init. Values
			// below 1 are raised to 1, so "0" becomes 1.
			seconds = Integer.parseInt(interval);
			if (seconds < 1)
				seconds = 1;
		}

		// create the timers to run this scanner for us
		timer = new ScanTimer(this, null, seconds);

		// set the debug flag if desired
		timer.debug = debug;

		// start the scan timer
		timer.resume();
		// The timer is resumed before it is started, so scanning is active from the first tick.
		timer.start();
	}

	/**
	 * Registers the MS-CAPI provider with the provider registry.
	 */
	private void registerProvider(Configuration config)
		throws ScanException
	{
		// get the provider registry
		ProviderRegistry catalog =
			ProviderRegistry.getInstance(config.getConfigProperties());

		try
		{
			catalog.register("mscapi");
		}
		catch (ProviderException e)
		{
			// Failure to register "mscapi" raises ScanException 6003.
			throw new ScanException(6003, e);
		}
	}

	/**
	 * Performs a scan of the MS-CAPI supported tokens on the subject system.
	 * The method returns an array of <code>KeyRingEntry</code> objects which
	 * are used within the <i>SLighT</i> architecture for token representation.
	 *
	 * @param target  the scan target.  If this is <code>null</code>, or no
	 *  token has been created yet, a new MS-CAPI token is created and opened.
	 *
	 * @return  a <code>KeyRingEntry[]</code> representing the accepted tokens
	 *  and associate matching private keys.
	 *
	 * @throws  ScanException  thrown if thre is a problem getting the scan.
	 */
	public synchronized KeyRingEntry[] scan(Object target)
		throws ScanException
	{
		// only create a new token on the first scan or when no target is given
		if (super.token == null || target == null)
		{
			// create a default instance of the MSCAPI token
			try
			{
				// A null target rebuilds the token on every call; otherwise it is built once.
				// synchronized keeps timer-driven and direct scans from sharing a half-built
				// token.
				super.token = new MsCapiToken(targetCsp);
			}
			catch (TokenOpenException e)
			{
				if (debug)
				{
				   System.out.println("DEBUG: MsCAPIScanner: Error creating "
				      + "MSCAPI token: " + e);
				   e.printStackTrace();
				}

				// The cause is not attached; details appear only in debug mode.
				throw new ScanException(6010);
			}

			// open the MsCapiToken instance for the target CSP, if one is configured
			try
			{
				((MsCapiToken)super.token).open(4,
					targetCsp != null? new String[] { targetCsp } : null);
			}
			catch (TokenOpenException e)
			{
				if (debug)
				{
				   System.out.println("DEBUG: MsCAPIScanner: Error opening "
				      + "MSCAPI token: " + e);
				   e.printStackTrace();
				}

				throw new ScanException(6011);
			}
		}

		// Scanning itself is done by the parent, using the token prepared above.
		return super.scan(target);
	}

	/**
	 * Starts the <i>MS-CAPI</i> token scanner.
	 */
	public void start()
	{
		// Before init creates the timer, start, stop and pause do nothing.
		if (timer != null)
			timer.resume();
	}

	/**
	 * Stops the <i>MS-CAPI</i> token scanner.
	 */
	public void stop()
	{
		if (timer != null)
			timer.stop();
	}

	/**
	 * Pauses the <i>MS-CAPI</i> token scanner.
	 */
	public void pause()
	{
		if (timer != null)
			timer.pause();
	}

	/** Converts a raw <code>Certificate</code> into a lookup key */
	protected String createLookupKey(Certificate cert)
	{
		// add in the cert thumbprint (the lookup info)
		byte[] encoded = cert.getEncoded();
		// The thumbprint is 20 bytes. Its Base64 form is URL-encoded because '+', '/' and '=' are
		// reserved in the query string.
		byte[] thumbprint = new byte[20];
		DigestUtil.digest(null, encoded, 0,
			encoded.length, thumbprint, 0);

		StringBuffer req = new StringBuffer();
		// set the thumbprint
		req.append(TokenParam.HASH.toString());
		req.append("=");
		req.append(URLEncoder.encode(Base64Encoder.encode(thumbprint)));

		// add the CSP info
		String sProvider = null;

		try
		{
			sProvider = MsCapiToken.getProvider(cert);
		}
		catch (TokenOpenException e)
		{
			// If the provider cannot be read, the configured CSP is used instead. When both are
			// null, the key holds only the HASH part.
			sProvider = this.targetCsp;
		}

		if (sProvider != null)
		{
			req.append("&");
			req.append(TokenParam.PROVIDER.toString());
			req.append("=");
			req.append(URLEncoder.encode(sProvider));

			// check to determine if it's a CSP token
			try
			{
				// If the registry lookup fails, the TOKEN_TYPE part is left out, giving
				// HASH=..&PROVIDER=.. only.
				boolean csp = cspRegistry.lookup(sProvider).isCspToken(cert);
				req.append("&");
				req.append(TokenParam.TOKEN_TYPE.toString());
				req.append("=");
				req.append(csp? "csp" : "cbt");
			}
			catch (CspException e) {}
		}

		return new TokenRequest("mscapi", req.toString()).toString();
	}

	/** Determines if <code>cert</code> is a token known to the CBT library. */
	protected boolean isCbtToken(Certificate cert)
	{
		// "CBT" here means any registered provider's certificate that is not a CSP token. A failed
		// lookup answers false.
		try
		{
			String provider = MsCapiToken.getProvider(cert);
			if (cspRegistry.lookup(provider).isCspToken(cert))
				return false; // we know its a csp token
			else
				return true;
		}
		catch (CspException e) {}

		return false;
	}

	/** Determines if <code>cert</code> represents a valid token as it is known. */
	protected boolean isValid(Certificate cert)
	{
		// A failed registry lookup counts as invalid.
		try
		{
			String provider = MsCapiToken.getProvider(cert);
			return cspRegistry.lookup(provider).isValid(cert);
		}
		catch (CspException e) {}

		return false;
	}
}
