package com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.TokenFilter;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.TokenScanner;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.ScanCallback;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.ScanException;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.ScanEvent;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Runs the configured scanners in list order and merges their entries. It can remove duplicates,
 * filter the entries and reverse their order. It registers itself as every child's callback, so a
 * child's refresh rebuilds the combined results.
 */
public class CombinedScanner extends TokenScanner
	implements ScanCallback
{
	/** collection of scanners */
	private TokenScanner[] scanners;

	/** the configuration */
	private Configuration config;

	/** the filter */
	private TokenFilter filter;

	/** flag specifying whether or not to remove duplicate tokens */
	private boolean removeDuplicateKeys;

	/** flag specifying to use the scanner order, or reverse it */
	private boolean reverseOrder;

	/**
	 * Creates a new instance of CombinedScanner
	 */
	public CombinedScanner()
	{
		super();
		removeDuplicateKeys = false;
		reverseOrder = false;
	}

	/**
	 * Initializes the scanner service.  The <code>CombinedScanner</code> is
	 * configured by defining which scanners it should use and a filter 
	 * to apply to all scanner results.<br><br>
	 * The following is an example configuration.
	 *
	 * <pre>
	 * # comma delimited list of scanners (in order) that should be used in the search
	 * #CombinedScanner.scannerlist=
	 *
	 * # flag specifying if duplicate tokens should be removed (true or false)
	 * #CombinedScanner.remove.duplicate.keys=false
	 * 
	 * # flag specifying that the order of the keyring entries should be reversed
	 * #CombinedScanner.reverse.order=false
	 *
	 * # the class to use to filter the tokens found by the scanners
	 * #CombinedScanner.filter=
	 * </pre>
	 *
	 * @param config  the <code>Configuration</code> instance
	 *
	 * @exception ScanException
	 *   thrown if there is an error initializing any of the scanners.
	 */
	public void init(Configuration config)
		throws ScanException
	{
		this.config = config;

		// fix the classname, by extracting the class name without the package
		String clsName = getClass().getName();
		clsName = clsName.substring(clsName.lastIndexOf(".") + 1);

		// get the scanner list
		String classes = config.getConfigValue(clsName + ".scannerlist");

		
		// Unlike CombinedFilter, a missing or empty list is fatal here and raises ScanException
		// 6001.
		if (classes == null || classes.length() == 0)
		{
			System.err.println(clsName + ": " +
				"No scanners defined in the configuration.");
			throw new ScanException(6001);
		}
		else
		{
			StringTokenizer st = new StringTokenizer(classes, ",");
			Vector<String> classVector = new Vector<String>();

			while (st.hasMoreTokens())
				classVector.addElement(st.nextToken().trim());

			// A value made only of commas, such as ",,", yields no names and is rejected the same
			// way.
			if (classVector.size() == 0)
			{
				System.err.println(clsName + ": " + 
					"No scanners defined in the configuration.");
				throw new ScanException(6001);
			}
	
			// create the instance of the class
			this.scanners = new TokenScanner[classVector.size()];

			for (int i = 0; i < classVector.size(); i++)
			{
				try
				{
					String scannerClass = classVector.elementAt(i);
					Class cls = Class.forName(scannerClass);

					// The class needs a public no-argument constructor and must extend
					// TokenScanner; otherwise init raises 6001.
					scanners[i] = (TokenScanner)cls.newInstance();
				}
				catch (Exception e)
				{
					System.err.println(clsName + ": " + 
						"Could not load TokenScanner: " + classVector.elementAt(i));
					System.err.println(e);
					throw new ScanException(6001);
				}
			}

			// initialize the scanners
			for (int i = 0; i < scanners.length; i++)
			{
				// A child whose init fails is only logged. It stays in the array and is still used
				// by scan, start, stop and pause, but setCallback is skipped for it.
				try
				{
					scanners[i].init(config);

						// register this object as the callback interface
					scanners[i].setCallback(this);
				}
				catch (ScanException e)
				{
					System.err.println(clsName + ": " + 
						"Could not initiate TokenScanner: " +
						scanners[i].getClass().getName());
					System.err.println(e);
				}
			}
		}
		
		// look for the flag by which to determine if duplicate keys should be removed
		String remDup = config.getConfigValue(clsName + ".remove.duplicate.keys");
		// Only "true", in any case, sets either flag. A flag is never set back to false here.
		if (remDup != null && remDup.equalsIgnoreCase("true"))
			this.removeDuplicateKeys = true;

		// look for the flag which specified if the results should be reverse
		String revOrd = config.getConfigValue(clsName + ".reverse.order");
		if (revOrd != null && revOrd.equalsIgnoreCase("true"))
			this.reverseOrder = true;

		// look for the filter
		String filterClass = config.getConfigValue(clsName + ".filter");
		if (filterClass != null)
		{
			try
			{
				// setFilter initializes the filter with this.config, so config must be assigned
				// first, as it is at the top of init.
				setFilter((TokenFilter)Class.forName(filterClass).newInstance());
			}
			catch (Exception e)
			{
				throw new ScanException(6001, e);
			}
		}
	}

	/**
	 * Removes duplicate entries from the vector.  Entries without data are
	 * skipped.  This removes all but the first element if a duplicate is found.
	 *
	 * @param entries  Vector of <code>KeyRingEntry</code> objects.
	 */
	private void removeDuplicates(Vector entries)
	{
		// Compares every pair, so n entries cost about n*n/2 equals calls. The earliest copy is
		// kept.
		if (entries == null)
			return;
		
		
		for (int i = 0; i < entries.size(); i++)
		{
			KeyRingEntry kre1 = (KeyRingEntry)entries.elementAt(i);
			for (int j = i + 1; j < entries.size(); j++)
			{
				KeyRingEntry kre2 = (KeyRingEntry)entries.elementAt(j);
				
				// An entry without data is never compared, so it always survives.
				if (kre1.data == null ||
					kre2.data == null)
					continue;

				try
				{
					// remove j because it's a duplicate of i
					if (kre1.equals(kre2))
					{
						// Removing at j shifts the next entry into j; stepping back makes sure
						// that entry is compared too.
						entries.removeElementAt(j);
						// check the element that moved into this position
						j--;
					}
				}
				catch (Throwable t)
				{
					// do nothing and move on
				}
			}
		}
	}
	
	/**
	 * Combines the results of all scanners by adding them together into a 
	 * single array and then filtering the resulting set. Duplicates are
	 * removed if indicated.
	 * 
	 * @return  array of <code>KeyRingEntry</code> objects.
	 */
	public KeyRingEntry[] scan(Object target)
	{
		Vector v = new Vector();
		
		/* let's allow each scanner to complete before taking
		 * the results of another
		 */
		
		for (int i = 0; i < scanners.length; i++)
		{
			KeyRingEntry[] results = null;
			
			try
			{
				// A failing child adds nothing and the scan carries on with the rest.
				results = scanners[i].scan(target);
			}
			catch (ScanException e) {}
			
			if (results != null)
				for (int j = 0; j < results.length; j++)
					v.addElement(results[j]);
		}

		// Duplicates are removed before filtering, so the copy tested by the filter is the
		// earliest one in scanner order.
		if (removeDuplicateKeys)
			removeDuplicates(v);
		applyFilter(v);
		KeyRingEntry[] toReturn = toArray(v);
		// Stored so that callers reading results see the latest merged set.
		super.results = toReturn;
		return toReturn;
	}

	/**
	 * Sets the filter for this scanner.  The filter is used to select which
	 * of the scanned tokens are returned.
	 *
	 * @param  filter  the <code>TokenFilter</code> instance.
	 */
	public void setFilter(TokenFilter filter)
	{
		this.filter = filter;
		if (this.filter != null)
			this.filter.init(config);
	}

	/**
	 * Removes entries that are not accepted by the filter.
	 *
	 * @param entries  Vector of <code>KeyRingEntry</code> objects.
	 */
	private void applyFilter(Vector entries)
	{
		if (filter != null)
		{
			// Walking backwards keeps removals from shifting entries that have not been visited
			// yet.
			for (int i = entries.size() - 1; i >= 0; i--)
				if (!filter.accept(entries.elementAt(i)))
					entries.removeElementAt(i);
		}
	}

	/**
	 * Rebuilds the merge from each child's last stored results without scanning again, applying
	 * the same dedupe, filter and order steps as scan.
	 */
	public void refresh(ScanEvent scanEvent)
	{
		Vector v = new Vector();
		
		for (int i = 0; i < scanners.length; i++)
		{
			KeyRingEntry[] results = scanners[i].results;
			if (results != null)
				for (int j = 0; j < results.length; j++)
					v.addElement(results[j]);
		}

		if (removeDuplicateKeys)
			removeDuplicates(v);
		applyFilter(v);
		
		super.results = toArray(v);
		
		this.addListener(new ScanEvent(this));				
	}
	
	/**
	 * Converts a Vector to an array of KeyRingEntries.
	 * 
	 * @param elements  Vector of KeyRingEntries
	 * 
	 * @return array of KeyRingEntries that mirrors the Vector
	 */
	private KeyRingEntry[] toArray(Vector elements)
	{
		int size = elements.size();
		KeyRingEntry[] entries = new KeyRingEntry[size];
		
		// reverse the set if reverse order is specified
		if (reverseOrder)
		{
			// Reversal acts on the final, filtered list: [a, b, c] becomes [c, b, a].
			for (int i = 0; i < size; i++)
				entries[size - i - 1] = (KeyRingEntry)elements.elementAt(i);
		}
		else
			for (int i = 0; i < size; i++)
				entries[i] = (KeyRingEntry)elements.elementAt(i);
		
		return entries;
	}

	/**
	 * Starts all of the scanners.
	 */
	public void start()
	{
		// start, stop and pause require init to have created the scanner array.
		for (int i = 0; i < scanners.length; i++)
			scanners[i].start();
	}

	/**
	 * Stops all of the scanners.
	 */
	public void stop()
	{
		for (int i = 0; i < scanners.length; i++)
			scanners[i].stop();
	}

	/**
	 * Pauses all of the scanners.
	 */
	public void pause()
	{
		for (int i = 0; i < scanners.length; i++)
			scanners[i].pause();
	}
}
