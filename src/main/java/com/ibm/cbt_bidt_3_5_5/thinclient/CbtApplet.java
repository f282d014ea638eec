/*
 * Base applet that, on init, obtains VM privileges and builds its configuration from a
 * global.properties resource plus applet parameters. It then records code-base and document-base
 * host details in that configuration and creates the callback and view classes configured under
 * the applet's simple class name. init must derive that name before it loads the callback, view or
 * decorator. The applet itself is the Configuration handed to decorators, KeyRingBean,
 * SuperFactory and the view. stop closes the view and destroy closes its token scanner; both do
 * nothing without a view.
 */
package com.ibm.cbt_bidt_3_5_5.thinclient;

import com.ibm.cbt_bidt_3_5_5.bean.BaseBean;
import com.ibm.cbt_bidt_3_5_5.bean.ComponentFactory;
import com.ibm.cbt_bidt_3_5_5.beans.KeyRingBean;
import com.ibm.cbt_bidt_3_5_5.config.ConfigException;
import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.config.GlobalConfig;
import com.ibm.cbt_bidt_3_5_5.config.ConfigStore;
import com.ibm.cbt_bidt_3_5_5.slight.CbtException;
import com.ibm.cbt_bidt_3_5_5.slight.IntegrityCheck;
import com.ibm.cbt_bidt_3_5_5.slight.Session;
import com.ibm.cbt_bidt_3_5_5.slight.SuperFactory;
import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;
import com.ibm.cbt_bidt_3_5_5.thinclient.callback.AppletHolder;
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Panel;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Properties;
import java.util.Vector;

import netscape.security.PrivilegeManager;

public abstract class CbtApplet extends Applet implements Configuration, Copyright_IBM {
   /**
    * Generic parameter names read from the applet tag in loadGlobalConfig after the subclass's own
    * names. A name listed in both is read twice with the same value, so the order does not change
    * the result.
    */
   private final String[] appletParamNames = {"tokenref", "locale",
         "cbt.local.resource.dir", "cbt.inputtransform",
         "onetimecode.enable", "color", "fieldcolor","messagecolor", "usercolor", "buttoncolor", "font",
         "fieldfont", "messagefont", "userfont", "buttonfont",
         "panelcolor"};

    /**
     * Null until loadGlobalConfig succeeds; most readers below check for this and return null or
     * an empty string instead of failing.
     */
    private ConfigStore configuration;

    /**
     * Stays null until the first setExtraProperty call creates it.
     */
    public Properties extraProperties;

    /**
     * Loaded from the global.properties resource and filled with applet parameters before the main
     * configuration is built from it.
     */
    private GlobalConfig globalConfig;

    /**
     * keyRingBean and superFactory are built on first use and then reused.
     */
    private KeyRingBean keyRingBean;

    private SuperFactory superFactory;

    /**
     * The view of the applet. Used by subclasses.
     */
    protected CbtView view;

    /**
     * The class name of the applet without its package.
     */
    protected String appletName;

    /**
     * The package name of the applet.
     */
    protected String packageName;

    /**
     * The resource location of the applet.
     */
    private static String resourceLocation = "";

    /**
     * TRUE if privileges are requested from the virtual machine.
     */
    public boolean securityEnabled = false;

    /**
     * TRUE if microsoft virtual machine is used
     */
    public boolean isMicrosoftVm = false;

    /**
     * TRUE if debug output is enabled
     */
    public boolean debugEnabled;

    /**
     * Indicates the applet failed to load - no token is sent
     */
    public boolean failed = false;

    /**
     * Reference to the callback technique used by the applet
     */
    public AppletHolder callback;

    /**
     * The detected name of the browser.
     */
    private String browserName;

    /**
     * The detected version of the browser.
     */
    private String browserVersion;

    /**
     * Lets subclasses check that the applet is able to run. The default implementation in this base class simply
     * returns true. Error handling/messaging is delegated to subclasses.
     *
     * @return true if applet is valid, false otherwise
     */
    public boolean isAppletValid() {
        // When a subclass returns false, init skips view creation without setting failed.
        return true;
    }

