package com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.Configurable;
import com.ibm.cbt_bidt_3_5_5.slight.CbtException;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingReader;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingImporter;
import com.ibm.cbt_bidt_3_5_5.slight.FileIo;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.TokenScanner;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.ScanException;

import java.io.File;

/**
 * Reads a keyring file, imports its entries with KeyRingImporter, and returns them.
 */
public class KeyRingScanner extends TokenScanner
	implements Configurable
{
	/** the configuration */
	private Configuration config;

	/** flag to state if the scanner is initialized */
	private boolean initialized;

	/**
	 * Creates a new instance of <code>KeyRingScanner</code>.
	 */
	public KeyRingScanner()
	{
		initialized = false;
	}

	/**
	 * Initializes the scanner.  The scanner stores the configuration in
	 * its internal configuration.
	 *
	 * @param  config  the <code>Configuration</code> object for the scanner.
	 */
	public void init(Configuration config)
	{
		this.config = config;
		this.initialized = true;
	}

	/**
	 * Opens a CBT keyring token and imports all of the entries found to the
	 * <i>SLighT</i> keyring.  In addition to importing the tokens into the
	 * keyring, an array of the <code>KeyRingEntry</code> objects associated
	 * with the token is returned.
	 * <br><br>
	 * Configuration example:<br>
	 * <pre>
	 * # specify the name of the keyring file
	 * #cbt.keyring.name=CBT.krg
	 * </pre>
	 *
	 * @param target  if the target is a string, it should signify a file
	 *  or folder name in which to check for CBT.krg.  If the target is a
	 *  <code>String[]</code>, the filename should be the first entry in the
	 *  array.
	 *
	 * @return  a <code>KeyRingEntry[]</code> for the entries contained in the
	 *  CBT keyring.
	 *
	 * @exception  ScanException
	 *    thrown if the scan cannot be performed.
	 */
	public KeyRingEntry[] scan(Object target)
		throws ScanException
	{
		// init must run first; otherwise the scan raises ScanException 6002.
		if (!initialized)
			throw new ScanException(6002);

		// The file name defaults to "CBT.krg" when the key is absent.
		String keyringName = config.getConfigValue("cbt.keyring.name", "CBT.krg");

		String filename;
		String path;
		if (target instanceof String)
		{
			filename = (String)target;
		}
		else if (target instanceof String[])
		{
			// Only the first element is used. An empty array throws
			// ArrayIndexOutOfBoundsException.
			filename = ((String[])target)[0];
		}
		else
			throw new ClassCastException();
			
		String filePath;

		// For a file, path is its parent directory, which is null for a bare name. For a directory
		// the keyring name is appended: "/x" and "/x/" both give "/x/CBT.krg".
		if (new File(filename).isFile())
		{
			filePath = filename;
			path = new File(filename).getParent();
		}
		else if (new File(filename).isDirectory())
		{
			path = filename;

			if (path.endsWith(File.separator))
				filePath = path + keyringName;
			else
				filePath = path + File.separator + keyringName;
		}
		else
			throw new ScanException(6013);

		try
		{
			KeyRingEntry[] entries = KeyRingReader.open(
				FileIo.readFile(filePath), path).readEntries();

			// import these entries into the repository
			KeyRingImporter importer = new KeyRingImporter(config);
			importer.importEntries(entries);
			// results is updated only after the import succeeds. A CbtException from reading or
			// importing becomes 6012.
			super.results = entries;

			return entries;
		}
		catch (CbtException e)
		{
			throw new ScanException(6012, e);
		}
	}
}
