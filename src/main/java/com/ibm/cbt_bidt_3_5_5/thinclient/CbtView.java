package com.ibm.cbt_bidt_3_5_5.thinclient;

import com.ibm.cbt_bidt_3_5_5.bean.BeanEvent;
import com.ibm.cbt_bidt_3_5_5.bean.ErrorEvent;
import com.ibm.cbt_bidt_3_5_5.bean.ComponentFactory;
import com.ibm.cbt_bidt_3_5_5.bean.ThinClientView;
import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.io.dispatch.AuditDispatcher;
import com.ibm.cbt_bidt_3_5_5.msg.Messenger;
import com.ibm.cbt_bidt_3_5_5.msg.EventListener;
import com.ibm.cbt_bidt_3_5_5.msg.ErrorMessage;
import com.ibm.cbt_bidt_3_5_5.slight.CbtException;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.TokenScanner;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.ScanException;
import com.ibm.cbt_bidt_3_5_5.widgets.AboutDialog;
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.Component;
import java.awt.Container;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.security.PrivilegeManager;

/**
 * Abstract AWT panel shared by all thin-client views. It reads configuration, loads messages, and
 * sets up the audit dispatcher and exception loggers. Subclasses get no settings until initialize
 * runs with an applet attached.
 */
public abstract class CbtView extends Panel implements KeyListener,
		ActionListener, FocusListener, ThinClientView,
		Copyright_IBM {

	// LOCAL DATA

	protected CbtApplet applet;

	private Locale locale;

	public String viewName; // simple class name of the view

	private String packageName; // e.g. com.ibm.cbt_x_y_z

	// maintain Vector of exception loggers
	private Vector exceptionLoggers;

	// password failure count and audit dispatcher
	private int failureCount;

	/**
	 * Null when no dispatcher class is configured or creating it failed; logAudit then does
	 * nothing.
	 */
	private AuditDispatcher auditor;

	/**
	 * Static, so it is shared by every view; each view's loadMessages call replaces it for all of
	 * them.
	 */
	protected static ResourceBundle messages;

	public boolean initialized = false;

	// one-time code support
	public boolean oneTimeCode;

	public char echoChar;

	protected Messenger messenger;

	protected EventListener defaultLogger;

	protected ErrorMessage message;

	protected TokenScanner tokenScanner;

	// configurable password rules
	protected String passwordRules;

	// configuration key for password rules
	private final String passwordRulesKey = "password.rules";

	// configuration key for field clearing
	private final String clearFieldsKey = "password.clear.fields";

	// Do any/all of the components in the view clear after successful
	// operation?
	protected boolean clearFields;

	private AboutInfo aboutInfo;

	protected KeySetFilter keysetFilter;

	public boolean visible = true;

	// set once the view has shown a message itself
	public boolean displayed;

	// Add additional ErrorReporter; uses listener mechanism
	protected final void addExceptionLogger(EventListener e) {
		if (exceptionLoggers == null) {
			exceptionLoggers = new Vector();
		}
		exceptionLoggers.addElement(e);
	}

	public abstract void lockInput();

	public abstract void unlockInput();

	// Sets applet and initializes this view.
	public void attachApplet(CbtApplet a) {
		this.applet = a;
		initialize();
	}

	// Closes token scanner.
	void closeTokenScanner() throws CbtException {
		if (tokenScanner != null) {
			tokenScanner.close();
		}
	}

	// Retrieves configuration, initializes settings and eventlog. Must be
	// called by subclasses to perform default initialization
	public void initialize() {

		if (applet == null) {
			System.out.println("Error: View has no applet attached.");
			return;
		}

		// IMPORTANT: getClass().toString() returns ClassType + space + name

		String fullName = this.getClass().toString();
		// toString gives "class com.x.LogonView", so viewName becomes "LogonView" and packageName
		// becomes "com.x".
		this.viewName = fullName.substring(fullName.lastIndexOf(".") + 1);
		this.packageName = fullName.substring(fullName.indexOf(" ") + 1,
				fullName.lastIndexOf("."));

		loadMessages();

		// OBTAIN AUDIT DISPATCHER:

		String prefix = viewName + ".audit";

		// Error 8901 only means that "<viewName>.audit.dispatch.class" is absent, so it stays
		// silent; 8902 and 8903 are printed.
		try {
			// uses the dispatcher class specified in the configuration
			auditor = createAuditor(applet, applet, prefix);
		} catch (CbtException e) {
			// a missing dispatcher class is not reported
			if (e.errorCode != 8901) {
				System.err.println(e);
			}
		}

		try {
			// The prefix is fixed, so the key is always "cbt.exception.logger.class", whatever the
			// view.
			loadExceptionLogger(applet, "cbt");
		} catch (CbtException e) {
			System.err
					.println("Error initializing exception logger: " + e);
		}

		// Configure password rules.
		passwordRules = applet.getConfigValue(passwordRulesKey);

		// Depends on viewName, so it must stay after viewName is set.
		loadKeysetFilter(applet);

		// one-time passcode support
		if ("true".equalsIgnoreCase(applet
				.getConfigValue("onetimecode.enable"))) {
			oneTimeCode = true;
		}

		// Configure field clearing.
		if ("true".equalsIgnoreCase(applet.getConfigValue(clearFieldsKey,
				"false"))) {
			// Only a case-insensitive "true" enables clearing; an absent key counts as "false".
			clearFields = true;
		}
	}

	/**
	 * Class name comes from "<viewName>.tokenscanner". Any load, instantiation or cast failure,
	 * including an absent property, becomes IllegalArgumentException. ScanException from init
	 * is dropped, so the scanner is still kept and returned.
	 */
	protected TokenScanner createTokenScanner(Configuration cfg) {
		TokenScanner scanner = null;
		String prefix = viewName + ".tokenscanner";
		String className = cfg.getConfigValue(prefix);
		if (className == null) {
			System.out.println("Missing property: " + prefix);
		}
		try {
			scanner = (TokenScanner) Class.forName(className).newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("Token scanner could not be created: "
							+ e);
		}
		try {
			scanner.init(cfg);
		} catch (ScanException e) {
			// configuration errors of the scanner are ignored here
		}
		tokenScanner = scanner;
		return scanner;
	}

	/**
	 * An absent key leaves keysetFilter untouched; a parse error is printed and also leaves it
	 * untouched.
	 */
	protected void loadKeysetFilter(Configuration cfg) {
		String prefix = viewName + ".keysetfilter";
		String spec = cfg.getConfigValue(prefix);
		if (spec == null) {
			return;
		}
		try {
			keysetFilter = KeySetFilter.parse(spec.trim());
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * The dispatcher always receives a one-element array holding the text.
	 */
	protected final void logAudit(String s) {
		if (auditor != null) {
			String[] args = new String[1];
			args[0] = s;
			try {
				auditor.dispatch(args);
			} catch (CbtException e) {
				System.err.println(e);
			} // errors are reported to stderr
		}
	}

	/**
	 * Deliberately empty; views override it, and LogonApplet.start calls it.
	 */
	public void requestFocus() {
	}

	public void focusGained(FocusEvent e) {
	}

	public void focusLost(FocusEvent e) {
	}

	// HOOKS FOR VIEW-SPECIFIC BEHAVIOUR

	// custom views overridable hook
	public void onReady() {
	}

	// custom views overridable hook
	void onClose() throws CbtException {
	}

	// END HOOKS SECTION

	// Throws CbtException if attempt to load auditor fails.
	private AuditDispatcher createAuditor(CbtApplet applet, Configuration cfg,
			String prefix) throws CbtException {
		AuditDispatcher d;

		// Error codes: 8901 means no class configured, 8902 means it could not be created or is
		// not an AuditDispatcher, 8903 means its initialize failed.
		String className = cfg.getConfigValue(prefix + ".dispatch.class");
		if (className == null) {
			throw new CbtException(8901);
		}

		try {
			d = (AuditDispatcher) Class.forName(className).newInstance();
		} catch (Exception e) {
			throw new CbtException(8902,
							e.toString());
		}

		try {
			d.initialize(applet, cfg, prefix);
			return d;
		} catch (CbtException e) {
			throw new CbtException(8903,
							e.toString());
		}
	}

	/**
	 * An absent key is not an error. The logger is appended to the same list used by
	 * addExceptionLogger.
	 */
	private void loadExceptionLogger(Configuration cfg, String prefix)
			throws CbtException {
		EventListener logger;

		String className = cfg.getConfigValue(prefix
				+ ".exception.logger.class");
		if (className == null) {
			return;
		}
		try {
			logger = (EventListener) Class.forName(className).newInstance();
		} catch (Exception ex) {
			throw new CbtException(8950,
							ex);
		}
		if (exceptionLoggers == null) {
			exceptionLoggers = new Vector();
		}
		exceptionLoggers.addElement(logger);
	}

	public void keyPressed(KeyEvent e) {
		// Do nothing.
	}

	public void keyReleased(KeyEvent e) {
		// Do nothing.
	}

	public void keyTyped(KeyEvent e) {
		// Do nothing.
	}

	public void actionPerformed(ActionEvent ev) {
		// Do nothing.
	}

	private void loadMessages() {
		// obtain message fields
		String resource = applet.getConfigValue(new String(applet.appletName)
				+ ".msg.resource");
		if (resource == null) {
			resource = "Messages";
		}

		// Read privileges are requested before resources are loaded. Throwable is caught so VMs
		// without the vendor class continue unprivileged.
		if (applet.securityEnabled) {
			// enable access to read messages

			if (applet.isMicrosoftVm == false) {
				// not a Microsoft VM, may be Netscape
				try {
					Class netscapeClass = Class
							.forName("netscape.security.PrivilegeManager");
					if (netscapeClass != null) {
						PrivilegeManager
								.enablePrivilege("UniversalFileAccess");
						PrivilegeManager
								.enablePrivilege("UniversalPropertyRead");
					}
				} catch (Throwable ex) {
					// skip permission assertion for
					// non-Netscape, non-Microsoft VMs.
				}
			} else {
				// Microsoft VM
				try {
					Class policyEngineClass = Class
							.forName("com.ms.security.PolicyEngine");
					if (policyEngineClass != null) {
						PolicyEngine
								.assertPermission(PermissionID.FILEIO);
						PolicyEngine
								.assertPermission(PermissionID.PROPERTY);
					}
				} catch (Throwable ex) {
					// skip permission assertion if PolicyEngine
					// is not available
				}
			}
		}

		String localeId = applet.getConfigValue("locale");
		String auxiliary = applet.getConfigValue("resource.bundledMessages");
		// "de,DE" gives Locale("de","DE"). "fr" alone gives the first available locale whose
		// language is "fr".
		if (localeId != null) {
			// locale is given as language,country
			StringTokenizer loc = new StringTokenizer(localeId, ",");
			String language = null;
			String country = null;
			if (loc.hasMoreElements()) {
				language = loc.nextToken();
			}
			if (loc.hasMoreElements()) {
				country = loc.nextToken();
			}
			if (language != null && country != null) {
				locale = new Locale(language, country);
			}
			if (language != null && country == null) {
				locale = findLocaleByLanguage(language);
			}
			if (language == null && country != null) {
				locale = findLocaleByCountry(country);
			}
			if (locale != null) {
				messages = findBundle(
						CbtApplet.getResourceLocation() + "."
								+ resource, locale, auxiliary);
			} else {
				// With an empty locale, findBundle still tries the JVM default locale's names
				// before the bare base.
				System.out
						.println("Warning: locale "
								+ localeId
								+ " not found. Using default locale!");
				messages = findBundle(
						CbtApplet.getResourceLocation() + "."
								+ resource, new Locale("", "", ""),
						auxiliary);
			}
		} else {
			messages = findBundle(
					CbtApplet.getResourceLocation() + "." + resource,
					new Locale("", "", ""), auxiliary);
		}
	}

	/**
	 * Tries "<SimpleClassName>.txt.<key>" from the concrete class upward, stopping before Object.
	 * The first hit wins, so subclass texts override superclass texts. Example:
	 * "LogonView.txt.about.ok" is tried before "CbtView.txt.about.ok". When nothing matches, the
	 * result is "".
	 */
	public final String getMessage(String key) {
		String result = null;
		for (Class c = this.getClass(); c != Object.class; c = c
				.getSuperclass()) {
			String fullName = c.getName();
			String className = fullName
					.substring(fullName.lastIndexOf(".") + 1);
			try {
				result = messages.getString(className + ".txt." + key);
				break;
			} catch (MissingResourceException e) {
				// try the superclass
			}
		}
		if (result == null) {
			System.out.println("'" + this.viewName + ".txt." + key
					+ "' not found in Message resource file.");
			result = "";
		}
		return result;
	}

	/**
	 * A throwing logger is ignored so the remaining loggers still run. The message is stored even
	 * when there are no loggers.
	 */
	protected final void dispatchMessage(ErrorMessage s) {
		if (exceptionLoggers != null) {
			Enumeration em = exceptionLoggers.elements();
			while (em.hasMoreElements()) {
				try {
					((EventListener) em.nextElement()).onEvent(s);
				} catch (Throwable t) {
					// don't interfere with logging
				}
			}
		}
		this.message = s;
		this.displayed = true;
	}

	protected final int getFailureLimit() {
		String key = packageName + "." + viewName + ".pw.failure.limit";
		// The key is "<package>.<view>.pw.failure.limit", for example
		// "com.x.LogonView.pw.failure.limit". It defaults to 2; a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(applet.getConfigValue(key, "2"));
	}

	protected final void recordFailure(String reason) {
		// failureCount is never reset here. With limit 2, the third failure and every later one
		// audits and marks the applet failed.
		failureCount++;
		if (failureCount > getFailureLimit()) {
			logAudit(reason);
			applet.markFailed();
		}
	}

	/**
	 * Id 0 carrying an ErrorEvent is turned into a dispatched message. Id 100 from a
	 * SideLogoDecorator opens the about dialog.
	 */
	public void handleEvent(BeanEvent e) {

		Object source = e.getSource();
		int actionId = e.id;

		// convert error events to messages
		if (actionId == 0) {
			if (e instanceof ErrorEvent) {
				CbtException exc = ((ErrorEvent) e).exception;
				message = new ErrorMessage(exc, null);
				dispatchMessage(message);
			}
		}

		// handle popup menu item select
		if (actionId == 100 && 
				    source instanceof SideLogoDecorator) {
			((SideLogoDecorator)source).pause();
			lockInput();
			// Built on first use and reused for later dialogs.
			if (this.aboutInfo == null) {
                this.aboutInfo = new AboutInfo(this.applet);
                this.aboutInfo.cbtText = 
                    this.getMessage("about.cbt");
                this.aboutInfo.javaText = 
                    this.getMessage("about.java");
                this.aboutInfo.browserText = 
                    this.getMessage("about.browser");
                this.aboutInfo.osText = 
					this.getMessage("about.os");
			}
			AboutDialog dlg =
				new AboutDialog(ComponentFactory
						.findFrame(applet), getMessage("about.title"),
						true, aboutInfo,
						getMessage("about.ok"));
			dlg.setApplet(applet);
			dlg.pack();
			dlg.show();
			// unlockInput is skipped when the applet has been marked failed.
			if (applet.failed == false) {
                unlockInput();
            }
			((SideLogoDecorator)source).resume();
			requestFocus();
		}
     }

	/**
	 * bundleKeys is a comma list of names relative to the resource location. Only candidates in
	 * that list are opened; the first that loads wins, otherwise null is returned. Example: base
	 * "res.Messages", locale de_DE, default en_US gives Messages_de_DE, Messages_de,
	 * Messages_en_US, Messages_en, Messages.
	 */
	private final ResourceBundle findBundle(String base, Locale loc,
			String bundleKeys) {
		ResourceBundle bundle = null;
		// only bundles listed in bundleKeys are loaded; without the list none is
		StringTokenizer aux = new StringTokenizer(bundleKeys == null ? "" : bundleKeys, ",");
		Hashtable auxiliary = new Hashtable();
		while (aux.hasMoreElements()) {
			auxiliary.put(CbtApplet.getResourceLocation() + "."
					+ aux.nextToken(), new Integer(0));
		}

		// The searching order is:
		// 0. bundle_language_country_variant
		// 1. bundle_language_country
		// 2. bundle_language
		// 3. bundle_defaultlanguage_defaultcountry_defaultvariant
		// 4. bundle_defaultlanguage_defaultcountry
		// 5. bundle_defaultlanguage
		// 6. bundle
		// Empty locale parts are skipped.

		Locale defLocale = Locale.getDefault();

		String language = loc.getLanguage();
		String country = loc.getCountry();
		String variant = loc.getVariant();
		String defaultLanguage = defLocale.getLanguage();
		String defaultCountry = defLocale.getCountry();
		String defaultVariant = defLocale.getVariant();

		// Create names array; at most 7 candidates.

		String baseName = base;
		// Seven is enough: three names from loc, three from the default locale, and the bare base.
		String[] names = new String[7];
		int index = 0;
		if (variant.length() != 0) {
			names[index++] = baseName + "_" + language + "_" + country + "_"
					+ variant;
		}
		if (country.length() != 0) {
			names[index++] = baseName + "_" + language + "_" + country;
		}
		if (language.length() != 0) {
			names[index++] = baseName + "_" + language;
		}
		if (defaultVariant.length() != 0) {
			names[index++] = baseName + "_" + defaultLanguage + "_"
					+ defaultCountry + "_" + defaultVariant;
		}
		if (defaultCountry.length() != 0) {
			names[index++] = baseName + "_" + defaultLanguage + "_"
					+ defaultCountry;
		}
		if (defaultLanguage.length() != 0) {
			names[index++] = baseName + "_" + defaultLanguage;
		}
		names[index++] = baseName;

		// Iterate over the names array attempting to load the appropriate
		// resource file. If none is found, null is returned.

		for (int i = 0; i < index && bundle == null; i++) {
			if (auxiliary.get(names[i]) != null) {
				// "res.Messages_de" becomes "res/Messages_de.properties" on the class loader path.
				String resName = names[i].replace('.', '/') + ".properties";
				try {
					InputStream in = this.getClass().getClassLoader()
							.getResourceAsStream(resName);
					bundle = new PropertyResourceBundle(in);
					in.close();
				} catch (Exception ex) {
					System.out.println("Failed to open resource: " + resName);
				}
			}
		}
		return bundle;
	}

	/**
	 * Returns the first available locale with that upper-cased country, or null.
	 */
	private Locale findLocaleByCountry(String country) {
		Locale[] locales = NumberFormat.getAvailableLocales();
		String c = country.toUpperCase();
		for (int i = 0; i < locales.length; i++) {
			if (c.equals(locales[i].getCountry())) {
				return locales[i];
			}
		}
		return null;
	}

	/**
	 * Returns the first available locale with that lower-cased language, or null.
	 */
	private Locale findLocaleByLanguage(String language) {
		Locale[] locales = NumberFormat.getAvailableLocales();
		String lang = language.toLowerCase();
		for (int i = 0; i < locales.length; i++) {
			if (lang.equals(locales[i].getLanguage())) {
				return locales[i];
			}
		}
		return null;
	}
	
	/**
	 * Validates the topmost container so layout changes reach the whole tree. A null target or one
	 * without a parent does nothing.
	 */
	protected void validateRoot(Component target) {
		if (target == null) {
			return;
		}
		Container root = target.getParent();
		if (root != null) {
			while (root.getParent() != null) {
				root = root.getParent();
			}
			root.validate();
		}
	}	
	
}