    /**
     * Falls back to the platform default charset, after printing a warning, if the UTF8 name is
     * not supported.
     */
    public static final String decodeUtf8(byte[] bytes) {
        try {
            return new String(bytes, "UTF8");
        } catch (UnsupportedEncodingException e) {
            System.out.println("Warning: UTF8 encoding not available!");
            return new String(bytes);
        }
    }

    protected final Session connect(TokenRequest request) throws CbtException {
        // On a non-Microsoft VM, link access is requested again before each connection. Any
        // failure, including a missing PrivilegeManager class, is swallowed, so the connection is
        // still attempted through the shared SuperFactory.
        if (securityEnabled && !isMicrosoftVm) {
            try {
                Class c = Class.forName("netscape.security.PrivilegeManager");

                if (c != null)
                    PrivilegeManager.enablePrivilege("UniversalLinkAccess");
            } catch (Throwable t) {
            }
        }

        return getSuperFactory().connect(request);
    }

    /**
     * Manually mark applet as failed.
     */
    public final void markFailed() {
        this.failed = true;
    }

    private void detectVm() {
        try {
            // securityEnabled is set before the vendor property is read, so it is true after every
            // call; if the read throws, isMicrosoftVm keeps its earlier value.
            securityEnabled = true;
            // Matches any vendor string that contains microsoft in any letter case.
            if (System.getProperty("java.vendor").toLowerCase()
                    .indexOf("microsoft") != -1) {
                isMicrosoftVm = true;
            } else {
                isMicrosoftVm = false;
            }
        } catch (Throwable t) {
            // property could not be read
        }
    }

    public String getAppletInfo() {

        // Returns an empty string until init has derived the name and loaded configuration;
        // otherwise it includes version and build.timestamp, each empty when absent.
        if (appletName == null || configuration == null)
            return "";

        return appletName + " -  Version "
                + (configuration != null ? configuration.getProperty("version", "") : null) + " -  Build date: "
                + (configuration != null ? configuration.getProperty("build.timestamp", "") : null) + "\n"
                + "(C) Copyright Example Systems 1999, 2007. All Rights Reserved." + "\n";

    }

    public Properties getConfigProperties() {
        // Returns an empty Properties whose defaults are the live configuration, so lookups fall
        // through to it while puts on the result never reach it.
        return new Properties(configuration);
    }

    /**
     * Null before configuration loads or when the key is absent.
     */
    public final String getConfigValue(String name) {
        if (configuration != null) {
            return configuration.getProperty(name);
        }
        return null;
    }

    /**
     * Before configuration loads this returns null, not defaultValue.
     */
    public final String getConfigValue(String name, String defaultValue) {
        if (configuration != null) {
            return configuration.getProperty(name, defaultValue);
        }
        return null;
    }

    /**
     * The decorator class is named by <appletName>.decoratorclass; for an applet class Foo the key
     * is Foo.decoratorclass. With no key, or when the class cannot be created or throws
     * AppletException, the plain view is returned, so decoration never keeps the view from being
     * shown.
     */
    protected final Panel decorate(CbtView view) {
        String applicableDecorator = getConfigValue(appletName
                + ".decoratorclass");

        if (applicableDecorator == null) {
            return view;
        }

        Decorator decorator = null;
        try {
            decorator = (Decorator) Class.forName(applicableDecorator)
                    .newInstance();
        } catch (Exception e) {
            System.out.println("Warning: Decorator class '"
                    + applicableDecorator + "' could not be instantiated - "
                    + "Decoration not used");
            return view;
        }

        try {
            decorator.configure(this);
            Panel decoration = decorator.decorate(view);

            // Binding happens only after decorate has built the panel, and only for decorators
            // that are also beans.
            if(decorator instanceof BaseBean){
                ((BaseBean)decorator).bind(view);
            }
            return decoration;
        } catch (AppletException e) {
            System.out.println("Warning: Decorator class '"
                    + applicableDecorator
                    + "' failed to initialize/decorate - "
                    + "Decoration not used");
            return view;
        }
    }

    /**
     * Names of the applet parameters specific to the subclass.
     */
    protected abstract String[] getLocalAppletParams();

    public final String getConfigFile() {
        if (configuration != null) {
            return configuration.getFilePath();
        } else {
            return null;
        }
    }

