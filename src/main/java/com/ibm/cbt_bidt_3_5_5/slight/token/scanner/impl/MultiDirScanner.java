package com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.TokenFilter;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.TokenScanner;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.ScanCallback;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.ScanException;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.ScanEvent;

import java.util.Vector;

/**
 * Runs one scanner of the configured class per target directory and merges their results. Each
 * child calls back here, so its refresh triggers a new merge.
 */
public class MultiDirScanner 
	extends TokenScanner
	implements ScanCallback
{
	/** the type of <code>TokenScanner</code> to use */
	private Class scannerClass;
	
	/** the configuration */
	private Configuration config;

	/** the filter */
	private TokenFilter filter;
	
	/** the number of paths being scanned */
	private int scannerCount;
	
	/** the collection of scanners */
	private TokenScanner[] scanners;

	/** the collection of scanner results */
	private KeyRingEntry[][] scannerResults;

	/** Creates a new instance of MultiDirScanner */
	public MultiDirScanner()
	{
		super();
	}

	/**
	 * Initializes the <code>MultiDirScanner</code> from the information stored
	 * within the <code>Configuration</code>.
	 *
	 * <pre>
	 * # The class to use for each scanner
	 * #MultiDirScanner.scanner=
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
		// set the configuration
		this.config = config;

		// fix the classname, by extracting the class name without the package
		String clsName = getClass().getName();
		clsName = clsName.substring(clsName.lastIndexOf(".") + 1);

		// get the name of the scanner class to use for each directory
		String className = config.getConfigValue(clsName + ".scanner");
		if (className == null)
			throw new ScanException(6001);
		
		TokenScanner testScan;
		
		try
		{
			this.scannerClass = Class.forName(className);
			// This test instance exists only so that a bad class or a failing init shows up during
			// init; it is then discarded.
			testScan = (TokenScanner)scannerClass.newInstance();
		}
		catch (Exception e)
		{
			throw new ScanException(6001);
		}
		
		testScan.init(config);
	}

	/**
	 * Scans each of the directories given in the target array for CBT tokens.
	 * Results from each directory are kept separate so that a refresh can more
	 * efficiently repopulate the results.
	 */
	public KeyRingEntry[] scan(Object target)
		throws ScanException
	{
		// The target must be a String[]; anything else throws ClassCastException.
		String[] targets = (String[])target;
		// Each call stops and replaces the scanners and results of the previous call. start, stop
		// and pause act only on the new set.
		stop();
		scannerCount = targets.length;
		
		// create the scanner array
		this.scanners = new TokenScanner[scannerCount];
		this.scannerResults = new KeyRingEntry[scannerCount][];
		
		for (int i = 0; i < targets.length; i++)
		{
			// create a new scanner to handle this request
			try
			{
				// A fresh instance per directory, each initialized with the same configuration.
				scanners[i] = (TokenScanner)scannerClass.newInstance();
				scanners[i].init(config);

					// register this object as the callback interface
				scanners[i].setCallback(this);
				
					// perform the scan
				scannerResults[i] = scanners[i].scan(targets[i]);
			}
			catch (ScanException se) {}
			catch (InstantiationException ie) 
			{
				throw new ScanException(6022);
			}
			catch (IllegalAccessException iae) 
			{
				throw new ScanException(6022);
			}
		}
		
		// merge the results of all of the scanners together
		return mergeResults();
	}

	/** Merges results from each scanner into a single set of results */
	private KeyRingEntry[] mergeResults()
	{
		Vector v = new Vector();
		
		for (int i = 0; i < scannerCount; i++)
		{
			if (this.scannerResults[i] != null)
			{
				KeyRingEntry[] res = this.scannerResults[i];
				for (int j = 0; j < res.length; j++)
					v.addElement(res[j]);
			}
		}
		
		applyFilter(v);
		KeyRingEntry[] toReturn = toArray(v);
		// Entries keep target order; there is no dedupe or reversal here.
		super.results = toReturn;
		return toReturn;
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
		KeyRingEntry[] entries = new KeyRingEntry[elements.size()];
		for (int i = 0; i < entries.length; i++)
			entries[i] = (KeyRingEntry)elements.elementAt(i);
		
		return entries;
	}

	/**
	 * Removes entries that are not accepted by the filters.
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
	 * Copies each child's latest results, then merges again. Before the first scan, scannerCount
	 * is 0 and nothing is copied.
	 */
	public void refresh(ScanEvent scanEvent)
	{
		for (int i = 0; i < scannerCount; i++)
		{
			scannerResults[i] = scanners[i].results;
		}
		
		mergeResults();		
	
		this.addListener(new ScanEvent(this));				
	}
	
	/**
	 * Starts all of the scanners created by the last scan.
	 */
	public void start()
	{
		// Scanners exist only after the first scan.
		if (scanners != null)
		{
			for (int i = 0; i < scanners.length; i++)
				scanners[i].start();
		}
	}

	/**
	 * Stops all of the scanners created by the last scan.
	 */
	public void stop()
	{
		if (scanners != null)
		{
			for (int i = 0; i < scanners.length; i++)
				scanners[i].stop();
		}
	}	

	/**
	 * Pauses all of the scanners created by the last scan.
	 */
	public void pause()
	{
		// Scanners exist only after the first scan.
		if (scanners != null)
		{
			for (int i = 0; i < scanners.length; i++)
				scanners[i].pause();
		}
	}
}
