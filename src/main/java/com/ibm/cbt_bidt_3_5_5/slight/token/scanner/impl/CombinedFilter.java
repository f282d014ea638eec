package com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.Configurable;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.TokenFilter;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Merges the answers of the filters listed in the configuration into one accept decision, using
 * AND or OR.
 */
public class CombinedFilter 
	implements TokenFilter, Configurable
{
	/** the configuration */
	private Configuration config;
	
	/** the collection of token filters */
	private TokenFilter[] filters;
	
	/** the method to combine the filter results (0 = AND, 1 = OR) */
	private int combineMethod;
	
	/** Creates a new instance of CombinedFilter */
	public CombinedFilter()
	{
		combineMethod = 0;
	}

	/**
	 * Determines whether or not the token is accepted by this filter.
	 *
	 * @param token  an unformatted Java object representing a certificate or token.
	 *
	 * @return true if the certificate should be approved by this filter, false
	 *         otherwise.
	 */
	public boolean accept(Object token)
	{
		boolean valid = false;
		
		// A token is rejected if there are no filters, whatever the combine method; init leaves
		// none when the list is missing or empty, the combine method is unknown or a class fails.
		if (filters != null && filters.length > 0)
		{
			// for AND combination - all filters must return true
			if (combineMethod == 0)
			{
				valid = true;
				// The && short-circuits: once a filter rejects, the later filters are not called.
				// With three filters where the second rejects, the third is never asked.
				for (int i = 0; i < filters.length; i++)
					valid = valid && filters[i].accept(token);
			}
			
			// for OR combination - any one filter must return true
			else if (combineMethod == 1)
			{
				valid = false;
				// The || short-circuits: after the first filter that accepts, the remaining ones
				// are skipped.
				for (int i = 0; i < filters.length; i++)
					valid = valid ||filters[i].accept(token);
			}
		}
		
		return valid;
	}	
		
	/**
	 * Initializes the configurable object from the <code>Configuration</code>
	 * object.
	 *
  	 * <pre>
	 * # the method to use to combine the filters
	 * #CombinedFilter.combinemethod=AND
	 *
	 * # comma delimited list of the classes to use to filter the tokens
	 * #CombinedFilter.filterlist=
	 * </pre>
	 *
	 * @param config  the <code>Configuration</code> object.
	 */
	public void init(Configuration config)
	{
		this.config = config;
		
		// fix the classname, by extracting the class name without the package
		String clsName = getClass().getName();
		// Configuration keys use the simple class name: "a.b.CombinedFilter" becomes
		// "CombinedFilter". A subclass therefore reads keys under its own name.
		clsName = clsName.substring(clsName.lastIndexOf(".") + 1);
		
		// get the combine method
		String combine = config.getConfigValue(clsName + ".combinemethod");
		if (combine != null)
		{
			if (combine.equalsIgnoreCase("AND"))
				this.combineMethod = 0;
			
			else if (combine.equalsIgnoreCase("OR"))
				this.combineMethod = 1;
				
			else
			{
				// An unknown method stops init before any filter is loaded.
				System.err.println(clsName + ": " +
					"Invalid combine method: " + combine);
				return;
			}
		}
		
		// get the filter list
		String classes = config.getConfigValue(clsName + ".filterlist");
		
		if (classes == null || classes.length() == 0)
		{
			 System.err.println(clsName + ": " +
			 	"No filters defined in the configuration.");
			 return;
		}
		else
		{
			// StringTokenizer skips empty fields, so "A,,B" gives two class names.
			StringTokenizer st = new StringTokenizer(classes, ",");
			Vector classVector = new Vector();

			while (st.hasMoreTokens())
				classVector.addElement(st.nextToken().trim());
				
			if (classVector.size() == 0)
			{
				System.err.println(clsName + ": " + 
					"No filters defined in the configuration.");
				return;		
			}
	
			// create the instance of the class
			this.filters = new TokenFilter[classVector.size()];

			for (int i = 0; i < classVector.size(); i++)
			{
				try
				{
					String filterClass = (String)classVector.elementAt(i);
					Class cls = Class.forName(filterClass);

					// Each listed class needs a public no-argument constructor and must implement
					// TokenFilter.
					filters[i] = (TokenFilter)cls.newInstance();
				}
				catch (Exception e)
				{
					// Loading stops at the first class that fails, and no filter is then
					// initialized or kept.
					System.err.println(clsName + ": " + 
						"Could not load TokenFilter: " + (String)classVector.elementAt(i));
					System.err.println(e);
					this.filters = null;
					return;
				}
			}

			// initialize the filters
			for (int i = 0; i < filters.length; i++)
				filters[i].init(config);
		}
	}
}