    public static final String getResourceLocation() {
        // Copies the static value, which init overwrites each time it runs.
        return new String(resourceLocation);
    }

    public KeyRingBean getKeyRingBean() {
        // Built once with whatever configuration holds at the first call, which is null if this is
        // called before loading.
        if (keyRingBean == null) {
            keyRingBean = new KeyRingBean(configuration);
        }

        return keyRingBean;
    }

    public final SuperFactory getSuperFactory() {
        if (superFactory == null) {
            // If the constructor throws, the error is printed, null is returned and the next call
            // tries again.
            try {
                superFactory = new SuperFactory(this);
            } catch (Exception e) {
                System.out.println("Error creating super factory: " + e);
                e.printStackTrace();
            }
        }

        return superFactory;
    }

    public void init() {
        super.init();

        // BorderLayout lets each status or view component added below fill the applet through
        // CENTER.
        this.setLayout(new BorderLayout());

        detectVm();

        // detectVm always sets securityEnabled, so this block runs on every init.
        if (securityEnabled) {
            boolean permissionGranted = false;

            if (!isMicrosoftVm) {
                // netscape or other runtime

                try {
                    // A missing PrivilegeManager class means another runtime and counts as
                    // granted. Any other error, such as a refused request, leaves permission
                    // denied.
                    Class c = Class
                            .forName("netscape.security.PrivilegeManager");

                    if (c != null) {
                        PrivilegeManager.enablePrivilege("UniversalFileAccess");
                        PrivilegeManager
                                .enablePrivilege("UniversalPropertyRead");
                        PrivilegeManager.enablePrivilege("UniversalLinkAccess");
                        permissionGranted = true;
                    }
                } catch (ClassNotFoundException e) {
                    // not netscape
                    permissionGranted = true;
                } catch (Throwable t) {
                    // Can't get permission to read filesystem or property
                    System.out.println("Applet was not granted permissions.");
                    System.out.println(t.toString());
                }

            } else {
                // microsoft

                try {
                    // On the Microsoft VM file and property access are asserted, and any error at
                    // all is treated as granted.
                    Class c = Class.forName("com.ms.security.PolicyEngine");

                    if (c != null) {
                        PolicyEngine.assertPermission(PermissionID.FILEIO);
                        PolicyEngine.assertPermission(PermissionID.PROPERTY);
                        permissionGranted = true;
                    }

                } catch (Throwable t) {
                    // assume no security!
                    permissionGranted = true;
                }
            }

            // Without permission an error component is shown and stop runs; since no view exists
            // yet, stop returns at once.
            if (!permissionGranted) {
                System.out
                        .println("Applet was not granted necessary rights and is unable to run.\n"
                                + "Please contact your support line if this problem persists.");

                // Show error message in the applet
                String error = "Applet was not granted necessary rights and is unable to run.\n"
                        + "Please contact your support line if this problem persists.";

                Component comp = ComponentFactory.create(error);

                add(comp, java.awt.BorderLayout.CENTER);
                stop();
                return;
            }
        }

        // getClass().toString() has the form "class a.b.Foo", so appletName becomes Foo and
        // packageName becomes a.b, the text between the space and the last dot.
        String className = getClass().toString();
        appletName = className.substring(className.lastIndexOf(".") + 1);
        packageName = className.substring(className.indexOf(" ") + 1,
                className.lastIndexOf("."));

        // Configuration must load before anything reads appletName-keyed values; on failure
        // loadGlobalConfig has already added its own message component.
        if (!loadGlobalConfig(this)) {
            // Configuration loading error

            // Show error message in the applet
            String error = "A fatal configuration error has occured. Applet stopped.";

            Component comp = ComponentFactory.create(error);

            add(comp, java.awt.BorderLayout.CENTER);
            stop();
            return;
        }

        IntegrityCheck.verify(this);

        // When use.local.configuration is true, the store is replaced by loadLocal(1); if that
        // throws, the current store is kept.
        if (configuration.getProperty("use.local.configuration", "false")
                .equalsIgnoreCase("true")) {
            try {
                configuration = configuration.loadLocal(1);
            } catch (Exception e) {
                System.out
                        .println("Warning: local configuration could not be loaded!");
            }
        }

        System.out.println(getAppletInfo());

        // Records the VM kind under cbt.runtime.environment: 0 for Microsoft, 1 otherwise.
        if (securityEnabled) {
            if (isMicrosoftVm) {
                if(configuration != null)
                    configuration.put("cbt.runtime.environment", "0");
            } else {
                if(configuration != null)
                    configuration.put("cbt.runtime.environment", "1");
            }
        }

        // code base information
        String cb_ipaddress = "unknown";
        // Both values default to unknown. If the host name is read but resolution fails, the name
        // is kept with an unknown address. InetAddress.toString gives the host name and literal
        // address separated by a slash.
        String cb_hostname = "unknown";
        try {
            cb_hostname = this.getCodeBase().getHost();
            cb_ipaddress = InetAddress.getByName(cb_hostname).toString();
        } catch (Exception e) {
            // can't resolve this one
        }

        if(configuration != null)
            configuration.put("cb_ipaddress", cb_ipaddress);

        if(configuration != null)
            configuration.put("cb_hostname", cb_hostname);

        // document base information
        String db_ipaddress = "unknown";
        String db_hostname = "unknown";
        // The document base is recorded the same way, under db_hostname and db_ipaddress.
        try {
            db_hostname = this.getDocumentBase().getHost();
            db_ipaddress = InetAddress.getByName(db_hostname).toString();
        } catch (Exception e) {
            // can't resolve this one
        }

        if(configuration != null)
            configuration.put("db_ipaddress", db_ipaddress);

        if(configuration != null)
            configuration.put("db_hostname", db_hostname);

        // resource.location defaults to an empty string and is published through the static
        // getResourceLocation.
        resourceLocation = configuration != null ? configuration
                .getProperty("resource.location", "") : null;


        try {
            // The callback class comes from <appletName>.cbclass. A missing key makes forName fail
            // and lands in the catch like any other error, which sets failed and ends init before
            // any view exists.
            callback = (AppletHolder) Class
                    .forName(
                            getConfigValue(appletName + ".cbclass"))
                    .newInstance();

            callback.attach(this, this, appletName);
        } catch (Exception e) {
            System.out.println("Callback class '"
                            + getConfigValue(
                                    appletName + ".cbclass")
                            + "' instantiation error.");
            System.out.println("Applet cannot start.");

            failed = true;
            return;
        }

        System.out.println("OS: "
                + System.getProperty("os.name") + " "
                + System.getProperty("os.version"));

        // detectBrowser reads browser properties through the callback, so it must run after the
        // callback is attached.
        detectBrowser();

        debugEnabled = IntegrityCheck.isDebug();

        // Call isAppletValid which may be overriden by subclasses
        if (isAppletValid()) {
            createView();
            // A null view means createView failed and has already printed the cause.
            if (view != null) {
                view.attachApplet(this);
                // A view that was created but did not initialise is dropped and failed is set.
                // Event 60001 is sent only in debug mode, and only if the view never displayed
                // itself.
                if (view.initialized) {
                    add(decorate(view), java.awt.BorderLayout.CENTER);
                } else {
                    System.out.println("View did not initialize!");

                    // view may not have been displayed,
                    // so show alert here - only in debug mode.
                    if (debugEnabled && !view.displayed) {
                        onEvent(60001, "");
                    }
                    view = null;

                    failed = true;
                    return;
                }
            } else {
                // Exception is not reported here - view should do that on
                // its own
                failed = true;
                return;
            }
        }
    }

    /**
     * The view class is named by <appletName>.viewclass. On any failure view keeps its value,
     * which is null on a first init, and init treats that as failure.
     */
    public void createView() {
        try {
            view = (CbtView) Class.forName(
                    getConfigValue(appletName + ".viewclass"))
                    .newInstance();
        } catch (Exception e) {
            System.out.println("View class '"
                            + getConfigValue(
                                    appletName + ".viewclass")
                            + "' instantiation error.");
            System.out.println("Applet cannot start.");
            System.err.println(e);
        }
    }

    /**
     * Empty hooks for subclasses; init itself calls onEvent for a view that failed to initialise.
     */
    public void onLoaded() {
    }

    public void onEvent(int id, String message) {
    }

    public void onMessage(String msg) {
    }

    public void onOk() {
    }

    public String getDefaultDirectory() {
        // Returns the value under tokenref, which an applet parameter of that name can supply
        // through loadGlobalConfig.
        return getConfigValue("tokenref");
    }

    private final boolean loadGlobalConfig(CbtApplet applet) {
        // Global configuration

        String name = CbtApplet.class.getName().replace('.', '/');
        // The path is built from CbtApplet's own package, not the subclass's, so every subclass
        // reads the same global.properties resource.
        String packagePath = name.substring(0, name.lastIndexOf("/"));
        String globalConfigFile = packagePath + "/global.properties";

        try {
            globalConfig = new GlobalConfig(globalConfigFile);
        } catch (ConfigException e) {
            String errMsg = "Fatal error in configuration!";
            // Error code 1701 adds a note that the global file was not found; any other code gets
            // only the generic message.
            if(e.errorCode == 1701) {
               errMsg += "\nGlobal configuration file not found. ";
            }
            System.out.println(errMsg);

            Component error = ComponentFactory.create(errMsg);

            add(error, java.awt.BorderLayout.CENTER);
            return false;
        }

        // Stores the resource path in the global settings under global_config_file.
        globalConfig.put("global_config_file", globalConfigFile);

        Vector applicableAppletParams = new Vector();

        String[] localAppletParams = getLocalAppletParams();

        // Subclass parameter names go first, then the generic names; each name is looked up on the
        // applet tag below.
        for (int index = 0; index < localAppletParams.length; index++) {
            // populate "applicable" param vector with local
            // applet specific params from subclass
            applicableAppletParams.addElement(localAppletParams[index]);
        }

        for (int index = 0; index < appletParamNames.length; index++) {
            // add generic param names
            applicableAppletParams.addElement(appletParamNames[index]);
        }

        for (int index = 0; index < applicableAppletParams.size(); index++) {
            // load params into global configuration
            String param = (String) applicableAppletParams.elementAt(index);
            String value = getParameter(param);
            // Only non-empty parameter values are stored, and each replaces any value the global
            // file gave for the same name.
            if(value != null && value.length() > 0)
                globalConfig.put(param, value);
        }

        // The global settings, now including applet parameters, are passed to ConfigStore.load.
        // Codes 1703 and 1704 add a note about the local path or file.
        try {
            // Load configuration with values from global since global may have
            // "local" config path
            configuration = ConfigStore.load(globalConfig, 1);
        } catch (ConfigException e) {

            String errMsg = "Configuration error";

            if(e.errorCode == 1703) {
                errMsg += ":\n local config path not specified!";
            }

            if( e.errorCode == 1704) {
                errMsg += ":\n local config file could not be read!";
            }

            System.out.println(errMsg);

            Component error = ComponentFactory.create(errMsg);

            add(error, java.awt.BorderLayout.CENTER);
            return false;
        }

        return true;
    }

    private void detectBrowser() {

        // Both values come from the page's navigator object through the callback. If either is
        // null, both fields are set to empty strings, so the getters do not retry.
        String userAgent = (String)callback.getJavaScriptProperty("navigator.userAgent");
        String appName = (String)callback.getJavaScriptProperty("navigator.appName");

        if(userAgent == null || appName == null) {
            // Error during liveConnect.
            System.out.println("");
            System.out.println("LiveConnect not available. Cannot determine browser.");
            browserName = "";
            browserVersion = "";
            return;
        }

        // The tests run in order and the first match wins. The rv: and Netscape tests come after
        // the named-token tests, so agents that match an earlier token are not caught by them.
        if(userAgent.indexOf("Opera") > -1) {
            browserName = "Opera";
            // extract version
            browserVersion = extractVersion(userAgent, userAgent
                    .indexOf("Opera")
                    + "Opera".length() + 1);
        }
        else if(userAgent.indexOf("Firebird") > -1) {
            browserName = "Firebird";
            // extract version
            browserVersion = extractVersion(userAgent, userAgent
                    .indexOf("Firebird")
                    + "Firebird".length() + 1);
        }
        else if(userAgent.indexOf("Firefox") > -1) {
            browserName = "Firefox";
            // extract version
            browserVersion = extractVersion(userAgent, userAgent
                    .indexOf("Firefox")
                    + "Firefox".length() + 1);
        }
        else if(userAgent.indexOf("Camino") > -1) {
            browserName = "Camino";
            // extract version
            browserVersion = extractVersion(userAgent, userAgent
                    .indexOf("Camino")
                    + "Camino".length() + 1);
        }
        else if(userAgent.indexOf("Safari") > -1) {
            browserName = "Safari";
            // extract version
            browserVersion = extractVersion(userAgent, userAgent
                    .indexOf("Safari")
                    + "Safari".length() + 1);
        }
        // check the below after other firefox related tests.
        else if(appName.equalsIgnoreCase("Netscape") && userAgent.indexOf("rv:") > -1) {

            browserName = "Mozilla";
            // extract version
            browserVersion = extractVersion(userAgent, userAgent.indexOf("rv:")
                    + "rv:".length());
        }
        else if(appName.equalsIgnoreCase("Netscape")) {

            browserName = "Netscape";
            // extract version
            browserVersion = extractVersion(userAgent, userAgent.indexOf("Mozilla") + "Mozilla".length() + 1);
        }
        else if(userAgent.indexOf("MSIE") > -1) {
            browserName = "Internet Explorer";
            // extract version
            browserVersion = extractVersion(userAgent, userAgent.indexOf("MSIE") + "MSIE".length() + 1);
        }
        else { // Unknown browser
            // Unknown agents keep appName as the name and the whole user agent string as the
            // version.
            browserName = appName;
            // extract version
            browserVersion = userAgent;
        }
        System.out.println("Browser: " + getBrowserName() + " " + getBrowserVersion());
    }

    /**
     * Collects digits and dots from offset until another character or the end of the string. For
     * "abc 12.5x" with offset 4 it returns 12.5; an offset at or past the end gives an empty
     * string.
     */
    private String extractVersion(String source, int offset) {
        StringBuffer version = new StringBuffer();
        try {
            char c = source.charAt(offset);

            while(Character.isDigit(c) || c == '.') {
                version.append(c);
                offset++;
                c = source.charAt(offset);
            }

        }
        catch (IndexOutOfBoundsException e) {
            // we ignore this and return current value of version.
        }
        return version.toString();
    }

    /**
     * Returns the name of the user agent software, e.g. Internet Explorer
     */
    public String getBrowserName() {
        // Detection is lazy and needs callback to be attached. Checking browserVersion alone
        // suffices because every branch of detectBrowser sets both fields together.
        if(browserVersion == null) {
            detectBrowser();
        }

        return browserName;
    }

    /**
     * Returns the version of the active user agent software
     */
    public String getBrowserVersion() {
        if(browserVersion == null) {
            detectBrowser();
        }
        return browserVersion;
    }

    /**
     * Overrides java.applet.Applet.stop( ) to close the view.
     */
    public void stop() {
        // Runs from init after a permission or configuration failure as well as in the applet
        // lifecycle. With no view it does nothing, and a CbtException from onClose is printed, not
        // thrown.
        try {
            if (view == null) {
                return;
            }
            view.onClose();
        } catch (CbtException e) {
            System.out.println("Exception during stop(): " + e.toString());
        }
    }


    /**
     * Overrides java.applet.Applet.destroy( ) to close the token scanner of the view.
     */
    public void destroy() {
        try {
            // Closes the view's token scanner rather than the view; with no view it does nothing.
            if (view == null) {
                return;
            }
            view.closeTokenScanner();
        } catch (CbtException e) {
            System.out.println("Exception during destroy(): " + e.toString());
        }
    }

    /**
     * Stores an extra property under the given key.
     *
     * @param key - key for value
     * @param value - value for key
     */
    public void setExtraProperty(String key, String value) {
        // Created on first use; as with any Hashtable, a null key or value throws
        // NullPointerException.
        if (extraProperties == null) {
            extraProperties = new Properties();
        }

        extraProperties.put(key, value);
    }

}
